/*
 * Closes dialog 3 and tells the user, in a long toast, that track information could not be
 * obtained.
 */
package teldedor.hausaradio;

import android.widget.Toast;

final class Podcast5377$18
  implements Runnable
{
  final Podcast5377 podcast;

  Podcast5377$18(Podcast5377 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Dialog 3 is closed before the toast appears.
    Toast toast = Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }
}
