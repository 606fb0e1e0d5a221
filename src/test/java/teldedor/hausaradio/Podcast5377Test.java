package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
    public void contextMenuStreamsPausesRewindsAndStopsAnEpisode() {
        open();
        contextMenu(0, R.string.audio_context_menu_stream);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(ONE, audioService.getCurrentItem().uri);
        assertTrue(audioService.isStreaming());

        playFor(5);
        contextMenu(0, R.string.audio_context_menu_rewind);
        assertTrue(audioService.getCurrentPosition() < 1000);
        assertEquals(0, cacheService.getPosition(ONE));
        contextMenu(0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        contextMenu(0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void contextMenuPlaysADownloadedEpisodeFromTheCacheAndDeletesIt() throws Exception {
        open();
        cacheService.downloadFile(ONE, false);
        runServices();
        String file = cacheService.getFilePath(ONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(90000, 0));

        contextMenu(0, R.string.audio_context_menu_play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertTrue(audioService.isPlayingCachedFile());

        contextMenu(0, R.string.audio_context_menu_delete);
        for (int i = 0; i < 500 && new File(file).exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        idle();
        assertFalse(new File(file).exists());
        assertFalse(cacheService.hasCachedFile(ONE));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuCancelsARunningDownload() throws Exception {
        slowDownloads = true;
        open();
        cacheService.downloadFile(TWO, false);
        runServices();
        awaitHalfDownloaded();

        contextMenu(1, R.string.audio_context_menu_cancel_download);
        finishDownload();
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getStatus(TWO));
        assertFalse(new File(cacheService.getFilePath(TWO)).exists());
    }

    @Test
    public void contextMenuSharesTheEpisode() {
        open();
        contextMenu(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to One (Shows, Jun 1, 2020) " + ONE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSetsRepeatKeepsShuffleOffGoesToTheCurrentEpisodeStopsAndShares() {
        open();
        pick(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        pick(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);

        contextMenu(1, R.string.audio_context_menu_stream);
        pick(screen, R.id.share);
        assertEquals("Listening to Two " + TWO, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(screen, R.id.goto_current_track);
        Intent current = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast5377_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        pick(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void theSettingsPlayModeDownloadsFirstWithProgressShownOnTheEpisodeScreen() throws Exception {
        slowDownloads = true;
        open();
        setPlayMode(PlayerType.DOWNLOAD);
        openEpisode(1);

        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        awaitHalfDownloaded();
        assertTrue(episodeText(R.id.status_text), episodeText(R.id.status_text).startsWith("Downloading"));
        ProgressBar progress = (ProgressBar) episodeScreen.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.getProgress() < progress.getMax());

        finishDownload();
        assertEquals("Downloaded", episodeText(R.id.status_text));
        assertTrue(cacheService.hasCachedFile(TWO));
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void aTappedEpisodeShowsItsScreenWhichPlaysPausesSeeksAndStops() {
        open();
        openEpisode(0);
        assertEquals("One", episodeText(R.id.title_text));
        assertEquals("1 of 2", episodeText(R.id.track_text));
        assertNotNull(episodeText(R.id.date_text));
        assertEquals("The first", episodeText(R.id.description_text));

        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("Playing", episodeText(R.id.status_text));
        episodeScreen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());

        SeekBar seekBar = (SeekBar) episodeScreen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", episodeText(R.id.time_current));

        pick(episodeScreen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void episodeMenuRewindsSharesGoesToTheCurrentEpisodeAndOpensTheSettings() {
        open();
        openEpisode(0);
        Menu menu = optionsMenu(episodeScreen);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        playFor(5);
        pick(episodeScreen, R.id.rewind);
        assertTrue(audioService.getCurrentPosition() < 1000);

        pick(episodeScreen, R.id.share);
        assertEquals("Listening to One (Shows, Jun 1, 2020) " + ONE,
                shadowOf(episodeScreen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        episodeOpened.newIntent(new Intent(episodeScreen, Podcast5377_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Two", episodeText(R.id.title_text));
        pick(episodeScreen, R.id.goto_current_track);
        assertEquals("One", episodeText(R.id.title_text));

        pick(episodeScreen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episodeScreen).getNextStartedActivity().getComponent().getClassName());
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
        episodes = episode("One", ONE, "2020-06-03T12:00:00Z", "") + episode("Two", TWO, "someday", "");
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
        assertEquals(TWO, audioService.getCurrentItem().uri);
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
        assertEquals(Collections.singletonList(FEED), requests);
    }
}
