/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each job
 * records progress through setStatus, which also persists the status in shared preferences so the
 * static isSaving, isLoading and isExpanding checks can read it from any component. Each outcome
 * is reported by local broadcast. The loaded or expanded playlist is kept in a static field read
 * through getCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread and
 * reaches the worker through volatile fields and the PlaylistFile and expander states.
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

public class Audio28581_PlaylistManager extends IntentService
{

    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance; it is set when a loaded or expanded broadcast
     * goes out, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // An in-flight save is left to finish; a pending or running load is marked cancelled, as
        // is a pending or running expansion.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null)
        {
            if (playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("teldedor.hausaradio.Audio28581.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
            // Defaults to one day, 86,400,000 ms; createLoadIntent passes 0, which turns the age
            // check off.
            long maxAgeMillis = intent.getLongExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            Playlist playlist = null;
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            playlist = loadPlaylist(fileName, maxAgeMillis);
            // A loaded playlist has already gone to AudioService.onPlaylistLoaded here; cancellation
            // only skips the broadcast and currentPlaylist.
            if (cancelled ||
                playlistFile != null &&
                    playlistFile.isCancelled() ||
                expander != null &&
                    expander.isCancelled())
            {
                // The cancelled flag is set only by onStartCommand and is not reset in this
                // method.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Null means stale, missing or failed; the NOT_LOADED broadcast carries the status
            // loadPlaylist left, for example STALE or NOT_FOUND.
            if (playlist != null)
                broadcastPlaylistLoaded(fileName, playlist);
            else
                broadcastPlaylistNotLoaded(fileName);
            return;
        }
        if ("teldedor.hausaradio.Audio28581.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            // Expansion starts from the static current playlist, so a LOAD or earlier EXPAND must
            // have set it; without one the job reports ERROR_EXPANDING.
            Playlist basePlaylist = getCurrentPlaylist();
            if (basePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = basePlaylist.id;
            int filesId  = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID", 0),
                titlesId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID", 0),
                descriptionsId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                trackTypesId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
            // A null file name passes this test, so with the flag set savePlaylist then reports
            // ERROR_SAVING; an empty name turns saving off.
            boolean saveAfterExpanding = !"".equals(fileName)
                               && intent.getBooleanExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }
            else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (expander != null)
                    {
                        String[] files        = resources.getStringArray(filesId),
                                 titles       = resources.getStringArray(titlesId),
                                 descriptions = resources.getStringArray(descriptionsId),
                                 trackTypes   = resources.getStringArray(trackTypesId);
                        expander.description = basePlaylist.description;
                        expander.author = basePlaylist.author;
                        expander.category = basePlaylist.category;
                        expander.imageUrl = basePlaylist.imageUrl;
                        newPlaylist = expander.expand(files,
                                                         titles,
                                                         descriptions,
                                                         trackTypes).build();
                    }
                }
            }
            // An expansion cancelled from the main thread while it ran discards its result.
            if (expander != null &&
                expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the base playlist, while broadcastPlaylistExpanded makes the
                // new one current before receivers hear of it.
                AudioService.onPlaylistExpanded(basePlaylist);
                if (newPlaylist != null)
                    broadcastPlaylistExpanded(newPlaylist);
                // Saving runs after the broadcast and moves status to SAVING, then SAVED or
                // ERROR_SAVING, so the last stored status is the save result, not EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, fileName);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return; 
        }

        if ("teldedor.hausaradio.Audio28581.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current when this intent is handled; a null playlist or file name
            // ends in ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String fileName = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
            return;
        }
        if ("teldedor.hausaradio.Audio28581.PlaylistManager.action.CANCEL".equals(action))
        {
            // Nothing to do: onStartCommand already acted on CANCEL on the main thread before this
            // intent was queued.
            return;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread even while the worker is busy, so it can interrupt a
        // running job; the intent still goes to super, which queues it behind pending work.
        if (intent != null && "teldedor.hausaradio.Audio28581.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            PlaylistStatus failStatus = PlaylistStatus.ERROR_LOADING;
            try
            {
                // The clock is read before loading, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Status stays LOADING on these returns; onHandleIntent turns a cancel into
                // CANCELLED_LOADING.
                if (playlistFile.isCancelled() ||
                    playlistFile.isFailed())
                    return result;
                long age = now - playlistFile.timestamp;
                // A timestamp in the future counts as stale too. Example: a limit of 86,400,000
                // and a file saved 25 hours ago give age 90,000,000, so STALE and null.
                if (maxAgeMillis > 0 &&
                    (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the broadcast, even if the job is
                // cancelled afterwards.
                AudioService.onPlaylistLoaded(result);
                return result;
            }
            catch (FileNotFoundException fnfe)
            {
                // Don't spew about this.
                failStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;                
            }
            setStatus(failStatus);
            return result;
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null ||
            filename == null ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // playlistFile now refers to the save, which is why onDestroy leaves it alone while status
        // is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null)
            return;
        try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is mirrored to preferences so the static readers, which have no service
     * instance, see it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers set the status before calling.
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist get this playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        Intent intent = new Intent();
        intent.setAction("teldedor.hausaradio.Audio28581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Reads what saveStatus stored under STATUS in the same preferences file; with nothing
        // stored the result is UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences("teldedor.hausaradio.Audio28581.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
                return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("teldedor.hausaradio.Audio28581.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes before returning, so a read right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getPrefix()
    {
        // Prefix of the action and broadcast names; the extras use a different prefix without
        // Audio28581.
        return "teldedor.hausaradio.Audio28581.PlaylistManager.";
    }

    public Audio28581_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio28581_PlaylistManager");
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as saving as well as loading, since an expansion may end in a save.
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("teldedor.hausaradio.Audio28581.PlaylistManager.action.LOAD", null, context, Audio28581_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", fileName);
        // A zero max age disables the staleness check in loadPlaylist, so any readable file loads.
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
