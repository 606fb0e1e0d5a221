package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class Podcast13427Test extends PodcastScreenTest<Podcast13427, Podcast13427_Episode> {
    public Podcast13427Test() {
        super(Podcast13427.class, Podcast13427_Episode.class, R.string.Podcast13427_activity_title);
    }

    /** The visibilities the view shows over two seconds. */
    private static Set<Integer> visibilities(View view) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view.getVisibility());
        }
        return seen;
    }

    @Test
    public void theEpisodeTimeStaysShownWhilePlayingAndBlinksWhilePaused() {
        open();
        openEpisode(0);
        View time = episodeScreen.findViewById(R.id.time_current);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(Set.of(View.VISIBLE), visibilities(time));

        episodeScreen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(visibilities(time).contains(View.INVISIBLE));
    }
}
