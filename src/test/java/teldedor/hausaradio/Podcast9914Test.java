/*
 * Runs the shared podcast screen tests for Podcast9914 and adds two tests. One checks that a
 * screen reopened after being destroyed shows its saved episode list even though the feed is now
 * empty. The other checks that the episode screen's context menu offers only Stream before
 * playback, and then pauses and stops.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import java.util.Collections;

public class Podcast9914Test extends PodcastScreenTest<Podcast9914, Podcast9914_Episode> {
    public Podcast9914Test() {
        super(Podcast9914.class, Podcast9914_Episode.class, R.string.Podcast9914_activity_title);
    }

    @Test
    public void aReopenedScreenShowsTheSavedListNotAFreshFeed() {
        open();
        // The first screen is destroyed, and the services it starts on the way out are run, before
        // the feed is emptied.
        opened.pause().stop().destroy();
        runServices();
        // With the feed now empty, two rows after reopening can only come from the saved list.
        episodes = "";
        open();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Two", rowText(1, R.id.title_text));
    }

    @Test
    public void theEpisodeScreensContextMenuStreamsPausesAndStopsTheEpisode() {
        open();
        openEpisode(0);
        View buttons = episodeScreen.findViewById(R.id.buttons);
        // Before anything plays, Stream is the only entry offered.
        assertEquals(Collections.singletonList("Stream"), HomeScreen.contextMenuTitles(buttons));
        contextMenu(buttons, R.string.audio_context_menu_stream);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(one, audioService.getCurrentItem().uri);

        contextMenu(buttons, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        contextMenu(buttons, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }
}
