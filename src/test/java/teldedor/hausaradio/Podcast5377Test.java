/*
 * Runs the shared podcast screen tests for Podcast5377 and adds one test that checks how the row
 * dates are shown.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Podcast5377Test extends PodcastScreenTest<Podcast5377, Podcast5377_Episode> {
    public Podcast5377Test() {
        super(Podcast5377.class, Podcast5377_Episode.class, R.string.Podcast5377_activity_title);
    }

    @Test
    public void rowDatesAreReadInBothFeedFormsAndShownAsGivenOtherwise() {
        // The shared tests cover the RFC 822 date form. Here the ISO form must become "Jun 3,
        // 2020", and text that can't be read as a date must pass through unchanged.
        episodes = episode("One", one, "2020-06-03T12:00:00Z", "") + episode("Two", two, "someday", "");
        open();
        assertEquals("Jun 3, 2020", rowText(0, R.id.date_text));
        assertEquals("someday", rowText(1, R.id.date_text));
    }
}
