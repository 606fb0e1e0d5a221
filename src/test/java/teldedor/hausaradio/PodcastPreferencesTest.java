/*
 * Opens the podcast settings screen and checks that the play mode preference starts as Stream,
 * both in its summary and in the value read by getDefaultPlayMode. It then sets the preference to
 * DOWNLOAD and checks that both follow.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void settingsShowAndStoreTheDefaultPlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The key must match the one the fragment registers. A wrong key gives null, and the test
        // then fails on getSummary.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // Setting the value through the preference persists the enum's name, which
        // getDefaultPlayMode then reads back as PlayerType.DOWNLOAD.
        playMode.setValue(PlayerType.DOWNLOAD.name());

        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
