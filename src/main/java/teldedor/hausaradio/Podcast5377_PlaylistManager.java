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
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach work already running. Each
 * status change is also stored in shared preferences, where readStatus lets other components see
 * it.
 */
public class Podcast5377_PlaylistManager extends IntentService
{
  /**
   * Volatile because onStartCommand and onDestroy set these on the main thread while the worker
   * thread reads them.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("teldedor.hausaradio.Podcast5377.PlaylistManager.action.LOAD", null, paramContext, Podcast5377_PlaylistManager.class);
    localIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 turns off the staleness check; without this extra, onHandleIntent uses
    // one day (86400000 ms).
    localIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. For the last
   * two the status stays LOADING for the caller to report.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist.PlaylistFile localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Age of the file at load time, e.g. now 5000 and timestamp 2000 give 3000 ms; with a
          // maximum of 2500 that is STALE.
          long lLoadTimeMillis = l - this.loader.timestamp;
          // a positive maximum age rejects files that are older or dated in the future
          if ((paramLong > 0L) && ((lLoadTimeMillis < 0L) || (lLoadTimeMillis > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Defaults to UNKNOWN when nothing is stored. A stored string that names no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("teldedor.hausaradio.Podcast5377.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getPrefix()
  {
    return "teldedor.hausaradio.Podcast5377.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING, as does an
   * IOException during the save.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Keeps the in-memory status used in broadcasts and the stored copy read by readStatus in step.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("teldedor.hausaradio.Podcast5377.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return PlaylistStatus.EXPANDING == readStatus(paramContextWrapper);
  }

  static boolean isBusyLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (PlaylistStatus.LOADING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }

  /**
   * EXPANDING counts as busy saving too, since an expand request may end with a save.
   */
  static boolean isBusySaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (PlaylistStatus.SAVING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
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

  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while status is SAVING, so destroying the service does not mark
    // a save in progress as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("teldedor.hausaradio.Podcast5377.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str6 = paramIntent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
        long l2 = paramIntent.getLongExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str6 == null) || ("".equals(str6)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str6, null);
          return;
        }
        Playlist localPlaylist1 = loadPlaylist(str6, l2);
        // Checked after loading because CANCEL can arrive on the main thread while loadPlaylist
        // runs.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str6, null);
          return;
        }
        if (localPlaylist1 != null)
        {
          if (localPlaylist1 != null)
          {
            Intent localIntent2 = new Intent();
            localIntent2.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers calling getCurrentPlaylist get this playlist.
            setCurrentPlaylist(localPlaylist1);
            localIntent2.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", str6);
            localIntent2.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            this.broadcastManager.sendBroadcast(localIntent2);
          }
          return;
        }
        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
        // the loader failed.
        Intent localIntent1 = new Intent();
        localIntent1.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        localIntent1.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", this.status.name());
        localIntent1.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", str6);
        this.broadcastManager.sendBroadcast(localIntent1);
        return;
      }
      if ("teldedor.hausaradio.Podcast5377.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str2 = localPlaylist2.id;
        // Resource ids of string arrays; an absent extra gives 0.
        int i = paramIntent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
        int n = 0;
        // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          n = 1;
        Playlist localPlaylist3 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist2.id);
          return;
        }
        else if (localPlaylist2 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.description = localPlaylist2.description;
              localExpander.imageUrl = localPlaylist2.imageUrl;
              localExpander.author = localPlaylist2.author;
              localExpander.website = localPlaylist2.website;
              localPlaylist3 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        Playlist localPlaylist4 = localPlaylist3;
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        if (localPlaylist4 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given the playlist as it was before expansion; broadcast receivers get
          // the expanded one through currentPlaylist.
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist4 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers calling getCurrentPlaylist get the expanded
            // playlist.
            setCurrentPlaylist(localPlaylist4);
            localIntent3.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
            this.broadcastManager.sendBroadcast(localIntent3);
          }
          if (n != 0)
          {
            savePlaylist(localPlaylist4, str3);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
        }
        return;
      }
      if ("teldedor.hausaradio.Podcast5377.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "teldedor.hausaradio.Podcast5377.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("teldedor.hausaradio.Podcast5377.PlaylistManager.action.CANCEL".equals(str))
      {
        // Never cleared, so later LOAD and EXPAND requests handled by this instance end as
        // cancelled.
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by super; onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
