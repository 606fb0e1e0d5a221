/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast that carries the filename, playlist id or status name.
 * onStartCommand handles ACTION_CANCEL on the main thread before the request is queued. It sets
 * the cancelled flag and cancels the current PlaylistFile or PlaylistExpander so that the running
 * handler can notice. Every status change goes through setStatus, which updates the volatile field
 * and writes its name to private shared preferences, where the static getStatus helpers read it.
 * The playlist lives in a static field, so an expand or save works on whatever an earlier load or
 * expand left there.
 */
package teldedor.hausaradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599725856_fc37e8c228_PlaylistManager extends IntentService
{
    /**
     * Static so that it outlives a service instance. Load and expand replace it, expand and save
     * read it, and getLoadedPlaylist and setLoadedPlaylist expose it to the package.
     */
    private static Playlist loadedPlaylist;
    /**
     * The current load or save job. It is volatile because onStartCommand and onDestroy change its
     * state on the main thread while onHandleIntent runs it on the worker thread.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Kept after an expansion ends, so a later load in the same instance also checks whether this
     * expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never reset, so it stays true for any intents still queued in
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1599725856_fc37e8c228_PlaylistManager()
    {
        super("Audioplayer_1599725856_fc37e8c228_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every handler and broadcast helper sends
        // through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the store is left alone, so only a pending or running load is
        // marked cancelled here; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
            store.state = Playlist.PlaylistFile.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel(); // cancel the expansion

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent, which would only see it after
            // the current job finished. The intent still goes on to super and is then ignored by
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // so we can check if we need to send a broadcast when we are finished
                if (store != null)
                    store.state = Playlist.PlaylistFile.LoadState.CANCELLED; // cancel a load or a save
                if (expander != null)
                    expander.cancel(); // cancel an expansion
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            // One outgoing intent is built per request; its action and extras depend on which
            // branch runs.
            final Intent intentOut = new Intent();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day. A value of 0 or less turns the staleness
                // check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // a day

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The result is reported only if no cancel request arrived and neither the
                    // file job nor an expander left by an earlier expand is marked cancelled.
                    // Otherwise CANCELLED_LOADING is broadcast as an error.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) { // file was actually loaded
                            if (playlist != null) {
                                intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced only on success, so a failed or
                                // stale load keeps the previous playlist available for expand and
                                // save.
                                loadedPlaylist = playlist;
                                intentOut.putExtra(EXTRA_FILENAME, filename);
                                // Broadcast the playlist ID
                                intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(intentOut);
                            }
                        } else {
                            // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                            // ERROR_LOADING, or left LOADING when the file job came back failed;
                            // that status name is what receivers get.
                            intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            // Include the reason the playlist wasn't loaded in the intent, e.g. NOT_FOUND, STALE
                            intentOut.putExtra(EXTRA_STATUS, status.name());
                            intentOut.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(intentOut);
                        }
                    } else { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the file layer and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by the last load or expand. With none,
                // ERROR_EXPANDING is broadcast without a filename or id.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing and is passed
                    // straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the extra set to true and a filename that is not
                    // empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist metadata using the resource arrays
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips the expansion and returns
                    // early with CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel request or onDestroy can call
                            // cancel on it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Load the collection defaults
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                // The built result is kept only if the expander is not found
                                // cancelled just below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only continue if the expander has not been cancelled.
                    if (expander != null && expander.isCancelled()) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expansion before any receiver of the
                        // broadcast hears of it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            // Broadcast the playlist ID
                            intentOut.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intentOut);
                        }
                        // The save runs after EXPANDED has been broadcast, so listeners see the
                        // expansion first and then a SAVED or ERROR_SAVING broadcast.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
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
                // Saves whatever playlist is currently held. With none, or with no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // we've already handled this event in onStartCommand()
            }
        }
    }

    /**
     * Reads the file through a new PlaylistFile kept in the store field, so that a cancel can
     * reach it. It returns a playlist only when the read was neither cancelled, failed nor stale;
     * every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistFile();

        if (store != null) {
            try {
                // now is taken before load, so the time spent reading does not count towards the
                // file's age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                final long datetimeStamp = store.timestamp;

                if (!store.isCancelled() && !store.isFailed()) {
                    final long elapsed = now - datetimeStamp;
                    // A timestamp in the future, which gives a negative elapsed, also counts as
                    // stale. Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms
                    // ago, elapsed exceeds the limit, so STALE is set and null is returned. With
                    // maxAgeMillis 0, any age is accepted.
                    if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread, before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistFile held in store, so a cancel request can set its
     * state while the save runs. The outcome is reported by a SAVED broadcast or an ERROR_SAVING
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Process the playlist metadata for storage
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(playlist);
            if (store == null)
                return;

            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intentOut = new Intent();
        intentOut.setAction(BROADCAST_PLAYLIST_SAVED);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Sends the current status name so that receivers can tell which step failed or was cancelled.
     * The filename and id are added only when they are non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intentOut = new Intent();
        intentOut.setAction(BROADCAST_ERROR);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intentOut.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intentOut.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Every status change is also written with commit, which blocks until it is stored, so a
     * getStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus status)
    {
        // Uses the same preferences name as getStatus; the two must match for the static status
        // queries to work.
        SharedPreferences prefs = getSharedPreferences("teldedor.hausaradio.Audioplayer_1599725856_fc37e8c228.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist loadedPlaylist) { Audioplayer_1599725856_fc37e8c228_PlaylistManager.loadedPlaylist = loadedPlaylist; }

    /** If a playlist with a particular filename exists, load it into the manager */
    static Intent buildLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(Audioplayer_1599725856_fc37e8c228_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1599725856_fc37e8c228_PlaylistManager.class);
        intent.putExtra(Audioplayer_1599725856_fc37e8c228_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so an existing file is loaded however old
        // it is.
        intent.putExtra(Audioplayer_1599725856_fc37e8c228_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Return the current playlist status. */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when nothing has been stored yet. A stored string that is not a
        // PlaylistStatus name would make valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("teldedor.hausaradio.Audioplayer_1599725856_fc37e8c228.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers read the persisted status, not the volatile field, so they work from any
     * component that has a ContextWrapper, whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action and broadcast names share ACTION_PREFIX, which getActionPrefix exposes. The extras
     * use their own fixed prefix instead.
     */
    private static final String PREF_STATUS = "STATUS",
                                ACTION_PREFIX = "teldedor.hausaradio.Audioplayer_1599725856_fc37e8c228.PlaylistManager.",
                                ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
                                ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
                                ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
                                ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
                                EXTRA_PLAYLIST_ID = "teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        EXTRA_STATUS = "teldedor.hausaradio.PlaylistManager.extra.STATUS",
                        EXTRA_FILENAME = "teldedor.hausaradio.PlaylistManager.extra.FILENAME",
                        EXTRA_FILES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID",
                        EXTRA_TITLES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID",
                        EXTRA_DESCRIPTIONS_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        EXTRA_TRACK_TYPES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        EXTRA_SAVE_AFTER_EXPANDING = "teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
                        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
                        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
                        BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() { return ACTION_PREFIX; }
}
