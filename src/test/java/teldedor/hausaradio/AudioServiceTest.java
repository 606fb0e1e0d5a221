/*
 * Drives AudioService under Robolectric by calling its onStartCommand with action intents and then
 * running the main looper. After each step the tests check the service's getters, the playlist's
 * playbackState and the local broadcasts the service sent. setUp registers one receiver that
 * records every broadcast in order. It also builds a three-track playlist whose URIs the shadow
 * media player knows as tracks of the same length, and hands that playlist to a freshly created
 * service. Tests issue commands through send, read the newest broadcast of an action with last,
 * and use finishTrack to move the looper clock past the end of a track.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in milliseconds registered for every track in the shadow player; finishTrack idles
     * one millisecond past it so the current track reaches its end.
     */
    private static final int LENGTH = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; older ones stay in the list, and last picks the
     * newest match, so earlier broadcasts never affect an assertion.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these five actions, each under the same prefix, are recorded; a broadcast with any
        // other action never reaches the list.
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("teldedor.hausaradio.broadcast." + name);
        }
        // The receiver sits on the application's LocalBroadcastManager, which delivers through the
        // main looper, so results show up only after send or a test idles that looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = playlist("list", 3);
        // create() runs onCreate before a playlist is set; the system never starts this service,
        // so every command arrives through a direct onStartCommand call.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String uri = "http://example.com/" + id + i + ".mp3";
            items.add(new AudioItem(uri, "Track " + i, "", AudioItem.TrackType.REMOTE));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        Playlist playlist = new Playlist(items);
        // The id is set by hand because the last test compares it with the PLAYLIST_ID extra of a
        // play request.
        playlist.id = id;
        return playlist;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // An index of -2 means no TRACK_INDEX extra, which pause, next, previous and stop use; -1
        // can therefore still be sent as a real value.
        if (index != -2) {
            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the work the service posted and delivers its broadcasts before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest recorded broadcast whose action ends in name, or null if there is none.
     * After a play and then a pause, last("STATE_CHANGED") yields the Paused one, because later
     * matches overwrite found.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("teldedor.hausaradio.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Checks that service and playlist agree: both are Playing, trackIndex equals index, and the
     * current item is the same as that playlist entry by isSameAs rather than equals.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(index, service.trackIndex);
        assertTrue(playlist.getItem(index).isSameAs(service.getCurrentItem()));
    }

    /** Plays to the end of the current track. */
    private void finishTrack() {
        // Moves the clock 10001 ms ahead, running every task due by then, including the shadow
        // player's completion at 10000 ms and whatever the service posts in response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
    }

    @Test
    public void playsPausesResumesStepsSeeksAndStops() {
        send(service.getPlayAction(), 0);
        assertPlaying(0);
        // Track 0 has no cached file, so it is prepared from its remote URI: the service is
        // streaming, and its duration is the registered 10000 ms.
        assertTrue(service.isPrepared() && service.isStreaming() && !service.isPlayingCachedFile());
        assertEquals(LENGTH, service.getDuration());
        assertEquals("Track 0", service.getNowPlayingText());
        assertEquals("Track 0", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("teldedor.hausaradio.extra.NOW_PLAYING_TEXT"));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra("teldedor.hausaradio.extra.TRACK_INDEX", -1));
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra("teldedor.hausaradio.extra.STATE"));
        assertTrue(playlist.getItem(0).isSameAs(state.<AudioItem>getParcelableExtra("teldedor.hausaradio.extra.CURRENT_ITEM")));

        // seekTo is called directly rather than by intent; the idle then delivers the
        // POSITION_CHANGED broadcast, which carries the track URI and 4000.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent position = last("POSITION_CHANGED");
        assertEquals(playlist.getUri(0), position.getStringExtra("teldedor.hausaradio.extra.FILE"));
        assertEquals(4000, position.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", -1));

        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra("teldedor.hausaradio.extra.STATE"));
        // The position is read after the pause so that resuming can be checked against the same
        // value; it is at least the 4000 ms seek point.
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 4000);

        // PLAY of the paused track resumes where it was.
        send(service.getPlayAction(), 0);
        assertPlaying(0);
        assertEquals(paused, service.getCurrentPosition());

        send(service.getNextAction(), -2);
        assertPlaying(1);
        // Stepping to the next track starts it from position 0.
        assertEquals(0, service.getCurrentPosition());
        send(service.getPreviousAction(), -2);
        assertPlaying(0);

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped() && !service.isPrepared());
        // Once stopped, the service reports -1 as its current position.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra("teldedor.hausaradio.extra.STATE"));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // OFF: the last track ends the playback.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());
        // The index stays on the last track, 2, and the end is broadcast as a POSITION_CHANGED
        // with position 0.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, last("POSITION_CHANGED").getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", -1));

        // ALL_TRACKS wraps from the last track, 2, to track 0 when the track ends.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertPlaying(0);

        // ONE_TRACK restarts the finished track 0 instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertPlaying(0);

        // A manual step moves on in ONE_TRACK mode.
        send(service.getNextAction(), -2);
        assertPlaying(1);
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        playlist = playlist("shuffled", 5);
        // Five tracks with shuffle on. The current index is set to 3 before shuffle, and the play
        // intent also starts at 3.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 3);
        List<Integer> played = new ArrayList<>();
        // Records the index of each track that plays; the cap of 10 ends the loop if playback
        // never stops, so a repeating order fails the size check instead of hanging.
        while (service.isPlaying() && played.size() < 10) {
            played.add(service.trackIndex);
            finishTrack();
        }
        assertEquals(3, (int) played.get(0));
        // Equal sets together with a size of 5 mean each of the five tracks played exactly once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(played));
        assertEquals(5, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadedTrackPlaysFromItsCachedFile() throws IOException {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AudioCacheMap cache = new AudioCacheMap(16, null);
        // Track 1's URI is marked as downloaded to the temp file, and the map is registered under
        // audio_cache.dat for the service to consult when it picks a source.
        cache.setPath(playlist.getUri(1), file.getPath());
        cache.setDownloaded(playlist.getUri(1), true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        try {
            send(service.getPlayAction(), 1);
            assertPlaying(1);
            assertTrue(service.isPlayingCachedFile() && !service.isStreaming());
        } finally {
            // Registering null removes the static cache, so later tests stream every track again.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void unplayableTrackBroadcastsAnErrorAndStops() {
        // The shadow player throws this IOException when track 1's URI is set as the data source;
        // the service then stops, and its ERROR broadcast carries the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("no such track"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals("no such track", last("ERROR").getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsReloadThenStartsAtSeekTo() {
        Playlist saved = playlist("saved", 2);
        Intent load = new Intent("teldedor.hausaradio.Audio28581.PlaylistManager.action.LOAD", null, app,
                Audio28581_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction())
                .putExtra("teldedor.hausaradio.extra.TRACK_INDEX", 1)
                .putExtra("teldedor.hausaradio.extra.SEEK_TO", 3000)
                .putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", "saved")
                .putExtra("teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The play request names the playlist "saved" while the service holds "list", so the
        // service stays stopped and starts the load service instead, as getNextStartedService
        // shows.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Stands in for the manager finishing its load: the service adopts the playlist and
        // carries out the pending request, track 1 from 3000 ms.
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved, service.getPlaylist());
        // Reassigned so that assertPlaying compares against the adopted playlist.
        playlist = saved;
        assertPlaying(1);
        assertEquals(3000, service.getCurrentPosition());
    }
}
