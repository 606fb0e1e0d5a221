/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Progress is kept
 * both in the volatile status field and, through setStatus, in a private SharedPreferences file,
 * so the static isBusy and isExpanding checks can read it from any component. A loaded or expanded
 * playlist becomes the process-wide currentPlaylist, which EXPAND takes as input and SAVE writes
 * out, so both need an earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on
 * the main thread.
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

public class Podcast5377_PlaylistManager extends IntentService
{
  /**
   * Written by the worker in loadPlaylist and savePlaylist, and read from the main thread by
   * onDestroy and onStartCommand, which cancel it by setting its state; hence volatile.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL request and never cleared in this class, so it stays true for the rest of
   * this service instance and makes later LOAD and EXPAND requests end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a stopped service and is shared with every caller of getCurrentPlaylist
   * and setCurrentPlaylist in the process.
   */
  private static Playlist currentPlaylist = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
   * gets the 86400000 ms (one day) default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("teldedor.hausaradio.Podcast5377.PlaylistManager.action.LOAD", null, context, Podcast5377_PlaylistManager.class);
    intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the file loads uncancelled, unfailed and within maxAgeMillis;
   * otherwise it returns null. A cancelled or failed load returns null without touching the
   * status, which stays LOADING. Example: with maxAgeMillis 86400000 and a file timestamp 90000000
   * ms before now, age is 90000000, so the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failStatus;
      try
      {
        // now is read before the load, so the time spent reading the file does not count toward
        // the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects files that are older or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // its own NOT_FOUND status.
        failStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both catch paths end here: failures set a status but send no broadcast themselves, leaving
      // the report to onHandleIntent.
      setStatus(failStatus);
    }
    return playlist;
  }

  /**
   * Reads the status that putStatus wrote under the STATUS key as an enum name, which valueOf
   * turns back into a constant. Falls back to UNKNOWN when the key is absent.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("teldedor.hausaradio.Podcast5377.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Matches the start of the action and broadcast names and, without the trailing dot, the
   * preferences file name. The extra keys use a different prefix.
   */
  public static String getPrefix()
  {
    return "teldedor.hausaradio.Podcast5377.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
   * status goes SAVING then SAVED and PLAYLIST_SAVED is sent; an IOException falls through to the
   * same ERROR_SAVING broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here so the field and the stored copy agree. It must run
   * before broadcastError, which copies the field into the STATUS extra.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("teldedor.hausaradio.Podcast5377.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Either identifier may be null and is then left out of the intent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }

  static boolean isBusyLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
  }

  /**
   * EXPANDING counts as busy for both loading and saving; an EXPAND request can end in
   * savePlaylist.
   */
  static boolean isBusySaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
  }

  public Podcast5377_PlaylistManager()
  {
    super("Podcast5377_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread, possibly while the worker is still inside onHandleIntent. The loader
   * is not cancelled while the status is SAVING, so a save in progress is left to finish. The
   * expander is cancelled whenever it is running or pending.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time in arrival order, so requests never
   * overlap. Each branch sets its busy status first, so the static checks see the request as
   * started.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("teldedor.hausaradio.Podcast5377.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
        // Without this extra, the load rejects files older than one day (86400000 ms);
        // createLoadIntent sets it to 0 to disable that check.
        long maxAgeMillis = intent.getLongExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after the load, so a CANCEL that arrived meanwhile wins over any result,
        // including a successful one whose status was already set to FRESH.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The playlist is made current before the broadcast is sent, so receivers calling
        // getCurrentPlaylist see it.
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loaded = new Intent();
            loaded.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(playlist);
            loaded.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
            loaded.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loaded);
          }
          return;
        }
        // Reached for a stale, missing, unreadable or loader-failed file. The STATUS extra tells
        // these apart, and for a loader failure it is still LOADING.
        Intent notLoaded = new Intent();
        notLoaded.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory("android.intent.category.DEFAULT");
        notLoaded.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", this.status.name());
        notLoaded.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoaded);
        return;
      }
      if ("teldedor.hausaradio.Podcast5377.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND builds on the current playlist, so one must have been loaded or set first.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = basePlaylist.id;
        // Each resource id defaults to 0; callers must pass all four, since getStringArray is
        // called on each of them.
        int filesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A missing filename also passes the empty-string test; savePlaylist then reports
        // ERROR_SAVING for it.
        if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        }
        else if (basePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field so that onStartCommand and onDestroy can cancel it while expand
            // runs.
            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = basePlaylist.description;
              this.expander.imageUrl = basePlaylist.imageUrl;
              this.expander.author = basePlaylist.author;
              this.expander.website = basePlaylist.website;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A CANCEL received during expand is seen through the expander and is reported even if
        // expand already built a playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // AudioService is told with the base playlist before the expanded one replaces
        // currentPlaylist and is broadcast. A requested save then sends its own PLAYLIST_SAVED or
        // ERROR broadcast, leaving the status SAVED or ERROR_SAVING instead of EXPANDED.
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(basePlaylist);
          if (expandedPlaylist != null)
          {
            Intent expanded = new Intent();
            expanded.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanded.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(expandedPlaylist);
            expanded.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expanded);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, saveFilename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("teldedor.hausaradio.Podcast5377.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing filename is reported by savePlaylist as
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "teldedor.hausaradio.Podcast5377.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the loader and
   * expander of the request the worker is handling without waiting in the queue. The intent is
   * still passed to super and queued, and onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("teldedor.hausaradio.Podcast5377.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
