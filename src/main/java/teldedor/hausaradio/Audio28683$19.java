/*
 * Runnable that closes dialog 3 on the Audio28683 and shows a long toast saying track info could
 * not be fetched.
 */
package teldedor.hausaradio;

import android.widget.Toast;

final class Audio28683$19 implements Runnable
{
  final Audio28683 audio;

  Audio28683$19(Audio28683 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
