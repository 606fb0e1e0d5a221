package teldedor.hausaradio;

import android.widget.Toast;

final class Podcast5377$18
  implements Runnable
{
  final Podcast5377 podcast;

  Podcast5377$18(Podcast5377 paramPodcast5377)
  {
    this.podcast = paramPodcast5377;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed before the toast appears.
    Toast localToast = Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1);
    localToast.show();
  }
}
