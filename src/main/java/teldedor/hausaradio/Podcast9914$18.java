/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package teldedor.hausaradio;

import android.widget.Toast;

final class Podcast9914$18 implements Runnable
{
  final Podcast9914 podcast;

  Podcast9914$18(Podcast9914 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
