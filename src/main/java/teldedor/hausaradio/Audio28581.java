/*
 * Runs an audio player screen: a list of tracks in a RecyclerView with play, pause, previous,
 * next, shuffle and repeat controls, driving a bound AudioService and an AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service, which reports back through local broadcasts to PlaylistManagerReceiver, while
 * AudioServiceReceiver keeps the controls in step with playback broadcasts. onStart binds the
 * audio service and registers the receivers, and onStop saves the playlist, cancels cache syncing,
 * unbinds and unregisters. Row context menus lead to ringtone setting (after write-settings and
 * storage permission steps), sharing, a track info dialog and cache actions. Shuffle and repeat
 * modes are kept in shared preferences and copied into both this screen's playlist and the
 * service's.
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
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist; it is its own click listener for the control buttons and
 * receives the adapter's cache, playlist, row click and row context menu callbacks, so all list
 * interaction is handled by the methods below.
 */
public class Audio28581 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeAdapter.AdapterCacheListener,
        EpisodeAdapter.AdapterPlaylistListener,
        EpisodeListCallbacks.ContextMenuListener,
        EpisodeListCallbacks.EpisodeClickListener
{
    /**
     * Value returned by getActivityTypeForAnalytics; the Analytics.logEvent calls in this class
     * pass the same word directly rather than reading this constant.
     */
    private static final String	sActivityTypeForAnalytics = "Audio";

    // Syncs the cache item states with the playlist and the player
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean>
    {
        /**
         * All state is read through this field rather than through the enclosing instance, so it
         * must be assigned before execute; doInBackground and onPostExecute dereference it with no
         * null check.
         */
        Audio28581 activity;

        /**
         * Walks every playlist item and reconciles its cache record with the file system and, when
         * the audio service is bound, with the player; returns true if any record was changed so
         * onPostExecute redraws the list. With no playlist or no cache service nothing is touched
         * and false is returned.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage availability and download permission are read once per run, so a change
                // in either during the walk is only seen on the next sync.
                boolean cacheUsable = NetworkPolicy.isStorageAvailable();
                boolean online = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The player may hold another playlist; then currentItem is the empty item, so
                    // no row below is treated as the current one and every PLAYING or STREAMING
                    // record in this list is reset.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item so cancel(true) from onStop ends the
                    // walk early instead of finishing a long list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items with a download record are reconciled against the disk;
                            // items without one can still get a playing state from the block that
                            // follows.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // A flagged record loses its flag once storage is unusable or its
                                // file is gone. Example: a flagged item whose file was deleted
                                // gets setFlagged(uri, false) and marks the list as changed; a
                                // flagged item still on disk is left alone and does not count as a
                                // change.
                                if (ci.flagged) {
                                    if (!(cacheUsable && isFileCachedFor(activity, ci.fileName))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && isFileCachedFor(activity, ci.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state used below is read from the record fetched before the
                                // updates above, so QUEUED items start downloading here only when
                                // downloads are allowed, and only for remote items that are not
                                // live streams.
                                CacheItem.CacheState state = ci.state;
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    // Download these now that we’re online
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if (  (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                           && (!playingThisPlaylist || !isCurrentItem)) {
                                    // If not playing (or not playing this item),
                                    // clear playing and streaming states
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the playing playlist gets STREAMING or PLAYING
                            // while the player plays, or PAUSED while paused; any other player
                            // state leaves its record unchanged. This runs whether or not the item
                            // has a download record.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cs = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(uri, cs);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk reconciliation is done; playing
                    // states are neither set nor cleared.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.flagged) {
                                    if (cacheUsable && isFileCachedFor(activity, ci.fileName)) {
                                        // A flagged record whose file is still present is skipped
                                        // without marking a change, so an unchanged list does not
                                        // trigger a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(uri, false);
                                } else {
                                    // Records that are neither flagged nor DOWNLOADED are left
                                    // untouched in this branch.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && isFileCachedFor(activity, ci.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the walk changed something and the task was not
            // cancelled; the RecyclerView and its adapter may both be absent.
            if (!isCancelled() && changed.booleanValue() && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }
    }

    // Permission request codes
    private static final int	PERMISSION_CODE_RINGTONE		= 1;
    /**
     * The three permission codes are used both as the type argument of
     * checkStoragePermissionAndSet and as the requestCode of requestPermissions, so
     * onRequestPermissionsResult switches on the same values; REQUEST_CODE_SETTINGS identifies the
     * return from the system write-settings screen in onActivityResult.
     */
    private static final int	PERMISSION_CODE_NOTIFICATION	= 2;
    private static final int	PERMISSION_CODE_ALARM			= 3;
    private static final int	REQUEST_CODE_SETTINGS			= 50;

    // Context menu groups of the cache items
    private static final int	CACHE_ITEM_AUTOPLAY_GROUP_ID			= 11;
    /**
     * Group ids compared against MenuItem.getGroupId in onContextItemSelected; they must stay
     * distinct from the groups 1 to 4 and 6 that onCreateEpisodeContextMenu adds, or one action
     * would be taken for the other.
     */
    private static final int	CACHE_ITEM_NO_AUTOMATION_GROUP_ID		= 12;
    private static final int	CACHE_ITEM_CANCEL_DOWNLOAD_GROUP_ID		= 13;
    private static final int	CACHE_ITEM_PLAY_GROUP_ID				= 14;
    private static final int	CACHE_ITEM_NORMAL_GROUP_ID				= 15;
    private static final int	CACHE_ITEM_PAUSE_GROUP_ID				= 16;
    private static final int	CACHE_ITEM_STOP_GROUP_ID				= 17;
    private static final int	CACHE_ITEM_REWIND_GROUP_ID				= 18;
    private static final int	CACHE_ITEM_GROUP_ID						= 19;

    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, saved in the
     * instance state, and checked by onPrepareDialog before the dialog is filled.
     */
    boolean						showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View				trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved and restored so a recreated dialog
     * reopens at the same place; showTrackInfo resets it to zero for new content.
     */
    int							trackInfoScrollY;
    String						trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; set from the track info context menu action, restored from
     * the instance state, and cleared when a fetch ends or is cancelled.
     */
    AudioItem					pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask				infoTask;
    /**
     * A live stream uri equal to this value is not fetched again; onPrepareDialog then shows the
     * info dialog with an empty result instead. The value is saved and restored with the instance
     * state.
     */
    volatile String				lastBadHtml;

    // General activity state
    private static AndromoActivity.ActivityHelper	parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * playlistExpandable is true when the playlist comes through the playlist manager rather than
     * straight from resources; it decides whether onStop saves and onRestart reloads.
     * autoExpandPending, when set, makes the first track play once playlist and service are both
     * ready.
     */
    private boolean				playlistExpandable, autoExpandPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean				retainingInstance;
    protected RecyclerView		recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sync task cancelled in onStop so a background walk does not outlive the visible screen.
     */
    private CacheSyncTask		cacheTask;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * refreshMenuItem is that item once the menu exists; progressWhenReady remembers a spinner
     * requested before the menu was built.
     */
    private boolean				needRefreshAction;
    private MenuItem			refreshMenuItem;
    private boolean				progressWhenReady;

    // Services
    private boolean				bindRequested;
    /**
     * Both service references come from the binder's serviceReference when the matching connection
     * reports in; until then they stay null and the code paths that use them check for that first.
     */
    private AudioService		audioService;
    private AudioCacheService	audioCacheService;
    /**
     * audioBound is set by the connection callback and bindRequested when bindService is called,
     * so onStop unbinds even if the connection never reported back.
     */
    private boolean				audioBound;
    private boolean				cacheBound;

    // Toast
    private Toast				toast;

    // Timer stuff
    private Runnable			progressUpdater;
    /**
     * blinker toggles the visibility of the current time while playback is paused; blinkState is
     * the visibility to apply on the next tick.
     */
    private BlinkScheduler		blinker;
    private boolean				blinkState;

    // Registered receivers
    private AudioServiceReceiver	audioServiceReceiver;
    /**
     * Local broadcast receivers registered in onStart and unregistered and nulled in onStop, so
     * each is registered at most once per start.
     */
    private SetRingtoneReceiver		setRingtoneReceiver;
    private PlaylistManagerReceiver	playlistManagerReceiver;

    // UI element caches
    private Playlist			playlist;
    /**
     * View references found lazily by the setters below; onStop nulls titleView and the seek bar
     * so they are looked up again after the layout may have changed.
     */
    private TextView			currentTimeView, totalTimeView, titleView;
    private SeekBar				seekBar;
    private ImageButton			playButton, pauseButton;

    // Other member variables
    int							appNameId;
    /**
     * Permission request in progress: the type (one of the three permission codes) and the row
     * position; both are -1 when nothing is pending. They carry the request across the confirm
     * dialog, the settings screen and the permission result.
     */
    private int					pendingPermissionType, pendingTrackIndex;
    /**
     * Default play mode read from the podcast preferences on every onStart.
     */
    private PlayerType			streamType;
    /**
     * Row position to play from the launching intent's AutoPlayTrack extra, -1 for none; it is
     * used once, as soon as both playlist and audio service are available, and reset to -1.
     */
    private int					autoPlayTrack;
    /**
     * Default colors used until applyThemeColors replaces them with theme or toolbar colors.
     */
    private int					accentColor, secondaryColor;
    /**
     * Last text given to the title view; it is compared with the no_track string to decide whether
     * the title may be overwritten.
     */
    private String				statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListTask		cacheServiceHolder;
    private LocalBroadcastManager	broadcastManager;

    private ServiceConnection	audioConnection;
    private ServiceConnection	cacheConnection;

    private boolean				ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled, shareActionEnabled;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * runnables posted here may touch views and dialogs.
     */
    final private Handler		handler = new Handler();

    static private boolean		sFirstRun = true;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int					displayRotation = -1;

    /**
     * Sets every field to its initial value and builds the service connections, the progress
     * updater and the blink runnable, so these exist before onCreate or onStart use them.
     */
    public Audio28581() {
        super();
        toast = null;
        appNameId = -1;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        accentColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        playlist = null;
        audioService = null;
        audioBound = false;
        bindRequested = false;
        audioCacheService = null;
        cacheBound = false;
        autoPlayTrack = -1;
        retainingInstance = false;
        playlistExpandable = false;
        autoExpandPending = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkState = false;

        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder only carries a reference to the service; the service object is read
                // from it and kept for direct calls.
                ServiceBinder httb = (ServiceBinder)service;
                audioService = (AudioService)httb.serviceReference.get();
                audioBound = true;
                // Controls are refreshed at once so they show the service's current state before
                // the playlist handling below.
                updatePlayerUi();
                // Returning to a screen whose playlist is paused in the service restarts the
                // blinking time display.
                if (null != audioService && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (null != blinker) blinker.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service holding no playlist is given this screen's one, but playback is
                    // not started.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Prepare audio service playlist if not playing
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        // recyclerView is set in onCreate and is dereferenced here without a
                        // check.
                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Play or resume playing if automatic selection
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoExpandPending = false;
                    } else if (autoExpandPending) {
                        playTrackAt(0);
                        autoExpandPending = false;
                    }
                }
                // Indicators are refreshed after the playlist hand-over, using the modes from
                // getShuffleMode and getRepeatMode.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last reference.
                audioBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder httb = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)httb.serviceReference.get();
                cacheBound = true;
                // The cache service is switched to the shared data file first and only then merges
                // this screen's own file, so the merge goes into the shared data.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio28581_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheServiceHolder = null;
            }
        };

        needRefreshAction = false;
        refreshMenuItem = null;

        // Timer stuff
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (null != audioService) {
                    if (null != seekBar) {
                        int position = audioService.getCurrentPosition();
                        String positionStr = "0:00";
                        if (position != -1) {
                            seekBar.setProgress(position);
                            positionStr = TimeFormatter.formatMillis(position);
                        } else {
                            seekBar.setProgress(position);
                        }
                        setCurrentTimeText(positionStr);
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        // Each tick flips the current time between visible and invisible; nothing happens until
        // the time view has been looked up.
        blinker = new BlinkScheduler(new Runnable() {
            @Override
            public final void run() {
                if (null != currentTimeView) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });
    }

    static private String getEventName() {
        // Returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored before anything
        // is played or logged.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio28581");
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // Each menu item uses the row position as its item id and a group id naming the action, so
        // onContextItemSelected knows both which track and which action; nothing is added for an
        // invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs ringtones to be enabled and a phone radio; notification,
            // alarm and share entries depend only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // No-detail activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper for the material
        // style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, item present, item not a live stream,
     * and a phone radio unless the type is not a ringtone; each failure shows a long toast. When
     * all pass, SetRingtoneService is started with the item, the playlist folder and the type, and
     * it reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtoneType(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A phone ringtone needs a phone radio, while notification and alarm
                        // sounds can be set on a device without one.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the toasts above; any other type
     * throws IllegalArgumentException, so callers pass only the ringtone, notification or alarm
     * type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * The parameter is a cache file name (callers pass ci.fileName), resolved to a path by the
     * cache service and checked on disk; a null or empty name, or no cache service, yields false.
     */
    private static boolean isFileCachedFor(Audio28581 activity, String uri) {
        if (   activity.audioCacheService != null
                && uri != null
                && uri.length() > 0) {
            File file = new File(activity.audioCacheService.getFilePath(uri));
            return file.exists();
        }
        return false;
    }

    private boolean isDifferentFromLastHtml(String html) {
        // Null counts as not different, so a null uri never starts a fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds share text as the title, then artist, album and year in parentheses, then the uri
     * when the item is a shareable link. Example: title Song, artist A, no album, year 2001 gives
     * Song (A, 2001). With no title the uri is used; with neither it is empty. The result always
     * passes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                nowPlaying = item.isShareableLink()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package and the answer comes back in onActivityResult with REQUEST_CODE_SETTINGS.
     * Cancel, the negative button or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:teldedor.hausaradio"));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall-through
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The pending type and row are stored first because the rationale dialog and the permission
     * result are asynchronous and read them later. When storage permission is already granted, the
     * ringtone type is set at once and the pending fields are cleared.
     */
    private void checkStoragePermissionAndSet(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        int statusWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (statusWriteStorage != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after the user confirms;
            // otherwise the permission is requested directly with the type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType at
                                        // click time rather than from the type argument.
                                        ActivityCompat.requestPermissions(Audio28581.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall-through
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Each permission code maps to one RingtoneManager type; unknown codes do nothing.
            switch (type) {
                case PERMISSION_CODE_RINGTONE:		setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);			break;
                case PERMISSION_CODE_NOTIFICATION:	setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);		break;
                case PERMISSION_CODE_ALARM:			setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);			break;
                default:															break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause is shown only when playing is true and the
     * service holds this screen's playlist, so a playing service with another playlist still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean current = playing && isCurrentPlaylistPlaying();
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the current time view on first use and keeps it; the text is dropped while the view is
     * absent.
     */
    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total time view.
     */
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so later comparisons see the latest
        // title.
        statusText = text;
        if (null == titleView) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(text);
        }
    }

    /**
     * A single Toast is reused so quick messages replace each other instead of queueing; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only changes the tint and keeps the current image; the other cases reset the
        // shuffle image and tint it with the secondary color.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, shuffling each when needed,
     * then updates the indicator, stores the mode name under PLAYLIST_MODE and shows the optional
     * message. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from this screen's, so
            // an instance shared by both is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon
        // and ALL_TRACKS the plain icon in the accent color.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != view) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This tint replaces the one set just before, so ALL_TRACKS ends up in the
                    // accent color.
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and this screen's playlist, updates the indicator, stores the
     * mode name under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A textColor of -1 means take the accent from the toolbar theme's foreground; otherwise the
     * given color is the accent. The secondary color starts as the accent and is replaced by the
     * theme's secondary text color when the toolbar theme attribute resolves; without it both stay
     * as they were. The colors are then applied to every control found.
     */
    private void applyThemeColors(int textColor) {
        if (-1 == textColor) {
            int attrId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            accentColor = textColor;
        }

        // The secondary color falls back to the accent whenever the toolbar theme attribute is not
        // set.
        secondaryColor = accentColor;

        int attrId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrId), accentColor);
        }

        ImageView view;

        view = (ImageView)findViewById(R.id.play);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != view) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != view) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The same listener serves both buttons, so callers switch on which to tell OK from Cancel;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings permission, so the check passes.
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available, so only a reported phone type of
        // NONE disables ringtone setting.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing how old the file may be;
     * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("teldedor.hausaradio.Audio28581.PlaylistManager.action.LOAD",
                null,
                this,
                Audio28581_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Audio28581_playlist.json");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets the playlist's current index, then only plays when the adapter has an item at that
     * position and the audio service is bound: the service gets this playlist and a play intent
     * with the track index. titleView is nulled so setTrackTitle looks it up again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        boolean isValid = ((adapter != null) ? (AudioItem)adapter.getItem(position) : null) != null;
        if (isValid && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Look the title view up again
            titleView = null;
            // Binding again is needed when the connection was lost; otherwise the controls are
            // refreshed at once.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The playlist is handed to the manager through a static setter before the save intent is
     * sent, so the manager has it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.hausaradio.Audio28581.PlaylistManager.action.SAVE",
                null,
                this,
                Audio28581_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Audio28581_playlist.json");
        Audio28581_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True only when the service is bound and holds the same playlist as this screen.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up on every call. When the service holds this playlist the bar,
     * times, title and play/pause buttons reflect it and the progress updater starts while
     * playing; otherwise every control is reset to the no-track state and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet, no status has
                    // been set or it still shows no_track; otherwise the last text, such as an
                    // error message, stays.
                    if (  (null == titleView)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int current = audioService.getCurrentPosition();
                    String positionStr = "0:00";
                    if (current != -1) {
                        seekBar.setProgress(current);
                        positionStr = TimeFormatter.formatMillis(current);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionStr);
                    int total = audioService.getDuration();
                    String totalStr = "0:00";
                    if (total != -1) {
                        totalStr = TimeFormatter.formatMillis(total);
                    }
                    setTotalTimeText(totalStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; user drags seek the service only while
                // it holds this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView is dereferenced here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise blinking stops and the time
     * is left visible.
     */
    private void stopBlink() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds an empty playlist shell carrying the name, modes and class name, hands it to the
     * manager through a static setter, then sends the expand intent with the four resource array
     * ids and asks for a save afterwards. The refresh spinner stays on until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("teldedor.hausaradio.Audio28581.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio28581_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio28581/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio28581_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28581_track_files);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28581_track_titles);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28581_track_descriptions);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28581_track_types);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Audio28581_playlist.json");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist, then restores the
     * scroll position. When the playlist and the service are both ready, a pending track is
     * started.
     */
    private void refreshPlaylistView() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio28581));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (null != playlist && null != audioService) {
            // A pending track plays only if the service is stopped, or paused on another playlist.
            // Example: autoPlayTrack 2 with the service paused on this same playlist leaves
            // playback alone, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoExpandPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
            } else return;
            autoExpandPending = false;
        }
    }

    /**
     * Modes are kept in a named preference file, separate from the activity's own preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("teldedor.hausaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String pref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a mode name; when
            // nothing is stored the default is OFF.
            mode = Playlist.RepeatMode.valueOf(pref);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        // The playlist, the service and finally OFF are consulted only when no preferences object
        // was returned.
        if (mode == null) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String pref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same as the repeat mode: an unknown stored name throws, and the default is
            // SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(pref);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // restore listview position from our view-specific preferences
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int top = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    private void saveListPosition() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            // -1 means no row was fully visible, so 0 is saved instead; the playback state name
            // and current index are stored beside it when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the track that is currently playing
    private void restoreServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service playlist does not match this screen's and is not the same
                // playlist as target either, the service is left untouched and the method returns.
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise the playing item is looked up in target by identity and
                    // then by uri. Example: the playing item sits at index 4 of the reloaded
                    // target, so target's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = target.indexOf(currentItem);
                            if (index == -1) {
                                index = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // target takes over the service's playback state before it replaces the service's
                // playlist.
                target.playbackState = audioService.getPlaybackState();
            }
            // With no service playlist, target is handed over without any index or state
            // adjustment.
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the fetch state and posts the dialog work to the handler, so the views and dialogs
     * are touched on the handler's thread. With a non-empty result the title gains the stream's
     * song title after a blank line and a stats block is built; otherwise only the item title is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        infoTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty result is recognised by reference to FetchResult.empty().
                    if (result != null && result != FetchResult.empty()) {
                        String daub = System.getProperty("line.separator");
                        // Example: item title Radio and song title Hit give Radio, two line
                        // separators, then Hit; an empty song title leaves just Radio.
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                                ? (item.title + daub + daub + result.getSongTitle())
                                : item.title;
                        trackInfoShoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + daub + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + daub + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + daub
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + daub + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so after a fetch those three
                    // sections of the dialog are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info fetch: no task and no item pending. */
    static void stopTrackInfoFetch(Audio28581 screen) {
        screen.infoTask = null;
        screen.pendingItem = null;
    }

    /** Called once the track info fields are set: the dialog opens scrolled to the top. */
    static void updateTrackInfo(Audio28581 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** Called before the track info dialog is shown; onPrepareDialog fills it. */
    static void prepareTrackInfoDialog(Audio28581 screen) {
    }

    /**
     * When the menu is not built yet the spinner request is remembered and onCreateOptionsMenu
     * applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    // Controller listener callbacks
    @Override
    public void onClick(View v) {
        // Play gives the service this playlist and starts the current index, or 0 without a
        // playlist. Pause and stop go to the service as intents. Previous and next go to the
        // service when it holds this playlist and otherwise only move this playlist's index and
        // redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
        // to OFF.
        if (v == null) return;
        RecyclerView.Adapter adapter;
        switch (v.getId()) {
            case R.id.play:
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX",
                            (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio28581");
                }
                break;
            case R.id.pause:
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    // recyclerView is dereferenced without a check in the previous and next cases.
                    adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                switch (getRepeatMode()) {
                    case OFF:		setRepeatMode(Playlist.RepeatMode.ONE_TRACK,   getString(R.string.repeating_current_song));	break;
                    case ONE_TRACK:	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));	break;
                    case ALL_TRACKS:setRepeatMode(Playlist.RepeatMode.OFF,		  getString(R.string.repeat_is_off));			break;
                    default:		break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 is passed on to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 first require write-settings permission and then storage permission before
        // a ringtone type is set; group 4 shares the row's text; group 6 shows the progress
        // dialog, whose onPrepareDialog starts the info fetch; the cache groups act on the row's
        // cached file or playback.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_CODE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CODE_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_CODE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CODE_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_CODE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CODE_ALARM, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String yourApp = (text.length() == 0)
                                    ? getString(R.string.listening_to,
                                            AppIdentity.getAppName(this, appNameId))
                                    : text;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, yourApp);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CACHE_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // Without a bound cache service the action is sent as an intent to
                        // AudioCacheService; with one it is called directly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("teldedor.hausaradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            case CACHE_ITEM_NO_AUTOMATION_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads are offered only for remote items that are not live streams;
                    // anything else is ignored.
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "teldedor.hausaradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("teldedor.hausaradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            case CACHE_ITEM_AUTOPLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntent.getService with the same code and an equal
                        // intent returns the existing one. The play intent carries the track
                        // index, the playlist id, the manager prefix, the title and a pending load
                        // intent, and is handed to the cache service to fire once the download
                        // completes.
                        final int unique = IdGenerator.next();
                        final Playlist p = playlist;
                        final String title = audioItem.title;
                        Intent intent = new Intent(
                                "teldedor.hausaradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", index);
                        intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                        if (null != p) {
                            intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio28581_PlaylistManager.getPrefix());
                        if (null != title && !title.isEmpty()) {
                            intent.putExtra("teldedor.hausaradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio28581_PlaylistManager.createLoadIntent(this,
                                "Audio28581_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pending = PendingIntent.getService(this,
                                unique, intent, 0);
                        if (null != pending) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "teldedor.hausaradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", pending);

                                startService(cacheIntent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri, false, true, pending);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio28581");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_ITEM_PLAY_GROUP_ID:
                // Fall-through
            case CACHE_ITEM_NORMAL_GROUP_ID:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio28581");
                break;
            case CACHE_ITEM_PAUSE_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; other rows are ignored.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            }
            case CACHE_ITEM_STOP_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            }
            case CACHE_ITEM_REWIND_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    // The current row is sought to zero in the player and its cached position
                    // reset; any other row only has its cached position reset. The list is redrawn
                    // only when something was reset.
                    boolean send = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        // Also update cache position
                        if (null != audioCacheService) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        send = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        send = true;
                    }
                    if (send) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CACHE_ITEM_CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed, whether or not its action did
        // anything.
        return true;
    }

    // Dialog IDs
    protected static final int	DIALOG_TRACK_INFO			= 2;

    /**
     * Track info dialog ids for the showDialog, onCreateDialog and onPrepareDialog calls.
     */
    protected static final int	DIALOG_GETTING_TRACK_INFO	= DIALOG_TRACK_INFO + 1;

    // Toolbar color
    private int TBcolor;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls stub, wires the buttons, sets up the list, restores the saved
        // state, reads the launching intent and then either starts a playlist load through the
        // manager or builds the playlist from resources at once.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio28581_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                // Hide the ViewStub, just in case
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        // One local variable is reused for the previous, next, shuffle and repeat buttons, which
        // all route to onClick.
        ImageButton stopButton = (ImageButton)findViewById(R.id.prev);
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.next);
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // Find recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view, as it is dereferenced without a check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == appNameId) {
            appNameId = AppIdentity.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        if (null != savedInstanceState) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a fetch was running, so the load below is treated as
            // fetching track info.
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoExpandPending = false;
        // When the manager is not already loading, an expandable playlist is loaded
        // asynchronously, allowing a day-old file or passing zero while track info is showing or
        // being fetched; a non-expandable one is built synchronously from the four resource arrays
        // and shown at once.
        if (!Audio28581_PlaylistManager.isLoading(this)) {
            // Try loading a saved playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio28581_track_types,
                    R.array.Audio28581_track_files);
            if (playlistExpandable) {
                // Expandable playlist (otherwise, it's always completely expanded)
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio28581/playlist_0";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio28581_track_files,
                        R.array.Audio28581_track_titles,
                        R.array.Audio28581_track_descriptions,
                        R.array.Audio28581_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, so no new request is sent; the flags are recomputed
            // only on a fresh start, and the spinner is shown if an expansion is under way.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio28581_track_types,
                        R.array.Audio28581_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio28581_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: once writing is allowed, a pending request continues to
        // the storage permission check; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar as an action with its icon, or removed when the
        // share action is off.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed, and a spinner
        // requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the stored shuffle and repeat modes is checked each time the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (null != subMenu) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the permission type; on a grant the matching ringtone type is set
        // for the pending row. The pending fields are cleared afterwards in every case, including
        // denial and other codes.
        switch (requestCode) {
            case PERMISSION_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, SAVED a load allowing a day-old file, and other statuses nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio28581_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved every time the screen pauses, so restoreListPosition finds it
        // on return.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped before the
        // superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already under way, cancels cache syncing,
        // unbinds the audio service, unregisters all three receivers, forgets cached views and
        // hides the spinner.
        super.onStop();

        // Only allow 1 save at a time
        if (playlistExpandable && !Audio28581_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop cache sync
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind and unregister audio service receiver
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind request is flagged before binding, so a second onStart before the connection
        // reports does not bind twice.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("teldedor.hausaradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register audio service receiver
        if (audioServiceReceiver == null) {
            // Playback state, now playing text, position, track change and error broadcasts all go
            // to AudioServiceReceiver.
            IntentFilter inf = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
            inf.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            inf.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            inf.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            inf.addAction("teldedor.hausaradio.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, inf);
            }
        }
        // Register setRingtoneReceiver receiver
        if (setRingtoneReceiver == null) {
            IntentFilter inf = new IntentFilter("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET");
            inf.addAction("teldedor.hausaradio.SetRingtoneService.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, inf);
            }
        }
        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Load, not loaded, saved, expanded and error broadcasts from the manager go to
            // PlaylistManagerReceiver.
            IntentFilter inf = new IntentFilter("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            inf.addAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            inf.addAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            inf.addAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            inf.addAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, inf);
            }
        }
        // The controls are refreshed from whatever service state is known now; the connection
        // callback refreshes them again once bound.
        updatePlayerUi();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no toolbar color, so the controls' background keeps its layout
        // color; the text color is applied either way.
        if (color != -1) {
            TBcolor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(TBcolor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll position is taken from the live dialog view when track info is showing; the
        // keys match the ones onCreate reads back.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            // Capture the scrolling position of the track info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String yourApp = "";
                // The share text prefers the service's now playing text while it is prepared,
                // appending the current item's uri when it is a shareable link; otherwise the
                // playlist's current item is used, and finally a message with the app name.
                if (null != audioService && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (null != nowPlayingText
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        yourApp = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem
                            &&  audioItem.isShareableLink()) {
                        if (yourApp.length() > 0) yourApp += " ";
                        yourApp += audioItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    yourApp = buildNowPlayingText(audioItem);
                }
                if (yourApp.length() == 0) {
                    yourApp = getString(R.string.listening_to,
                            AppIdentity.getAppName(this, appNameId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, yourApp);
                startActivity(sharingIntent);
                processed = true;
                break;
            }
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The shuffle cases leave processed false, so the item is also passed to the
            // superclass; the repeat cases act only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first so the rebuilt list reopens at the same row.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio28581");
                processed = true;
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }


    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ads on content view
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            // The track info view is inflated once per dialog creation and kept in trackInfoView;
            // OK and cancel both clear showingTrackInfo so the dialog is not restored later.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog; cancelling it cancels a running fetch and removes
                // the dialog, and does nothing while no task is set.
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (null != infoTask) {
                            // Cancel task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                // Runs on every showDialog; the fields are filled only while track info is meant
                // to show and the view exists.
                if ((!showingTrackInfo || trackInfoView == null)) break;

                String text;
                // Title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    text = (null != trackInfoTitle && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                // Artist
                View heading, line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown together when its text is
                // non-empty and hidden together otherwise.
                if ((null != trackInfoArtist && trackInfoArtist.length() > 0)) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum && trackInfoAlbum.length() > 0)) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear && trackInfoYear.length() > 0)) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }
                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription
                    && trackInfoDescription.length() > 0) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Starts the fetch for the pending item: a live stream uri that differs from
                // lastBadHtml starts BadHtmlTask, an equal one shows the dialog with an empty
                // result, an asset is read through its file descriptor and any other item by uri.
                final AudioItem item = pendingItem;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            BadHtmlTask badHtmlTask = new BadHtmlTask(new BadHtmlFetchCallback(this, item));
                            infoTask = badHtmlTask;
                            badHtmlTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, FetchResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            // Execute asset task on asset FD
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // The playlist is still null when a restored pendingItem arrives
                                // before the playlist has loaded. Example: folder "tracks" and uri
                                // "a.mp3" open the asset "tracks/a.mp3"; an empty or null folder
                                // opens the uri as is.
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder tracks and uri a.mp3 open tracks/a.mp3; an empty
                                // or null folder opens the uri as is.
                                String filename = (folder != null && !"".equals(folder))
                                        ? (folder + "/" + uri)
                                        : uri;
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Cancel task
                                infoTask = null;
                                pendingItem = null;
                                Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Execute Audio task on URI
                            AudioInfoTask audioTask = new AudioInfoTask(listener);
                            infoTask = audioTask;
                            audioTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch, so the progress dialog is removed on the next loop pass
                    // rather than from inside onPrepareDialog, with a toast that no info came.
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected String	getActivityTitleForAnalytics() {
        // The activity title string is used as the analytics title.
        return getString(R.string.Audio28581_activity_title);
    }

    @Override
    protected String	getActivityTypeForAnalytics() {
        return sActivityTypeForAnalytics;
    }

    // Service receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("teldedor.hausaradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded or expanded playlist replaces this screen's one, keeps the stored modes, is
            // reconciled with the service and shown; a loaded one is saved again. A failed load
            // starts an expansion, and only an ERROR_EXPANDING status hides the spinner.
            // PLAYLIST_SAVED is ignored.
            String action = intent.getAction();
            if ("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Reload current playlist here
                // copy track preferences if loaded
                boolean needSetPlaylist = (null != audioService)
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio28581_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (null != audioService && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (null != blinker) blinker.start();
                    }
                }
            } else if ("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Generate playlist instead
                startPlaylistExpand();
            } else if ("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reload current playlist here
                // copy track preferences if loaded
                boolean needSetPlaylist = (null != audioService)
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio28581_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle the error on the basis of the current status
                String statusValue = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * No action is taken on any broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // screen's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) return;

            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a state name. Preparing
                // shows the new title and the pause button, Stopped resets time and title, Playing
                // refreshes all controls, Paused shows play and starts blinking; every state then
                // redraws the list.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(currentState);
                switch (playbackState) {

                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker) blinker.start();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("teldedor.hausaradio.extra.NOW_PLAYING_TEXT");
                String displayText;
                // Empty text shows no_track; while the player is stopped and a title is showing
                // the title is blanked; otherwise the new text is shown.
                if (   title == null
                    || title.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (    audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                } else {
                    displayText = title;
                }
                setTrackTitle(displayText);
            } else if (!"teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action)
                    && "teldedor.hausaradio.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title text.
                String message = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                if (null != message) setTrackTitle(message);
            }
        }
    }
}
