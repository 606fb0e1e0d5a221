package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Podcast9915 and its episode screen: the podcast jobs (PodcastScreens), then the episode screen's rule. */
@RunWith(RobolectricTestRunner.class)
public class Podcast9915Test extends PodcastScreens<Podcast9915, Podcast9915_Episode> {
    public Podcast9915Test() {
        super(Podcast9915.class, Podcast9915_Episode.class, "podcast9915");
    }

    /** How often the time was shown at the four next half-second ticks. */
    private static int timeShownOfFourTicks(View time) {
        int shown = 0;
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown += time.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void theEpisodesTimeBlinksWhilePausedOnly() {
        open();
        openEpisode(0);
        View time = episodeScreen.findViewById(R.id.time_current);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(4, timeShownOfFourTicks(time));

        episodeScreen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(2, timeShownOfFourTicks(time));
    }
}
