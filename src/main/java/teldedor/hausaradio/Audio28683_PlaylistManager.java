/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one queued intent
 * at a time, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static isLoading, isExpanding
 * and isSaving checks can read progress without a service instance. Outcomes reach listeners as
 * local broadcasts carrying the filename, playlist id or status name. The loaded or expanded
 * Playlist is kept in a static field read through getPlaylist. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the running PlaylistFile or PlaylistExpander so
 * that the worker's later cancellation checks report it.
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

public class Audio28683_PlaylistManager extends IntentService
{

    /**
     * Shared by all instances and static callers; replaced only after a successful load or expand,
     * and it is the input that EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate; every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set by a CANCEL intent in onStartCommand and read by the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The current expander and file store are written by the worker and read by onStartCommand and
     * onDestroy to cancel them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistStore;

    /**
     * The last status given to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;

    /**
     * The name passed to super names the worker thread; the status stays UNKNOWN until the first
     * intent sets one.
     */
    public Audio28683_PlaylistManager()
    {
        super("Audio28683_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 turns off the age check in
     * loadPlaylist, so any readable file is accepted.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent("teldedor.hausaradio.Audio28683.PlaylistManager.action.LOAD", null, context, Audio28683_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads filename through a new PlaylistFile and returns a Playlist only when the load neither
     * failed nor was cancelled and the age check passes; on success it sets FRESH and notifies
     * AudioService. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the status unchanged for a load that failed or was cancelled without an exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistStore = new Playlist.PlaylistFile();
        Playlist.PlaylistFile store = playlistStore;
        Playlist playlist = null;
        if(store != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.isFailed())
                {
                    // For example, with maxAgeMillis 1000, a timestamp 1500 ms before the time
                    // taken above gives age 1500 and STALE, while a timestamp ahead of it gives a
                    // negative age and STALE as well.
                    long age = currentTimeMillis - playlistStore.timestamp;
                    // a positive maximum age rejects files that are older or dated in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last step of any instance even
     * after the service has stopped, and gives UNKNOWN when nothing is stored. A stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("teldedor.hausaradio.Audio28683.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by every action and broadcast name used here; the extra keys do not start with
     * it.
     */
    public static String getActionPrefix()
    {
        return "teldedor.hausaradio.Audio28683.PlaylistManager.";
    }

    /**
     * Lets callers supply the Playlist that a later EXPAND or SAVE intent works on.
     */
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistFile. A null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an ERROR broadcast. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED, while an IOException sets ERROR_SAVING and broadcasts ERROR with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlist);
        if(playlistStore == null)
        {
            return;
        }
        try
        {
            playlistStore.save(this, filename);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
    }

    /**
     * Every status change goes to both the field and SharedPreferences, keeping this instance's
     * view and the static getStatus view in step.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the enum name so that getStatus can restore it with valueOf; commit writes
     * synchronously, so the new status is readable before the worker moves on.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("teldedor.hausaradio.Audio28683.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status name, so callers run setStatus first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status;
        status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status;
        status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished work when the service stops. A running or pending file store is marked
     * CANCELLED unless the status is SAVING, which leaves a store used for saving alone, and a
     * running or pending expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            {
                playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread for one intent at a time and dispatches on the
     * action. Each branch sets a starting status, then a final status plus a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("teldedor.hausaradio.Audio28683.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
                // A default max age applies when the extra is absent; intents built by loadIntent
                // always carry 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                // A missing or empty filename ends with ERROR_LOADING and an ERROR broadcast, and
                // no load is tried.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a load stopped by CANCEL
                // reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if(cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status loadPlaylist left, so receivers can tell STALE
                // from NOT_FOUND or ERROR_LOADING.
                if(playlist == null)
                {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    notLoaded.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoaded);
                    return;
                }
                if(playlist != null)
                {
                    Intent loaded = new Intent();
                    loaded.setAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced only here on success, so a failed load keeps
                    // the previous one.
                    currentPlaylist = playlist;
                    loaded.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loaded);
                    return;
                }
            } else
            if("teldedor.hausaradio.Audio28683.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                Playlist expandedPlaylist;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfter;
                // EXPAND works on the static playlist set by an earlier LOAD or setPlaylist; with
                // none, it ends in ERROR_EXPANDING with an ERROR broadcast that has no filename or
                // id.
                playlist = currentPlaylist;
                expandedPlaylist = null;
                if(playlist != null)
                {
                    // The four extras are string-array resource ids whose arrays are passed to
                    // expand; an absent extra gives 0.
                    filesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag and a filename that is not empty; a null
                    // filename still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    saveAfter = !"".equals(filename) && intent.getBooleanExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander goes into the field before expand runs, so a CANCEL
                            // handled meanwhile in onStartCommand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(playlistExpander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist before expand, and
                                // build produces the new Playlist.
                                playlistExpander.title = playlist.title;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.version = playlist.version;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancel during expand wins over any result, and the static playlist is left as
                // it was.
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                // On success the expanded playlist replaces the static one and PLAYLIST_EXPANDED
                // carries its id; with saveAfter it is then written to filename, and savePlaylist
                // sets the final status.
                if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(expandedPlaylist != null)
                    {
                        Intent expanded = new Intent();
                        expanded.setAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expanded.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(expanded);
                    }
                    if(saveAfter)
                    {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
            } else
            if("teldedor.hausaradio.Audio28683.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes the static playlist to the FILENAME extra; savePlaylist sets the
                // final status and sends the broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME"));
                return;
            } else
            {
                "teldedor.hausaradio.Audio28683.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * CANCEL is handled here because onHandleIntent would see it only after the current intent
     * finishes. It flags the instance, marks the store and expander cancelled and stops the
     * service; the intent is still passed to super, which queues it, and the worker does nothing
     * further for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "teldedor.hausaradio.Audio28683.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistStore != null)
            {
                playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
