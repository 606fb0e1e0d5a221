/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step from the intent action in onHandleIntent. Each step records its progress
 * through setStatus, which keeps the status in a volatile field and in private shared preferences.
 * The static isLoading, isExpanding and isSaving checks can therefore read it from other
 * components. Results go out as local broadcasts carrying the filename, playlist id or status
 * name, and a loaded or expanded playlist becomes the static current playlist that a later save
 * writes. A cancel intent is handled in onStartCommand on the main thread, which flags the service
 * and the in-flight file or expander before the worker checks them.
 */
package teldedor.hausaradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1599733446_fa93ef5ce6_PlaylistManager extends IntentService {

    /**
     * Actions accepted by this service; CANCEL is acted on in onStartCommand rather than in
     * onHandleIntent, so it can reach a request that is still running.
     */
    private static final String ACTION_LOAD = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent by the broadcast helpers; NOT_LOADED and ERROR carry the status
     * name so receivers can tell which step ended and why.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; the FILES, TITLES, DESCRIPTIONS
     * and TRACK_TYPES extras hold string-array resource ids that are read during expansion.
     */
    private static final String EXTRA_FILENAME = "teldedor.hausaradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "teldedor.hausaradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the last status under PREFS_KEY_STATUS, written by saveStatus and
     * read by readStatus.
     */
    private static final String SHARED_PREFS_NAME = "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Max age used for LOAD when the intent has no max-age extra: 24 * 60 * 60 * 1000 = 86400000
     * ms.
     */
    private static final long DEFAULT_NUM_OF_MILLISECONDS_IN_A_DAY = 86400000L;

    /**
     * Static, so it is shared across service instances; the loaded and expanded broadcast helpers
     * and setCurrentPlaylist set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file and expander in use are kept so that onStartCommand and onDestroy can cancel them
     * from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1599733446_fa93ef5ce6_PlaylistManager() {
        super("Audioplayer_1599733446_fa93ef5ce6_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no limit, so the stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599733446_fa93ef5ce6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the file loaded without cancellation or failure and passed the
     * age check. Otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING after a cancelled or failed load.
     */
    private Playlist loadPlaylist(final String filename, final long errorIfOlderThanMillisecs) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {

            try {
                // Taken before loading, so the time the load itself takes is not counted in the
                // age.
                long now = System.currentTimeMillis();

                playlistFile.load(Audioplayer_1599733446_fa93ef5ce6_PlaylistManager.this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long timestamp = playlistFile.timestamp;
                    long ageInMillisecs = now - timestamp;
                    // A limit of 0 or less disables the check, and a timestamp in the future also
                    // counts as stale. Example: with a limit of 86400000 and a file saved 90000000
                    // ms ago, the age exceeds the limit, so the status is STALE and the method
                    // returns null.
                    if (errorIfOlderThanMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > errorIfOlderThanMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(Audioplayer_1599733446_fa93ef5ce6_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        // set playlist as currently running playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }

        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
            String sname = sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sname);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "teldedor.hausaradio.Audioplayer_1599733446_fa93ef5ce6.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is written and the method reports SAVED plus a saved broadcast, or ERROR_SAVING
     * plus an error broadcast if an IOException occurs.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {

            try {
                playlistFile.save(Audioplayer_1599733446_fa93ef5ce6_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every change is persisted; commit writes synchronously on the calling thread, so the stored
     * value is current before the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Receivers learn the kind of failure from EXTRA_STATUS, so setStatus must run before this
     * call; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks return true while
     * an expansion runs.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // do not abort if currently saving
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        // The expansion is cancelled whatever the current status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status stays LOADING for the whole request, so isLoading reports true until
                // a later status replaces it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, but createLoadIntent always puts 0, which
                // disables the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_NUM_OF_MILLISECONDS_IN_A_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after the load returns because a cancel from onStartCommand can arrive
                // while it runs; CANCELLED_LOADING then replaces any status that loadPlaylist set.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist means stale, missing, unreadable or failed, and the not-loaded
                // broadcast carries the status that tells which.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String id = null;
                // Expansion needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with a null id.
                Playlist mainPlaylist = getCurrentPlaylist();

                if (mainPlaylist != null) {
                    id = mainPlaylist.id;
                    // All four ids must name string arrays; a missing extra yields 0, which is not
                    // a valid resource id.
                    final int filesResorceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResorceId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResorceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResorceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the filename is not empty; a null filename
                    // still passes this test, and savePlaylist then rejects it.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mainPlaylist.id);
                        return;
                    } else if (mainPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(mainPlaylist.id, mainPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResorceId);
                                String[] titles = resources.getStringArray(titlesResorceId);
                                String[] descriptions = resources.getStringArray(descriptionsResorceId);
                                String[] trackTypes = resources.getStringArray(trackTypeResorceId);

                                expander.description = mainPlaylist.description;
                                expander.category = mainPlaylist.category;
                                expander.author = mainPlaylist.author;
                                expander.imageUrl = mainPlaylist.imageUrl;

                                playlist = expander.expand(files, titles, descriptions,
                                                     trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during expansion takes precedence over its result, in the
                    // same way as on the load path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    // AudioService receives the main playlist, while the broadcast helper makes
                    // the expanded one current; a requested save runs only after receivers have
                    // been told of the expansion.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // set playlist as currently running playlist
                        AudioService.onPlaylistExpanded(mainPlaylist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // processed in onStartCommand()
            }
        }
    }

    /**
     * Replaces the static current playlist before sending, so a receiver reacting to the broadcast
     * reads the expanded playlist.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist
                                           ) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null) {
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcaster.sendBroadcast(intent);
    }


    /**
     * The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist before broadcasting, so later EXPAND and SAVE requests act on the
     * playlist just loaded.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist
                                         ) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null) {
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL flags the running load or
     * expansion at once instead of waiting behind it; stopSelf then ends the service, which leads
     * to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // set cancelled-flag
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();

            }
        }

        // CANCEL intents are still passed on and queued, and onHandleIntent does nothing with
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

}
