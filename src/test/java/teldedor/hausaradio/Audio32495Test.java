/*
 * Runs the shared audio screen tests, without the sound tests, against Audio32495, with its
 * playlist manager run synchronously and its info task read from trackInfoTask.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Its own flags switch the sounds off, so its rows offer none. */
public class Audio32495Test extends AudioScreenTest<Audio32495> {
    public Audio32495Test() {
        super(Audio32495.class, R.string.Audio32495_activity_title);
    }

    @Override
    void runPlaylistManager(Intent intent) {
        Robolectric.buildIntentService(Audio32495_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Override
    AsyncTask<?, ?, ?> infoTask() {
        return screen.trackInfoTask;
    }

    @Test
    public void itsRowsOfferNoSoundSettingsEvenOnAPhone() {
        open();
        // Row 1 is the jingle asset; the list is compared exactly, so any extra context menu
        // entry, such as a sound setting, fails this test.
        assertEquals(Arrays.asList("Track info", "Share"), contextMenuTitles(1));
    }
}
