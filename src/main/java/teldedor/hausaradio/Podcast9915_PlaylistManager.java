/*
 * Runs playlist work on one background worker thread: it loads a saved playlist file, expands the
 * current playlist from string-array resources, and saves it back to a file, each requested by an
 * Intent action. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers such as readStatus can report progress without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The loaded or expanded playlist sits in a static field shared with callers, and a
 * cancel request is acted on in onStartCommand, before it is queued, by flagging the service and
 * cancelling the active loader or expander.
 */
package teldedor.hausaradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast9915_PlaylistManager extends IntentService {
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String MANAGER_NAME = "Podcast9915_PlaylistManager";
    /**
     * Shared by the action names and, through BROADCAST_PREFIX, by the broadcast names.
     */
    private static final String ACTION_PREFIX = "teldedor.hausaradio.Podcast9915.PlaylistManager.";

    // Actions
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    static final String EXTRA_FILENAME = "teldedor.hausaradio.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; zero or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read during expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), so receivers can tell failure causes apart.
     */
    static final String EXTRA_STATUS = "teldedor.hausaradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
     * process get it.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Preferences
    private static final String PREFS_NAME = "teldedor.hausaradio.Podcast9915.PlaylistManager";
    /**
     * Holds the enum constant's name; readStatus turns it back into a PlaylistStatus with valueOf.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Used for both loading and saving. It is volatile because onStartCommand and onDestroy read
     * it on the main thread while onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value persisted by setStatus; broadcasts and onDestroy read this field rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives any one service instance for as long as the process lives.
     * The SAVE action writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Podcast9915_PlaylistManager() {
        super(MANAGER_NAME);
    }

    /**
     * Returns UNKNOWN when the key was never written. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playerStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                final String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

                playerStatus = PlaylistStatus.valueOf(statusName);
            }
        }

        return playerStatus;
    }

    /**
     * Reads the persisted status, not a live instance, so a value written before the service
     * stopped stays visible until the next setStatus.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, so none of them may run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. A pending or running load has its state set to
        // CANCELLED directly.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // An expansion is cancelled whatever the current status is.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called to deliver any actions received in this service
     * <p>
     * Given this service only performs one action at a time (on a particular
     * handler thread), this method will run 'on its own' until each action
     * concludes.
     *
     * @param intent Represents intended action with additional information
     *               about what should be saved, loaded, etc.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work starts, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING. Intents from
                // newLoadIntent carry a max age of 0, which turns off the staleness check.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING. If the loader ends cancelled or failed without an exception,
                    // the status stays LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from any source, whether the service flag, the loader or the
                    // expander, discards the result even if the file loaded, and the status
                    // becomes CANCELLED_LOADING.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null playlist covers stale, missing, unreadable and failed files. The
                        // NOT_LOADED broadcast passes the status name so receivers can tell which
                        // one occurred.
                        if (playlist != null) {
                            // Broadcast a message to anybody who cares that
                            // we've successfully loaded a playlist.

                            final Intent broadcastIntent = playlist != null
                                    ? new Intent() : null;

                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the new one.
                                Podcast9915_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast message to anybody who cares that
                            // we failed to load a playlist.

                            final Intent broadcastIntent = new Intent();
                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get current native playlist
                final Playlist nativePlaylist = currentPlaylist;

                if (nativePlaylist != null) {
                    final String playlistId = nativePlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Fetch resources to use in expanding the native playlist
                    final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // "".equals(null) is false, so a null filename still passes this test;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean isSaveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began ends the intent at once, with
                    // no expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nativePlaylist.id);
                        return;
                    } else {
                        // Get all resources we're going to use to expand the
                        // current native playlist
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create new playlist expander instance.
                            expander = new Playlist.PlaylistExpander(nativePlaylist.id, nativePlaylist.title);
                            if (expander != null) {
                                // Read all resources to expand the native playlist.
                                final String[] fileNames = resources.getStringArray(resFilesId);
                                final String[] titles = resources.getStringArray(resTitlesId);
                                final String[] descriptions = resources.getStringArray(resDescriptionsId);
                                final String[] trackTypes = resources.getStringArray(resTrackTypesId);

                                // Initialize expander with the native playlist's configuration
                                final Playlist.PlaylistExpander playlistExpander = expander;

                                // Expand the native playlist and construct the result
                                expandedPlaylist = playlistExpander
                                        .expand(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a finished result: a built playlist is dropped if the
                    // expander reports cancelled.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(nativePlaylist);

                        // Broadcast a message to anybody who cares that
                        // we've successfully expanded a playlist.

                        final Intent broadcastIntent = expandedPlaylist != null
                                ? new Intent() : null;

                        if (broadcastIntent != null) {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            Podcast9915_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (isSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null shared playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // DON'T DO ANYTHING HERE. onStartCommand() handles
                // actual cancellation.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore takes effect while
     * the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag after a load and before an expansion.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name is always attached; the filename and playlist id only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller's
                // next step.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the in-memory field and the persisted copy together; broadcasts read the field, and
     * the static helpers read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Only IOException is caught, and it
     * becomes ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel during a save sets the state on this saving
            // instance.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check, so
     * an existing file loads whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast9915_PlaylistManager.class);
        if (loadIntent != null) {
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        }

        return loadIntent;
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and passed
     * the age check; in every other case it returns null. The status is left unchanged when the
     * loader ends cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist returnPlaylist = null;
        PlaylistStatus newStatus = null;

        //Read the local file
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Captured before the load, so time spent reading the file does not add to the
                // file's age.
                final long beforeLoadTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    boolean loadIt = true;

                    // For example, a start of 1,000,000 and a timestamp of 400,000 give an age
                    // of 600,000 ms. A file dated in the future gives a negative age, and that
                    // counts as stale below.
                    final long playlistAgeMillis = beforeLoadTimeMillis - loader.timestamp;

                    // NOTE: A maxAgeMillis of zero or less skips the age check
                    if (maxAgeMillis > 0 &&
                            (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        // For example, a max age of 86,400,000 with an age of 90,000,000 is stale,
                        // while an age of 600,000 loads.
                        loadIt = false;

                        newStatus = PlaylistStatus.STALE;
                    }

                    if (loadIt) {
                        returnPlaylist = loader.toPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;

                        // The audio service is told on the worker thread, before onHandleIntent
                        // checks for cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(returnPlaylist);
                    }
                }
            } catch (FileNotFoundException notFoundException) {
                // This catch must come before the IOException one, which would otherwise take
                // FileNotFoundException as well.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return returnPlaylist;
    }
}
