package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Podcast5377 and its episode screen as the home screen opens them; the feed and episodes on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Podcast5377Test extends PodcastScreenFixture<Podcast5377, Podcast5377_Episode> {
    public Podcast5377Test() {
        super(Podcast5377.class, Podcast5377_Episode.class);
    }

    @Test
    public void homeScreenOpensItWithTheFeedsEpisodesAndRefreshFetchesTheFeedAgain() {
        open();
        assertEquals(screen.getString(R.string.Podcast5377_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("One", rowText(0, R.id.title_text));
        assertEquals("Jun 1, 2020", rowText(0, R.id.date_text));
        assertEquals("The second", rowText(1, R.id.description_text));
        assertEquals(Collections.singletonList(FEED), requests);

        episodes += episode("Three", "http://example.com/podcast5377/three.mp3", "2020-06-03T12:00:00Z", "");
        optionsMenu(screen).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
        runServices();
        assertNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Three", rowText(2, R.id.title_text));
        assertEquals(Arrays.asList(FEED, FEED), requests);
    }

    @Test
    public void rowDatesAreReadInBothFeedFormsAndShownAsGivenOtherwise() {
        episodes = episode("One", ONE, "2020-06-03T12:00:00Z", "") + episode("Two", TWO, "someday", "");
        open();
        assertEquals("Jun 3, 2020", rowText(0, R.id.date_text));
        assertEquals("someday", rowText(1, R.id.date_text));
    }
}
