/*
 * Runs the shared sound screen tests against Audio28581, with its playlist requests run by
 * Audio28581_PlaylistManager and its info task read from infoTask. It also checks that the
 * toolbar's up item starts MainActivity and finishes the screen.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Audio28581Test extends SoundScreenTest<Audio28581> {
    public Audio28581Test() {
        super(Audio28581.class, R.string.Audio28581_activity_title);
    }

    @Override
    void runPlaylistManager(Intent intent) {
        // onHandleIntent is called directly, so the request runs to its end on the test thread
        // before runServices takes the next started service.
        Robolectric.buildIntentService(Audio28581_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Override
    AsyncTask<?, ?, ?> infoTask() {
        return screen.infoTask;
    }

    @Test
    public void upLeadsBackToTheHomeScreen() {
        open();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));

        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
