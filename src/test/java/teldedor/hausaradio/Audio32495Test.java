package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static teldedor.hausaradio.ScreenDriver.text;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio32495 as the home screen opens it; its feed and the live stream's status page on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio32495Test {
    private static final String TALK = "http://example.com/audio32495/talk.mp3";

    private ScreenDriver<Audio32495> d;

    @Before
    public void setUp() throws IOException {
        d = new ScreenDriver<>(Audio32495.class, Audio32495_PlaylistManager.class,
                intent -> Robolectric.buildIntentService(Audio32495_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent),
                screen -> screen.trackInfoTask);
    }

    @After
    public void tearDown() {
        d.finish();
    }

    @Test
    public void homeScreenOpensItWithItsTracksExpandedFirstThenLoadedFromTheSavedPlaylist() {
        d.checkTracksListed("Live radio", "Talk", "One", "Two");
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleAndTimesAndTheControlsWork() {
        d.checkPlayback(1, TALK, "http://example.com/one.mp3");
    }

    @Test
    public void shuffleAndRepeatSetWithTheirButtonsAreKeptAfterARestart() {
        d.open();
        d.click(R.id.indicator_shuffle);
        assertEquals(d.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        d.click(R.id.indicator_repeat);
        assertEquals(d.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        d.checkShuffleAndRepeatOneKept();
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() {
        d.checkGoToCurrentTrackWithNone();
    }

    @Test
    public void refreshExpandsTheArraysAgainWithASpinnerMeanwhile() {
        d.checkRefresh();
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsStatusPage() throws Exception {
        d.checkLiveTrackInfo(0);
    }

    @Test
    public void aFailingStatusPageShowsTheTitleOnlyAndIsNotFetchedAgain() throws Exception {
        d.station.statusCode = 404;
        d.open();
        assertEquals("Live radio", text(d.trackInfo(0), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Live radio", text(d.trackInfo(0), R.id.title_text));
        assertEquals(1, Collections.frequency(d.station.requests, "/7.html"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        d.checkFileTrackInfo(1, TALK);
    }

    @Test
    public void itsFlagsOfferNoSoundSettings() {
        d.open();
        assertEquals(Arrays.asList("Track info", "Share"), d.contextMenuTitles(1));
    }

    @Test
    public void shareSendsTheChosenTrackOrTheAppWhenNoneIsCurrent() {
        d.checkShare(1, TALK);
    }
}
