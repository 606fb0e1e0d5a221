/*
 * Runs the shared podcast screen tests for Podcast9913 and adds one test of the episode screen's
 * context menu. That test streams the second episode, then pauses and stops it, and checks the
 * audio service after each pick.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class Podcast9913Test extends PodcastScreenTest<Podcast9913, Podcast9913_Episode> {
    public Podcast9913Test() {
        super(Podcast9913.class, Podcast9913_Episode.class, R.string.Podcast9913_activity_title);
    }

    /** A long press on the episode's controls offers streaming, pausing and stopping. */
    @Test
    public void episodeContextMenuStreamsPausesAndStops() {
        open();
        openEpisode(1);
        // The context menu is opened on the episode screen's buttons view, so the row helper for
        // the list isn't used.
        View buttons = episodeScreen.findViewById(R.id.buttons);
        contextMenu(buttons, R.string.audio_context_menu_stream);
        // Row 1 was opened, so the stream must be the second episode's URI.
        assertEquals(two, audioService.getCurrentItem().uri);
        assertTrue(audioService.isStreaming());
        contextMenu(buttons, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        contextMenu(buttons, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }
}
