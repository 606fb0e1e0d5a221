/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting through intents to AudioService, AudioCacheService, SetRingtoneService and
 * Podcast13427_PlaylistManager. The playlist is either built at once from bundled resource arrays
 * or requested from the playlist manager, whose reply arrives as a local broadcast that swaps it
 * in and redraws the list. onStart binds both services and registers four receivers, and onStop
 * undoes each of these, so the bound and starting flags must track the bind calls. Once a service
 * connects, CacheSyncTask reconciles cache entries with stored files and with the player's current
 * item.
 */
package teldedor.hausaradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast episode list with playback, download and sharing controls.
 */
public class Podcast13427 extends AndromoActivity implements View.OnClickListener, EpisodeListCallbacks.EpisodeClickListener,
        EpisodeListCallbacks.ContextMenuListener, EpisodeAdapter.AdapterPlaylistListener, EpisodeAdapter.AdapterCacheListener {

    /**
     * Ids passed to showDialog. DIALOG_TRACK_INFO is the filled-in details dialog and
     * DIALOG_GETTING_TRACK_INFO is the indeterminate progress shown while the details are fetched;
     * onCreateDialog builds each one, and onPrepareDialog fills the first or starts the fetch for
     * the second.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Resource id of the app name used in the fallback share text; -1 means it has not been looked
     * up yet, and onCreate fills it from AppIdentity only in that case.
     */
    int appNameId = -1;

    /**
     * When true, the next refreshList or audio service connection starts track 0, provided no
     * explicit auto-play track is set; onCreate resets it to false, and both paths clear it once
     * they act.
     */
    private boolean autoPlayPending;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It is saved in the bundle, so a recreated activity keeps
     * showing the spinner.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track details dialog is open. Its OK button and its cancel both clear it, and
     * onCreate restores it so onPrepareDialog knows to refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * True when the episodes come from Podcast13427_PlaylistManager rather than straight from
     * resources; such playlists are saved in onStop and loaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Last text put in the track title view, kept so that onSaveInstanceState and onCreate can
     * carry it over a recreation.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshList or the audio service connection first runs with both a playlist and a service
     * consumes it and resets it to -1, so it is acted on at most once per launch.
     */
    private int autoPlayTrack = -1;
    /**
     * Gates the download entries of the episode context menu.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Ringtone request awaiting permission: the context menu group id (1 to 3, which doubles as
     * the permission request code) and the row it was chosen for. Both are -1 when nothing is
     * pending, and they are reset on every grant, refusal or cancel path.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Episodes shown by the list. It can be replaced by the service's own instance on connection
     * or by the playlist manager's result, so code reads the field at the moment of use rather
     * than keeping a copy.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Recycler view and its linear layout manager, set up in onCreate; the manager also saves and
     * restores the scroll position.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh item captured in onCreateOptionsMenu so the spinner action view can be attached
     * later; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Service references set in the connection callbacks. The cache service is nulled when it is
     * unbound in onStop; the audio service is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Local broadcast receivers. onStart creates and registers each one only when it is null, and
     * onStop unregisters and nulls it, so each is registered at most once per started session.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Latest background cache reconciliation, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Default play mode, read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int savedSeekHint = -0x20000001;
    private int savedDurationHint = -0x20000001;
    /**
     * audioServiceStarting is set whenever bindService is called, and audioServiceBound is set
     * when the connection arrives. onStop unbinds if either flag is set, because a bind request is
     * outstanding even before the connection callback has run.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * The same pair for the cache service: audioCacheStarted records that it was started and a
     * bind was requested, and audioCacheBound records that the connection arrived.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * Toolbar color taken from onToolbarSwatchReady; it stays unchanged when no palette color is
     * reported.
     */
    private int toolbarColor;
    private TextView titleView;
    /**
     * Gate, in order, the set-as-ringtone, set-as-notification-sound and set-as-alarm actions of
     * the context menu.
     */
    private boolean ringtoneAllowedA = false;
    private boolean ringtoneAllowedB = false;
    private boolean ringtoneAllowedC = false;
    /**
     * shareEnabled governs the share entry of the context menu, and shareOptionAvailable governs
     * the share item of the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionAvailable = true;

    /**
     * Time label and the blink phase that blinkRunner toggles; setCurrentTime looks the label up
     * lazily.
     */
    private TextView currentTimeView;
    private boolean titleVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that constructed the activity; it
     * is used to move dialog work out of the current call.
     */
    private final Handler handler = new Handler();
    /**
     * Shared helper that tells whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Each run makes the time label visible when titleVisible is true and invisible otherwise,
     * then flips the flag, so repeated runs alternate and the time blinks. A run does nothing
     * until the label has been found.
     */
    private BlinkScheduler blinkRunner = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Seek bar updated by progressRunnable and by the position broadcasts; both skip their work
     * while it is null, and onStop nulls it.
     */
    private SeekBar seekBar;

    /**
     * Copies the player's position to the seek bar and the time label, then reposts itself after
     * 1000 ms while the player is still playing, so the loop ends by itself when playback stops. A
     * position of -1 is shown as 0:00 instead of being formatted.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                int min = -1;

                if (position != min) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast13427.this.progressRunnable, 1000L);
                }
            }
        }
    };

    // private static methods

    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int itemIndex,
                                                String itemTitle, final int distinctifier) {
        // Wraps buildPlayIntent in a PendingIntent for AudioService. distinctifier becomes the
        // request code, so callers that pass a fresh IdGenerator value get a separate
        // PendingIntent instead of an existing match that still carries its old extras.
        return PendingIntent.getService(context, distinctifier,
                buildPlayIntent(context, playlist, itemIndex, itemTitle), 0);
    }

    /**
     * Builds the play command for AudioService, carrying the track index, player type 2, the
     * playlist id when there is a playlist, the playlist manager prefix and a title when it is
     * non-empty. It also carries a PendingIntent that asks the playlist manager to load
     * Podcast13427_playlist.json.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int itemIndex, String itemTitle) {
        final Intent intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_MANAGER_PREFIX", Podcast13427_PlaylistManager.getPrefix());

        if (itemTitle != null && !itemTitle.isEmpty()) {
            intent.putExtra("teldedor.hausaradio.extra.TITLE", itemTitle);
        }

        // The load PendingIntent gets a new request code from IdGenerator, so it does not match an
        // earlier one and reuse that one's extras.
        final Intent updateIntent = Podcast13427_PlaylistManager.buildLoadIntent(context, "Podcast13427_playlist.json");
        PendingIntent updatePendingIntent = PendingIntent.getService(
                context, IdGenerator.next(), updateIntent, 0);
        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT", updatePendingIntent);
        return intent;
    }

    // class overrides

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no usable swatch, in which case the previous toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int palette, int population) {
        if (palette != -1) {
            toolbarColor = palette;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Hands the playlist to the audio service and starts playback at the playlist's current track.
     */
    private void startPlaylist() {
        // Without a service reference nothing happens, not even the analytics event. The service
        // receives the playlist and player type 2 before the play command, so the command plays
        // from this playlist; with no playlist, the index sent is 0.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);

            startService(intent);

            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast13427");
        }
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop need a service reference
     * and are silently ignored without one; each branch returns, so only one action runs.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                startPlaylist();
                return;
            }

            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            // When the service is playing this playlist, the service itself moves to the previous
            // track. Otherwise only the local playlist cursor moves, and the rows are redrawn to
            // show the new current item. Without a playlist the user gets an error toast.
            if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Same three cases as for previous, except that a locally moved playlist advances with
            // the MANUAL reason.
            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist.ShuffleMode newMode;
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                return;
            }

            // Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming the new mode. An absent playlist or mode counts as OFF, so the first
            // tap then selects ONE_TRACK.
            if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets up the list, restores saved state and obtains the playlist. Services are not bound
     * here; onStart does that, and an expandable playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Intent intent;
        super.onCreate(savedInstanceState);

        // Must be set before onStart runs, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast13427_activity_title);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (appNameId == -1) {
            appNameId = AppIdentity.getAppNameId(this);
        }

        // retrieve retained state if there is any
        boolean gettingTrackInfo;
        // A saved GettingTrackInfo item means a details fetch was running when the activity went
        // away. It counts like an open details dialog when the playlist load age is chosen below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the saved status line to the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // retrieve the requested auto-play track number if specified
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the playlist manager idle, the playlist is obtained now. An expandable playlist is
        // loaded from its saved file with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one
        // day), or 0 while a details dialog is open or being fetched; the result arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        if (!Podcast13427_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13427_track_types, R.array.Podcast13427_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // build the playlist directly from the bundled track resources
                final Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(this);
                source.name = "Podcast13427/podcast_playlist_8";
                final Playlist.PlaylistExpander expander = source.fromResources(this, R.array.Podcast13427_track_files,
                        R.array.Podcast13427_track_titles, R.array.Podcast13427_track_descriptions,
                        R.array.Podcast13427_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = currentPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = "teldedor.hausaradio.Podcast13427_Episode";
                playlist = expander.build();
                // No broadcast follows for a playlist built here, so the list is filled right
                // away.
                refreshList();
            }
        } else {
            // The manager is busy, so no new request is sent. On a fresh start expandability is
            // computed here; after a recreation the saved value stands. A spinner is shown if the
            // busy work is an expansion, and the PLAYLIST_EXPANDED or ERROR broadcast stops it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast13427_track_types, R.array.Podcast13427_track_files);
            }

            if (Podcast13427_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // volume keys set media volume while this activity is in the foreground
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the receivers;
     * every step is guarded, so repeated onStart calls do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // create service connections if necessary
        if (!audioServiceBound && !audioServiceStarting) {
            // The starting flag is set before binding, so a second onStart that comes before the
            // connection does not bind again; BIND_AUTO_CREATE creates the service if needed.
            audioServiceStarting = true;
            Intent audioServiceIntent = new Intent("teldedor.hausaradio.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            // The cache service is started as well as bound, so it keeps running when this
            // activity unbinds. If it is already bound, the cache files are selected again in the
            // same order as in the connection callback: switch to audio_cache.dat, then merge
            // Podcast13427_cache.dat. Started but not yet connected needs nothing here, because
            // the callback does this.
            audioCacheStarted = true;
            Intent audioCacheServiceIntent = new Intent("teldedor.hausaradio.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast13427_cache.dat");
            }
        }

        // register receivers
        if (audioCacheServiceReceiver == null) {
            // Each filter lists exactly the actions that its receiver's onReceive checks.
            // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
            // app's process arrive.
            final IntentFilter filter = new IntentFilter("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.hausaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is shown as an icon when sharing is available and removed otherwise. The
        // refresh item is kept only when needRefreshAction is set; it is stored in
        // refreshMenuItem, and if a spinner was requested before the menu existed, the spinner
        // starts now.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOptionAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and true as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows go to current track only when the service holds this same playlist and the
        // playlist has a current index; for example, while the service plays another podcast, the
        // item is hidden.
        MenuItem playingItem = menu.findItem(R.id.goto_current_track);
        if (playingItem != null) {
            boolean sameTrack = false;
            int index = -1;
            if (playlist != null && audioService != null) {
                sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            }
            boolean curr = sameTrack && (index != -1);
            playingItem.setVisible(curr);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Actions that open a screen only set intent, and the single startActivity at the end
        // launches it. handled becomes false for items that are not dealt with here, so the
        // superclass gets the call.
        Intent intent = null;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            // Repeat items chosen from the menu set the mode without a toast; without a playlist
            // they count as unhandled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            // Shuffle items are not handled here and go on to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            // Opens the episode screen at the current track with CLEAR_TOP, and hands the playlist
            // over through Podcast13427_PlaylistManager.setPlaylist rather than in the intent. A
            // toast appears instead when there is no service reference, when the service is on
            // another playlist, or when nothing is current.
            case R.id.goto_current_track: {
                boolean found = false;
                if (playlist != null && audioService != null) {
                    boolean curr = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int idx = playlist.getCurrentIndex();
                    if (curr && idx != -1) {
                        found = true;

                        intent = new Intent(this, Podcast13427_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", idx);
                        Podcast13427_PlaylistManager.setPlaylist(playlist);
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Builds the share text. With a prepared player it is the listening_to string with the
            // now-playing title (skipped when the title is empty or equals the no-track string),
            // then a space and the current item's uri; for example, title T and uri U give the
            // formatted T, a space, then U. The player's text is used even when it plays another
            // playlist. Otherwise the playlist's current item is described, and when there is
            // nothing at all the app name fills the text.
            case R.id.share: {
                String d = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            d = getString(R.string.listening_to, title);
                        }
                    }
                    final AudioItem m = audioService.getCurrentItem();
                    if (m != null) {
                        if (d.length() > 0) {
                            d += " ";
                        }
                        d += m.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem current = playlist.getCurrentItem();
                    d = describeItem(current);
                }
                if (d.length() == 0) {
                    d = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId));
                }
                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, d);
                intent = i;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position before the refresh, so the rebuilt list can scroll
                // back to it, then asks the manager to expand the playlist again.
                saveListState();
                reloadPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast13427");
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            }

            default: {
                handled = false;
            }
        }

        if (intent != null) {
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout as the screen's content.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves everything onCreate restores. The pending item is stored only while a fetch runs.
        // The dialog's scroll offset is read live from its scroll view only while the details
        // dialog is open, and onCreate reads 0 when it is absent.
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration-change retention is under way, then delegates.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the list position and playback state on every pause, so restoreListPosition has
        // fresh values whenever the list is rebuilt.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Undoes onStart in an order that matters. The playlist is saved and the sync task
        // cancelled while the services are still bound, the adapter loses its cache source before
        // the cache service is unbound, and the save request is made while the service reference
        // is still held.
        super.onStop();

        // save expandable playlists unless the playlist manager is busy with them
        if (playlistExpandable) {
            if (!Podcast13427_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // stop any running cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from audio playback service
        if (audioServiceBound || audioServiceStarting) {
            // Unbinding also covers a bind that is still waiting for its connection, which is why
            // the starting flag counts too.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // detach cache manager from adapter
        final EpisodeAdapter adapter = (EpisodeAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheListTask) null);
        }

        // notify the service that it may save its cache if this is the last activity closing down
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // unregister receivers
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // cleanup UI references
        titleView = null;
        seekBar = null;

        // cleanup refresh-related members
        stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner ad again when the superclass reports a delayed load.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        // Applies the mode to the service and to the playlist, then writes its name under
        // REPEAT_MODE in the preferences file named teldedor.hausaradio.SoundBoardActivity; commit
        // writes before returning. A null or empty prompt, which is what the options menu passes,
        // shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("teldedor.hausaradio.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            if (prompt != null && prompt.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(prompt);
                    toast.show();
                }
            }
        }
    }

    /**
     * Item whose details are being fetched; non-null means a fetch is in progress. It is set
     * before the progress dialog is shown, cleared by showTrackInfo, by cancelling and by
     * onDestroy, and saved across recreation.
     */
    AudioItem pendingAudioItem;

    /**
     * Compared by isNewBadHtml with a live stream's uri to decide whether to query it again; saved
     * and restored with the instance state.
     */
    volatile String lastBadHtml;

    @Override
    public final void onEpisodeClick(final int itemIndex) {
        // Negative indexes are ignored. The launch is handed to AdManager.showInterstitial wrapped
        // in an ActivityStarter, and the playlist travels through the manager's static slot, as it
        // does for go to current track.
        if (itemIndex < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast13427_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast13427_PlaylistManager.setPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    @Override
    public final void onCreateEpisodeContextMenu(final ContextMenu menu, final int selectedItem) {
        // Builds the long-press menu for one row. Each entry's group id names the action and its
        // item id is the row index, which is how onContextItemSelected learns both. Without a
        // valid index nothing is added, and without a cache service reference only share can
        // appear.
        if ((playlist != null) && playlist.isValidIndex(selectedItem)) {
            final AudioItem item = playlist.getItem(selectedItem);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote episodes with no local or cached copy get download and stream choices.
                if ((item != null) && item.isRemote() && !item.isLocal() && !audioCacheService.hasCachedFile(item.uri)) {
                    // Download entries need downloadOptionsEnabled and a status other than QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is also hidden while
                    // the item streams, which leaves only download-only.
                    if (downloadOptionsEnabled) {
                        final CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                        boolean allowDownload =
                                (audioCacheService != null)
                                        && (status != CacheItem.CacheState.QUEUED)
                                        && (status != CacheItem.CacheState.DOWNLOADING)
                                        && (status != CacheItem.CacheState.DOWNLOADED)
                                        && (status != CacheItem.CacheState.PLAYING);

                        if (allowDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_MENU_ITEMS_ID, selectedItem, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_ONLY_MENU_ITEMS_ID, selectedItem, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(ABORT_DOWNLOAD_MENU_ITEMS_ID, selectedItem, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.uri);
                    boolean allowStream =
                            (audioCacheService != null)
                                    && (streamStatus != CacheItem.CacheState.STREAMING)
                                    && (streamStatus != CacheItem.CacheState.DOWNLOADING)
                                    && (streamStatus != CacheItem.CacheState.DOWNLOADED)
                                    && (streamStatus != CacheItem.CacheState.PLAYING);
                    if (allowStream) {
                        menu.add(STREAM_ONLY_MENU_ITEMS_ID, selectedItem, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // isCurrent requires the service to hold this playlist and the row to be its
                    // current index. Pause appears while playing, stop while playing or paused,
                    // and rewind when the player is past 0; for other rows, rewind depends on the
                    // position the cache service remembers.
                    boolean isCurrent =
                            (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(selectedItem);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(PAUSE_MENU_ITEMS_ID, selectedItem, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_MENU_ITEMS_ID, selectedItem, 0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(REWIND_MENU_ITEMS_ID, selectedItem, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getPosition(item.uri) > 0) {
                            menu.add(REWIND_MENU_ITEMS_ID, selectedItem, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Covers local or already cached items. The playback state comes from the
                    // playlist, which attachPlaylistToService copies from the service. Play is
                    // offered unless this row is current and playing, pause while it plays or
                    // prepares, and stop unless it is stopped.
                    boolean isCurrent =
                            (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(selectedItem);
                    AudioService.PlaybackState state = playlist.playbackState;

                    if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(PLAY_MENU_ITEMS_ID, selectedItem, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(PAUSE_MENU_ITEMS_ID, selectedItem, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_MENU_ITEMS_ID, selectedItem, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(REWIND_MENU_ITEMS_ID, selectedItem, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getPosition(item.uri) > 0) {
                            menu.add(REWIND_MENU_ITEMS_ID, selectedItem, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when a cached file exists for the uri.
                    if ((item != null) && audioCacheService.hasCachedFile(item.uri)) {
                        menu.add(DELETE_CACHE_MENU_ITEMS_ID, selectedItem, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ITEMS_ID, selectedItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Runs the action picked in onCreateEpisodeContextMenu: the group id selects the action
        // and the item id is the row index. An item id of -1 did not come from that menu, so it
        // goes to the superclass, as do unknown groups.
        final int selectedItem = menuItem.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // only playback and download-and-play actions are reported to analytics
        boolean trackPlay = false;
        switch (menuItem.getGroupId()) {
            case SHOW_TRACK_INFO_MENU_ITEMS_ID: {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                if (playlist != null) {
                    AudioItem m = playlist.getItem(selectedItem);
                    if (m != null) {
                        pendingAudioItem = m;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case SHARE_MENU_ITEMS_ID: {
                // Shares the row's describeItem text, falling back to the app name when that text
                // is empty; a null item or an absent playlist shows an error toast instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem m = playlist.getItem(selectedItem);
                        if (m != null) {
                            String d = describeItem(m);
                            if (d.length() == 0) {
                                d = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, d);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case SET_RINGTONE_MENU_ITEMS_ID: {
                // From Android M on, setting a sound needs the write-settings grant from the
                // system settings screen. With it, the flow moves on to the storage permission
                // step; without it, the user is asked to open that screen. The group id travels on
                // as the request code and selects the sound kind when the flow ends.
                if (ringtoneAllowedA) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSave(SET_RINGTONE_MENU_ITEMS_ID, selectedItem);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_MENU_ITEMS_ID, selectedItem);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_MENU_ITEMS_ID: {
                if (ringtoneAllowedB) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSave(SET_NOTIFICATION_MENU_ITEMS_ID, selectedItem);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_MENU_ITEMS_ID, selectedItem);
                    }
                }
                break;
            }
            case SET_ALARM_MENU_ITEMS_ID: {
                if (ringtoneAllowedC) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSave(SET_ALARM_MENU_ITEMS_ID, selectedItem);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_MENU_ITEMS_ID, selectedItem);
                    }
                }
                break;
            }
            case DOWNLOAD_AND_PLAY_MENU_ITEMS_ID: {
                if (playlist != null) {
                    AudioItem m = playlist.getItem(selectedItem);
                    // Only remote, non-live items qualify. A fresh IdGenerator value keeps this
                    // item's play PendingIntent from matching an earlier one. The cache service
                    // receives it through a direct startDownload call when bound, or as the
                    // AUTOPLAY_INTENT extra of a DOWNLOAD intent with AUTOPLAY true; a null
                    // PendingIntent shows an error toast.
                    if (m != null && m.isRemote() && !m.type.isLiveStream()) {
                        final int uid = IdGenerator.next();
                        final PendingIntent audioIntent =
                                buildPlayPendingIntent(this, playlist, selectedItem,
                                        m.title, uid);
                        if (audioIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(m.uri, false, true,
                                        audioIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", m.uri);
                                cacheIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "teldedor.hausaradio.extra.AUTOPLAY_INTENT",
                                        audioIntent);
                                startService(cacheIntent);
                            }
                            trackPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case DOWNLOAD_ONLY_MENU_ITEMS_ID: {
                if (playlist != null) {
                    AudioItem m = playlist.getItem(selectedItem);
                    // Like download-and-play but without a playback intent: a DOWNLOAD intent with
                    // AUTOPLAY false when there is no service reference, or downloadFile when
                    // there is one.
                    if (m != null && m.isRemote() && !m.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", m.uri);
                            cacheIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(m.uri, false);
                        }
                    }
                }
                break;
            }

            case ABORT_DOWNLOAD_MENU_ITEMS_ID: {
                // Cancelling needs the cache service reference; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem m = playlist.getItem(selectedItem);
                    if (m != null) {
                        audioCacheService.cancelDownload(m.uri);
                    }
                }
                break;
            }

            case REWIND_MENU_ITEMS_ID: {
                // For the player's current row, the player seeks to 0 and the cache service's
                // remembered position is reset; for any other row, only the remembered position is
                // reset. The rows are redrawn when either of these happened. Even the second case
                // requires audioService to be set.
                if (audioService != null && playlist != null) {
                    boolean activate = false;
                    boolean current =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                    if (current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(selectedItem), 0);
                        }
                        activate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(selectedItem), 0);
                        activate = true;
                    }
                    if (activate) {
                        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case PAUSE_MENU_ITEMS_ID: {
                // Pause and stop act only if the row is still the service's current item, since
                // the menu may have been built before the track changed.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case STOP_MENU_ITEMS_ID: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case DELETE_CACHE_MENU_ITEMS_ID: {
                if (playlist != null) {
                    AudioItem m = playlist.getItem(selectedItem);
                    if (m != null) {
                        // Deletes the cached copy directly when the service reference is held,
                        // otherwise through a DELETE intent to the cache service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("teldedor.hausaradio.extra.FROM_URI", m.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(m.uri);
                        }
                    }
                }
                break;
            }

            case PLAY_MENU_ITEMS_ID:
                // fall through to next case
            case STREAM_ONLY_MENU_ITEMS_ID: {
                // Play and stream-only both go through playTrack, which sends the play command
                // together with any remembered position.
                playTrack(selectedItem);
                trackPlay = true;
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        if (trackPlay) {
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast13427");
        }
        return true;
    }

    /**
     * Formats the share line: the title, then artist, album and date in parentheses when any of
     * them is present, then a space and the uri, all placed into the listening_to string. Without
     * a title only the uri is used, and with neither, the string gets an empty argument.
     */
    private String describeItem(final AudioItem m) {
        String description = "";
        if (m != null) {
            String title = m.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = m.artist;
                final String album = m.album;
                final String d = m.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (d != null) && (d.length() > 0);

                // Worked example: title Ep 1, no artist, album Show and a date give Ep 1 (Show,
                // <date>) followed by a space and the uri; the date is parsed by DateParser and
                // formatted as an abbreviated date.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            final Date y = DateParser.parse(d);
                            title += ", " + DateUtils.formatDateTime(this, y.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            final Date y = DateParser.parse(d);
                            title += ", " + DateUtils.formatDateTime(this, y.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasDate) {
                            final Date y = DateParser.parse(d);
                            title += DateUtils.formatDateTime(this, y.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                // The title is never empty in this branch, so a single space always separates it
                // from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + m.uri;
            } else {
                final String uri = m.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = m.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private boolean isNewBadHtml(final String html) {
        // True only for a non-null value that differs from lastBadHtml; null gives false.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(final AudioCacheService cacheService, final String fileName) {
        // Touches the disk only when a cache service and a non-empty file name are given;
        // getFilePath turns the file name into the path that is tested.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem item, final FetchResult result) {
        // Finishes a details fetch. currentTask and pendingAudioItem are cleared at once, so
        // cancelling the progress dialog cannot cancel a task that has already finished. The
        // dialog work is posted to handler, so it runs on that handler's thread whichever thread
        // reported the result.
        currentTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String resultText = "";

                    // A null or empty result gives a title-only dialog. Otherwise the song title,
                    // when present, is appended after two line separators, and a status block
                    // lists online or offline (any status other than 0 means online), current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (result == null || result == FetchResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        final String title = result.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final String working = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        final String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        final String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        final String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        final StringBuilder b = new StringBuilder();
                        b.append(working).append(newLine)
                                .append(currentListeners).append(newLine)
                                .append(peakListeners).append(newLine)
                                .append(maxListeners).append(newLine)
                                .append(bitrate);

                        resultText = b.toString();
                    }
                    // The artist, album and year sections stay hidden because they are set empty,
                    // and the scroll offset starts at 0 for the new content.
                    trackInfoShoutcast = resultText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Content view of the details dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Texts of the details dialog. onPrepareDialog shows each section only when its text is
     * non-empty, and all of them are saved in the bundle so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Creates the two managed dialogs. The details dialog clears showingTrackInfo on OK or
        // cancel, so it is not restored later. Cancelling the progress dialog cancels the running
        // fetch and removes the dialog, so the next showDialog builds a fresh one; without a task,
        // the cancel does nothing more.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final Dialog d = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                return d;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before each showing. The details dialog is filled from the trackInfo fields only
        // while showingTrackInfo is set, and each optional section hides its heading, divider line
        // and text together when empty, so no blank heading remains. For the progress dialog, this
        // is where the fetch starts.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    View heading;
                    View line;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // restore the saved scroll position; the layout is not done yet,
                            // so the scroll is posted to run later
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingAudioItem;

            // No pending item means there is nothing to fetch; the dialog is removed through a
            // post, so the removal happens after this prepare call returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams are queried with BadHtmlTask only when isNewBadHtml reports the uri as
            // new; otherwise the dialog shows the title and description right away.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    pendingAudioItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onFetched(final FetchResult result) {
                            showTrackInfo(item, result);
                        }

                    };
                    final BadHtmlTask badHtmlTask = new BadHtmlTask(listener);
                    currentTask = badHtmlTask;
                    badHtmlTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, FetchResult.empty());
                }
            } else {
                pendingAudioItem = item;
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onFetched(final FetchResult result) {
                        showTrackInfo(item, result);
                    }

                };
                // Assets are opened by path, prefixed with the playlist folder when one is set;
                // for example, folder audio and uri ep1.mp3 give audio/ep1.mp3. Other items are
                // read by AudioInfoTask from their uri.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    currentTask = assetInfoTask;
                    try {
                        final String playlistPath = playlist.folder;
                        String audioPath = item.uri;
                        if ((playlistPath != null) && !"".equals(playlistPath)) {
                            audioPath = playlistPath + "/" + audioPath;
                        }
                        final AssetFileDescriptor afd = getAssets().openFd(audioPath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (final IOException e) {
                        e.printStackTrace();

                        // The fetch never started, so the task and pending item are cleared here
                        // before the dialog is shown with only the title and description.
                        currentTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, FetchResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    final AudioInfoTask audioInfoTask = new AudioInfoTask(listener);
                    currentTask = audioInfoTask;
                    audioInfoTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished details fetch and drops the pending item and the service reference
        // before the superclass tears the activity down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. A status of EXPANDED triggers a new expansion and
        // SAVED a load with the one-day age limit; other statuses need nothing here.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // do we need to restore the playlist because it was unloaded?
            PlaylistStatus status = Podcast13427_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    // private methods

    private void reloadPlaylist() {
        // Seeds the manager's shared playlist slot with a playlist built from an expander that
        // carries only the name, modes and episode class, then asks the manager to expand it from
        // the resource arrays and save it to Podcast13427_playlist.json. The result arrives as
        // PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started here.
        final Intent intent = new Intent("teldedor.hausaradio.Podcast13427.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast13427_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast13427/podcast_playlist_8";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = currentPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        // set the activity class that should be used for expanded tracks
        expander.className = "teldedor.hausaradio.Podcast13427_Episode";

        Podcast13427_PlaylistManager.setPlaylist(expander.build());

        // set up the resource IDs
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13427_track_files);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13427_track_titles);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13427_track_descriptions);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13427_track_types);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast13427_playlist.json");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    private void startRefreshProgress() {
        boolean pending;
        // Attaches the spinner action view when the refresh item exists; otherwise it records the
        // request in progressActive, which therefore stays true only while a start is still owed.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // start the progress once the menu item exists
            pending = true;
        }
        progressActive = pending;
    }

    private void stopRefreshProgress() {
        // Removes the spinner if the item exists and clears any start that is still owed.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    private void refreshList() {
        // Puts the current playlist into the list, creating the adapter on first use, and scrolls
        // to the saved position. Auto-play then happens only when both a playlist and a service
        // exist, and only if the service is stopped or is paused on another playlist, so it never
        // interrupts playback. Without a playlist or service the requests stay for the service
        // connection.
        if (mRecyclerView == null) {
            return;
        }

        // Specify an adapter
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast13427));
        } else {
            final EpisodeAdapter adapter = (EpisodeAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // An explicit track wins over autoPlayPending and is cleared even when nothing starts;
            // for example, AutoPlayTrack 3 with the service already playing leaves playback alone
            // and resets the field to -1.
            if (autoPlayTrack >= 0) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !inPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !inPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle order given to the playlists that this activity builds, expands or reloads.
     */
    private Playlist.ShuffleMode currentPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void loadPlaylist(final long tempExpiry) {
        // Sends the file name, with tempExpiry as the maximum age in milliseconds. The answer is a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to a full
        // expansion.
        final Intent intent = new Intent("teldedor.hausaradio.Podcast13427.PlaylistManager.action.LOAD", null,
                this, Podcast13427_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast13427_playlist.json");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", tempExpiry);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("teldedor.hausaradio.Podcast13427.PlaylistManager.action.SAVE", null,
                this, Podcast13427_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast13427_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent is sent,
        // because that intent names only the file.
        Podcast13427_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListState, or to 0, the top, when none was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int idx = prefs.getInt(PREF_LIST_INDEX, 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(idx);
            }
        }
    }

    private void saveListState() {
        // Stores the first completely visible row in the activity's private preferences, using 0
        // when there is none, as with an empty list. With a playlist it also stores the playback
        // state's name and the current index; commit writes before returning.
        if (mLayoutManager != null) {
            int lastVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition == RecyclerView.NO_POSITION) {
                lastVisibleItemPosition = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, lastVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys for saveListState's entries in the activity's own preferences.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private boolean isPlayingThisPlaylist() {
        // True only when a service reference is held and its playlist is the same as this one; the
        // receivers and the previous and next buttons use it to tell this podcast's playback apart
        // from another player's.
        boolean curr = false;
        if (audioService != null) {
            curr = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return curr;
    }

    /**
     * Context menu group ids. onContextItemSelected switches on them, and the first three double
     * as permission request codes that onRequestPermissionsResult maps back to a sound kind; the
     * settings screen result uses the separate code 50.
     */
    private static final int SET_RINGTONE_MENU_ITEMS_ID = 1;
    private static final int SET_NOTIFICATION_MENU_ITEMS_ID = 2;
    private static final int SET_ALARM_MENU_ITEMS_ID = 3;
    private static final int SHARE_MENU_ITEMS_ID = 4;
    private static final int SHOW_TRACK_INFO_MENU_ITEMS_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_ITEMS_ID = 11;
    private static final int DOWNLOAD_ONLY_MENU_ITEMS_ID = 12;
    private static final int ABORT_DOWNLOAD_MENU_ITEMS_ID = 13;
    private static final int STREAM_ONLY_MENU_ITEMS_ID = 14;
    private static final int PLAY_MENU_ITEMS_ID = 15;
    private static final int PAUSE_MENU_ITEMS_ID = 16;
    private static final int STOP_MENU_ITEMS_ID = 17;
    private static final int REWIND_MENU_ITEMS_ID = 18;
    private static final int DELETE_CACHE_MENU_ITEMS_ID = 19;

    private String describeRingtoneType(int ringtoneType) {
        // Label for a RingtoneManager type, used in error toasts; any other type throws
        // IllegalArgumentException.
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    private void setAsRingtone(int selectedItem, int ringtoneType) {
        // Checks, in order, that external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream and, for ringtones only, that the device has phone
        // capability; each failure shows its own toast. When all checks pass, SetRingtoneService
        // receives the item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            final String destination = describeRingtoneType(ringtoneType);
            final String msg = getString(R.string.unable_to_set_no_external_storage, destination);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            final AudioItem m;
            if (playlist.isValidIndex(selectedItem)) {
                m = playlist.getItem(selectedItem);
            } else {
                m = null;
            }
            if (m != null) {
                if (m.type.isLiveStream()) {
                    final String destination = describeRingtoneType(ringtoneType);
                    final String msg = getString(R.string.unable_to_set_live_stream, destination);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    boolean sim = isPhoneCapable();
                    if (!sim && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        final int phoneResId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, phoneResId, Toast.LENGTH_LONG).show();
                    } else {
                        // actually set ringtone etc
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM", m);
                        intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setStatusText(String s) {
        // The title view is looked up again whenever the field is null, which onStop and playTrack
        // both cause.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setCurrentTime(String text) {
        // Looks the label up while it is still unknown; if the layout has none, nothing is shown.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int idx) {
        // Marks idx as current even if playback cannot start. Playback needs the adapter item at
        // idx and a service reference. The play command carries the index and, when the cache
        // service remembers a position of 0 or more, that position as SEEK_TO. If the service is
        // not bound, the same intent is used to bind again.
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        final EpisodeAdapter adapter = (EpisodeAdapter) mRecyclerView.getAdapter();
        final AudioItem m = (adapter != null) ? (AudioItem) adapter.getItem(idx) : null;
        if ((m != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", idx);
            if (audioCacheService != null) {
                final int pos = audioCacheService.getPosition(m.uri);
                if (pos >= 0) {
                    intent.putExtra("teldedor.hausaradio.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            titleView = null;
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; read-only or removed storage counts as
        // unavailable.
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPhoneCapable() {
        // A null TelephonyManager counts as capable; only PHONE_TYPE_NONE says no.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service reference from the ServiceBinder. A service with no playlist or an
            // empty one is given this playlist; one holding the same playlist lends its instance,
            // so the list and the player share state; a different playlist is left alone. Caches
            // are then synced, any auto-play request runs without refreshList's stopped or paused
            // check, and the menu is rebuilt so go to current track reflects the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final EpisodeAdapter adapter = (EpisodeAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                cacheSyncStart();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playTrack checks it and binds again.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file and then merges this podcast's cache file, in that
            // order. It also marks the player active if the player holds this playlist, gives the
            // adapter its cache source and starts a reconciliation.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast13427_cache.dat");
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // attach cache manager to adapter
            final EpisodeAdapter adapter = (EpisodeAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's cache source is cleared because the service is gone.
            audioCacheBound = false;
            infoTask = null;

            // detach cache manager from adapter
            final EpisodeAdapter adapter = (EpisodeAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheListTask) null);
            }
        }
    };

    private CacheListTask infoTask;

    private static String eventName() {
        // Returns podcast_event: the word Podcast lower-cased with _event appended.
        return "Podcast".toLowerCase() + "_event";
    }

    private void cacheSyncStart() {
        // Starts a fresh reconciliation on each call; the field keeps the latest task so onStop
        // can cancel it.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Reconciles the cache service's entries with files on storage and with the player's state in
     * the background, then redraws the rows on the main thread if anything changed. It requires a
     * playlist and a cache service, and the loops check isCancelled between items so onStop can
     * end them early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... p) {
            boolean changed = false;
            // The cache service is read once into a local, so clearing the field in onStop does
            // not change the object used during this run.
            final AudioCacheService audioCacheService = Podcast13427.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {

                final boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {
                    // with a bound audio service the current item's playback state is mirrored too
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for its
                    // current one, and the playlistIsCurrent checks below keep any row from being
                    // treated as current.
                    AudioItem selectedItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int iLen = playlist.size();
                    for (int i = 0; i < iLen && !isCancelled(); i++) {
                        final AudioItem m = playlist.getItem(i);
                        if (m != null) {
                            final String uri = m.uri;
                            final boolean isSelectedItem = m.isSameAs(selectedItem);
                            if (audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // The flag marks a download confirmed on storage. A flagged entry
                                // whose storage is unavailable or whose file is gone is unflagged,
                                // and an unflagged DOWNLOADED entry is flagged when its file is
                                // present or reset to NONE when it is not; both cases of that
                                // second branch set changed.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlagged(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads resume when downloads are allowed, for remote
                                // non-live items only. PLAYING or STREAMING marks left on rows
                                // other than the player's current one become STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (m.isRemote() && !m.type.isLiveStream()) {
                                        audioCacheService.downloadFile(m.uri, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playlistIsCurrent || !isSelectedItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row gets PLAYING or STREAMING while playing and
                            // PAUSED while paused; a stopped player leaves it unchanged.
                            if (playlistIsCurrent && isSelectedItem) {
                                if (audioService.isPlaying()) {
                                    if (!audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the flag and file checks run.
                    int iLen = playlist.size();
                    for (int i = 0; i < iLen && !isCancelled(); i++) {
                        final AudioItem m = playlist.getItem(i);
                        if (m != null) {
                            final String uri = m.uri;
                            if (audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlagged(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only after a run that was not cancelled and changed something.
            if (!isCancelled() && changed) {
                if (mRecyclerView != null) {
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Acts on player broadcasts only while the service plays this playlist. State changes redraw
     * the rows, position updates move the seek bar and the time label when the bar exists, and an
     * error message replaces the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignore all events generated by other players
                return;
            }
            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
            } else if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("teldedor.hausaradio.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the field,
     * keeps the old repeat and shuffle modes, is attached to the service and shown, and a service
     * holding no playlist or the old one is handed the new instance. A failed load triggers a full
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean curr = false;
            if ("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // find out if the service is playing this playlist, so it can be handed the reloaded one
                if (audioService != null) {
                    // Computed before the field is replaced, so the comparison is made against the
                    // old playlist.
                    curr = (audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                final Playlist p = Podcast13427_PlaylistManager.getPlaylist();
                if (p != null) {
                    // A reloaded playlist keeps the current repeat mode and shuffle order. The
                    // loaded playlist is saved back to its file right away.
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    savePlaylist();

                    if (curr) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
            } else if ("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // find out if the service is playing this playlist, so it can be handed the expanded one
                if (audioService != null) {
                    curr = (audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                final Playlist p = Podcast13427_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    if (curr) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // stop the spinner and re-enable the menu item
                stopRefreshProgress();
            } else if ("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("teldedor.hausaradio.Podcast13427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks.
                    // Only ERROR_EXPANDING stops the spinner; other errors leave it running.
                    final PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING: {
                            // stop the spinner and re-enable the menu item
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void attachPlaylistToService(final Playlist playlist) {
        // Hands playlist to the service while keeping its position. If the service's playlist
        // neither matches the field nor is the same playlist, this returns without changes,
        // leaving another podcast's playback alone. For the same playlist in a new instance, the
        // current index is carried over and the playback state is copied; when the service has no
        // playlist, the new one is handed over directly.
        if ((audioService != null) && (playlist != null)) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                if (!oldPlaylist.matches((Object) this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item;
                    // otherwise the item is looked up in the new playlist by item and then by uri.
                    // For example, with old index -1 while the service plays item X, indexOf(X) is
                    // tried, then indexOfUri(X.uri), and an index that is still -1 is not applied
                    // because isValidIndex fails.
                    int idx = oldPlaylist.getCurrentIndex();
                    if ((idx == -1) || !AudioItem.areSame(
                            oldPlaylist.getItem(idx), audioService.getCurrentItem())) {
                        final AudioItem m = audioService.getCurrentItem();
                        if (m != null) {
                            idx = playlist.indexOf(m);
                            if (idx == -1) {
                                idx = playlist.indexOfUri(m.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (playlist.isValidIndex(idx)) {
                        playlist.setCurrentIndex(idx);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Keeps the rows in step with cache events. Status changes redraw the rows, deleting
            // one of this playlist's files shows a toast, reloading audio_cache.dat or
            // Podcast13427_cache.dat starts a reconciliation and redraws, and a non-empty error
            // message is shown as a toast.
            final String action = intent.getAction();
            if ("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        int itemIndex = playlist.indexOfUri(uri);
                        if (itemIndex != -1) {
                            Toast.makeText(Podcast13427.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast13427_cache.dat"))) {
                    cacheSyncStart();

                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do here
            } else if ("teldedor.hausaradio.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                if ((msg != null) && (msg.length() > 0)) {
                    Toast.makeText(Podcast13427.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("teldedor.hausaradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install time, so
        // Settings.System.canWrite is asked only on later versions.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(Podcast13427.this));
    }

    private void ensureStoragePermissionThenSave(int requestCode, int selectedItem) {
        // Second step of setting a sound. The request is recorded first because the permission
        // answer comes back later. Without storage permission, the user sees a rationale when the
        // platform advises one, where OK requests the permission with pendingRequestCode and the
        // other button or a cancel drops the request; otherwise the permission is requested at
        // once. With permission already granted, the sound is set now and the request is cleared.
        pendingRequestCode = requestCode;
        pendingItemIndex = selectedItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check first whether a rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String msg = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Podcast13427.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The kind follows the request code: 1 is ringtone, 2 notification and 3 alarm; other
            // codes do nothing.
            switch (requestCode) {
                case SET_RINGTONE_MENU_ITEMS_ID: {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_MENU_ITEMS_ID: {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_MENU_ITEMS_ID: {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionRationale(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share buttonListener, which tells them apart by its which argument;
        // dismissing the dialog without a button calls cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestCode, int selectedItem) {
        // First step when writing system settings is not yet allowed: records the request,
        // explains why, and on OK opens the platform's write-settings screen for this package with
        // request code 50. The other button and a cancel drop the request.
        pendingRequestCode = requestCode;
        pendingItemIndex = selectedItem;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionRationale(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:teldedor.hausaradio"));
                                Podcast13427.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the write-settings screen, code 50. If writing is now allowed, a
        // recorded request moves on to the storage permission step; otherwise it is dropped. Other
        // codes only reach the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // re-issue the request that required the Write Settings capability
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    ensureStoragePermissionThenSave(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // no longer able to re-issue prior request pending the settings change
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Maps request codes 1 to 3 back to the sound kind and sets the sound when the first
        // result is a grant; an empty result array, as from an interrupted request, sets nothing.
        // The pending request is cleared afterwards in every case, including codes passed to the
        // superclass.
        switch (requestCode) {
            case SET_RINGTONE_MENU_ITEMS_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_MENU_ITEMS_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_MENU_ITEMS_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Running details fetch. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask currentTask;

}
