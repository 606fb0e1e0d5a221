package teldedor.hausaradio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of the playlist the screens hand over through
 * android.media.MediaPlayer, started by the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and
 * bound by the screens (action START), which follow it through local broadcasts. Runs on the
 * main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; Playlist.playbackState keeps a copy of it. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_PLAY = "teldedor.hausaradio.audio.action.PLAY";
    static final String ACTION_PAUSE = "teldedor.hausaradio.audio.action.PAUSE";
    static final String ACTION_STOP = "teldedor.hausaradio.audio.action.STOP";
    static final String ACTION_NEXT = "teldedor.hausaradio.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "teldedor.hausaradio.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "teldedor.hausaradio.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "teldedor.hausaradio.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "teldedor.hausaradio.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "teldedor.hausaradio.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "teldedor.hausaradio.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "teldedor.hausaradio.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "teldedor.hausaradio.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "teldedor.hausaradio.broadcast.ERROR";

    /** The shared cache file every screen's AudioCacheService switches to. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    /** The playlist last loaded fresh from its file by a playlist manager. */
    static volatile Playlist loadedPlaylist;
    /** The base playlist of the last expansion by a playlist manager. */
    static volatile Playlist expandedPlaylist;
    /** The running service; main thread only. */
    private static AudioService instance;

    /** Tells which screens drive the player; the PLAYER_TYPE extra of PLAY sets it. */
    public int playerType;
    /** Index of the loaded track in the playlist, -1 if none. */
    public int trackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;
    /** Where a track PLAY loads starts, in ms, unless PLAY gives SEEK_TO; the screens set 0. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem = AudioItem.empty();
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    /** Where the track being prepared starts, in ms. */
    private int preparedStart;
    private String nowPlayingText = "";
    /** At the end of a track, go on to the next one. */
    private boolean active = true;
    /** A PLAY that waits for its playlist to be loaded by the playlist manager. */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;

    /** Called on a manager's worker thread after a FRESH load; a PLAY waiting for it goes on. */
    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = AudioService.instance;
                if (service != null && service.pendingPlay != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    service.setPlaylist(playlist);
                    service.handlePlay(service.pendingPlay);
                }
            }
        });
    }

    /** Called on a manager's worker thread after EXPANDED, with the playlist it expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    /** The downloaded file of a uri from the shared cache, or null if it is not in the cache. */
    static String getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null || !cache.isCached(uri)) {
            return null;
        }
        String path = cache.getPath(uri);
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            step(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            step(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the playlist; a loaded track plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The loaded track, or AudioItem.empty() if none was loaded. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True if the loaded track comes over the network. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    /** True if the loaded track plays from its downloaded file in the cache. */
    public boolean isPlayingCachedFile() {
        return state != PlaybackState.Stopped && playingCachedFile;
    }

    /** True once the loaded track is prepared, so its position and duration are known. */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** Position in ms, -1 if unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 if unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** True starts the playlist's current track unless one plays; false (what the screens pass) changes nothing. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady && !isPlaying() && playlist != null) {
            play(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0, startIndex);
        }
    }

    /** Whether the player goes on to the next track at the end of one (true unless set false). */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Seeks the loaded track; before it is prepared, it will start there. */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else if (state == PlaybackState.Preparing) {
            preparedStart = ms;
        }
    }

    /**
     * PLAY: resumes the paused track it names, otherwise loads it (TRACK_INDEX into the playlist
     * given by setPlaylist; -1 for the playlist's current track). A PLAY for another playlist
     * (PLAYLIST_ID, from a finished download) waits until PLAYLIST_LOAD_INTENT has reloaded it.
     */
    private void handlePlay(Intent intent) {
        pendingPlay = null;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loaded != null && id.equals(loaded.id)) {
                setPlaylist(loaded);
            } else if (loadIntent != null) {
                pendingPlay = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
                return;
            }
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        boolean loaded = state != PlaybackState.Stopped && index == trackIndex
                && AudioItem.areSame(playlist.getItem(index), currentItem);
        if (!loaded) {
            play(index, intent.getIntExtra(EXTRA_SEEK_TO, startIndex));
        } else if (state == PlaybackState.Paused) {
            if (isPrepared()) {
                player.start();
            }
            setState(isPrepared() ? PlaybackState.Playing : PlaybackState.Preparing);
        }
    }

    /** Loads the track at index and starts it at startMs once prepared. */
    private void play(int index, int startMs) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(changed);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra("teldedor.hausaradio.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(text);

        String cachedFile = item.isRemote() && !item.isLiveStream() ? getCachedFile(item.uri) : null;
        playingCachedFile = cachedFile != null;
        streaming = item.isRemote() && !playingCachedFile;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(playingCachedFile ? cachedFile : item.uri);
            }
            preparedStart = Math.max(startMs, 0);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (preparedStart > 0) {
            mp.seekTo(preparedStart);
        }
        // A pause while preparing leaves the track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At the end of a track: the same again in ONE_TRACK mode, else the next in play order, else stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track starts from the beginning next time.
        broadcastPosition(0);
        releasePlayer();
        if (active && playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(trackIndex, 0);
            return;
        }
        if (active && playlist != null) {
            playlist.setCurrentIndex(trackIndex);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() != trackIndex) {
                play(playlist.getCurrentIndex(), 0);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            broadcastPosition(player.getCurrentPosition());
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (isPrepared()) {
            broadcastPosition(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** NEXT or PREVIOUS: moves in the playlist's play order and plays that track. */
    private void step(boolean next) {
        if (playlist == null) {
            return;
        }
        int before = playlist.getCurrentIndex();
        if (next) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        if (playlist.getCurrentIndex() != before) {
            play(playlist.getCurrentIndex(), 0);
        }
    }

    private void fail(String message) {
        releasePlayer();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra("teldedor.hausaradio.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Sets the state, copies it into the playlist, broadcasts it, and runs in the foreground while playing. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("teldedor.hausaradio.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("teldedor.hausaradio.extra.CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(nowPlayingText)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOnlyAlertOnce(true)
                    .build());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void broadcastPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra("teldedor.hausaradio.extra.FILE", currentItem.uri);
        intent.putExtra("teldedor.hausaradio.extra.SEEK_POSITION", ms);
        broadcastManager.sendBroadcast(intent);
    }
}
