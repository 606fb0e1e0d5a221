package teldedor.hausaradio;

import android.content.Intent;
import android.os.AsyncTask;

import org.robolectric.Robolectric;

public class Audio28581Test extends SoundScreenTest<Audio28581> {
    public Audio28581Test() {
        super(Audio28581.class, R.string.Audio28581_activity_title);
    }

    @Override
    void runPlaylistManager(Intent intent) {
        Robolectric.buildIntentService(Audio28581_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Override
    AsyncTask<?, ?, ?> infoTask() {
        return screen.infoTask;
    }
}
