package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Podcast9914 and its episode screen as the home screen opens them; the feed and episodes on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Podcast9914Test extends PodcastScreenFixture<Podcast9914, Podcast9914_Episode> {
    public Podcast9914Test() {
        super(Podcast9914.class, Podcast9914_Episode.class);
    }

    @Test
    public void homeScreenOpensItWithTheFeedsEpisodesRefreshFetchesTheFeedAndAReopenLoadsTheSavedList() {
        open();
        assertEquals("Podcast 9914", screen.getSupportActionBar().getTitle());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("One", rowText(0, R.id.title_text));
        assertEquals("Jun 2, 2020", rowText(1, R.id.date_text));
        assertEquals("The second", rowText(1, R.id.description_text));

        episodes += episode("Three", "http://example.com/podcast9914/three.mp3", "2020-06-03T12:00:00Z", "");
        optionsMenu(screen).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
        runServices();
        assertNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertEquals("Three", rowText(2, R.id.title_text));

        opened.pause().stop().destroy();
        runServices();
        open();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList(FEED, FEED), requests);
    }

    @Test
    public void theEpisodeScreensContextMenuStreamsPausesAndStopsTheEpisode() {
        open();
        openEpisode(0);
        View buttons = episodeScreen.findViewById(R.id.buttons);
        assertEquals(Collections.singletonList("Stream"), HomeScreen.contextMenuTitles(buttons));
        contextMenu(buttons, R.string.audio_context_menu_stream);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(ONE, audioService.getCurrentItem().uri);

        contextMenu(buttons, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        contextMenu(buttons, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }
}
