/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package teldedor.hausaradio;

import android.widget.Toast;

final class Podcast9915$18
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast9915 podcast;

    Podcast9915$18(Podcast9915 podcast)
    {
        this.podcast = podcast;
    }
}
