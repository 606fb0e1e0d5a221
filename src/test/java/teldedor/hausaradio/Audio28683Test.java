/*
 * Runs the shared sound screen tests against Audio28683, with its playlist requests run
 * synchronously by Audio28683_PlaylistManager and its info task read from pendingTask.
 */
package teldedor.hausaradio;

import android.content.Intent;
import android.os.AsyncTask;

import org.robolectric.Robolectric;

public class Audio28683Test extends SoundScreenTest<Audio28683> {
    public Audio28683Test() {
        super(Audio28683.class, R.string.Audio28683_activity_title);
    }

    @Override
    void runPlaylistManager(Intent intent) {
        Robolectric.buildIntentService(Audio28683_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Override
    AsyncTask<?, ?, ?> infoTask() {
        return screen.pendingTask;
    }
}
