package teldedor.hausaradio;

import android.widget.Toast;

final class Podcast9913$18
  implements Runnable
{
  final Podcast9913 podcast;

  Podcast9913$18(Podcast9913 paramPodcast9913)
  {
    this.podcast = paramPodcast9913;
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
