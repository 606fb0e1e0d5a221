package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Podcast5377 and its episode screen: the podcast jobs (PodcastScreens), then this list's and episode screen's rules. */
@RunWith(RobolectricTestRunner.class)
public class Podcast5377Test extends PodcastScreens<Podcast5377, Podcast5377_Episode> {
    public Podcast5377Test() {
        super(Podcast5377.class, Podcast5377_Episode.class, "podcast5377");
    }

    @Test
    public void rowsShowTheCacheStateAndWhereTheEpisodeResumes() {
        open();
        openEpisode(0);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        playFor(5);
        episodeScreen.findViewById(R.id.pause).performClick();
        runServices();
        episodeOpened.pause().stop().destroy();
        episodeOpened = null;
        opened.restart().resume();
        runServices();
        for (int i = 0; i < 100 && rowText(0, R.id.status_text) == null; i++) {
            runServices();
        }
        assertEquals("Paused 0:05", rowText(0, R.id.status_text));
        assertNull(rowText(1, R.id.status_text));
    }

    @Test
    public void rowDatesAreReadInBothFeedFormsAndShownAsGivenOtherwise() {
        episodes = episode("One", one, "2020-06-03T12:00:00Z", "") + episode("Two", two, "someday", "");
        open();
        assertEquals("Jun 3, 2020", rowText(0, R.id.date_text));
        assertEquals("someday", rowText(1, R.id.date_text));
    }

    @Test
    public void onlyThePlayingEpisodeIsOfferedPauseAndStop() {
        open();
        contextMenu(0, R.string.audio_context_menu_stream);
        assertTrue(HomeScreen.contextMenuTitles(list.getChildAt(0)).containsAll(Arrays.asList("Pause", "Stop")));
        List<String> other = HomeScreen.contextMenuTitles(list.getChildAt(1));
        assertFalse(other.contains("Pause"));
        assertFalse(other.contains("Stop"));
    }

    @Test
    public void theEpisodeScreenFollowsThePlayerToTheNextEpisode() {
        open();
        openEpisode(0);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        playFor(91);
        assertEquals(two, audioService.getCurrentItem().uri);
        assertEquals("Two", episodeText(R.id.title_text));
    }

    @Test
    public void withoutStorageAnEpisodeIsNotDownloaded() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open();
        setPlayMode(PlayerType.DOWNLOAD);
        openEpisode(0);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(episodeScreen.getString(R.string.error_external_storage_not_available),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(feed), requests);
    }
}
