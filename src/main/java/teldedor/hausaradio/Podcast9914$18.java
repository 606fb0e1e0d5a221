package teldedor.hausaradio;

import android.widget.Toast;

final class Podcast9914$18 implements Runnable
{
  final Podcast9914 podcast;

  Podcast9914$18(Podcast9914 podcast2)
  {
    podcast = podcast2;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
