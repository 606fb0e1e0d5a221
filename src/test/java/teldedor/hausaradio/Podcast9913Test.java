package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Podcast9913 and its episode screen: the jobs of PodcastScreenTest, and these screens' own. */
@RunWith(RobolectricTestRunner.class)
public class Podcast9913Test extends PodcastScreenTest<Podcast9913, Podcast9913_Episode> {
    public Podcast9913Test() {
        super(Podcast9913.class, Podcast9913_Episode.class, R.string.Podcast9913_activity_title);
    }

    @Test
    public void episodeContextMenuStreamsPausesAndStops() {
        open();
        openEpisode(1);
        View buttons = episodeScreen.findViewById(R.id.buttons);
        contextMenu(buttons, R.string.audio_context_menu_stream);
        assertEquals(two, audioService.getCurrentItem().uri);
        assertTrue(audioService.isStreaming());
        contextMenu(buttons, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        contextMenu(buttons, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    /** The elapsed time holds still while the episode plays and blinks while it is paused. */
    @Test
    public void theEpisodesTimeBlinksOnlyWhilePaused() {
        open();
        openEpisode(0);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(Collections.singleton(View.VISIBLE), timeVisibilities());
        episodeScreen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeVisibilities());
    }

    /** How the episode screen's elapsed time shows over the next two seconds. */
    private Set<Integer> timeVisibilities() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(episodeScreen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }
}
