/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from string-array resources named in the intent, and SAVE
 * writes the current playlist to a file. Results go out as local broadcasts carrying the file
 * path, playlist id or status name. The playlist being worked on is kept in a static field shared
 * by every instance and by static callers. Each status change is also written to private
 * SharedPreferences so other components can poll it through the static status helpers. CANCEL is
 * intercepted in onStartCommand so it can flag and cancel the running loader or expander instead
 * of waiting in the queue behind it.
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

public class Podcast9913_PlaylistManager extends IntentService
{
  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile; the same loader field is reused when saving.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and checked by LOAD and EXPAND; it is never cleared, and CANCEL
   * also asks the service to stop.
   */
  private volatile boolean cancelled;

  /**
   * Static so the playlist outlives this service instance: LOAD and EXPAND replace it, EXPAND and
   * SAVE read it, and other classes reach it through the static accessors.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  public Podcast9913_PlaylistManager()
  {
    super("Podcast9913_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
   * onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filePath)
  {
    Intent intent = new Intent("teldedor.hausaradio.Podcast9913.PlaylistManager.action.LOAD", null, context, Podcast9913_PlaylistManager.class);
    intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filePath);
    intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads the status last stored by saveStatus, or UNKNOWN when nothing has been stored yet; the
   * stored string must match a PlaylistStatus constant name because valueOf is used.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    String sMarker = "teldedor.hausaradio.Podcast9913.PlaylistManager";
    final SharedPreferences preferences=context.getSharedPreferences(sMarker, MODE_PRIVATE);
    if (preferences != null) if (preferences.contains("STATUS"))
    {
      s = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return s;
  }

  public static String getActionPrefix()
  {
    return "teldedor.hausaradio.Podcast9913.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader still pending or running is flagged cancelled, except while saving, so a save in
    // progress is not marked cancelled; the expander is cancelled either way.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isPending() || loader.isRunning())
        {
          loader.state=Playlist.PlaylistFile.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("teldedor.hausaradio.Podcast9913.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first so isLoadingOrExpanding reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String filePath = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 hours, used when the intent carries no max-age extra.
        long maxAge = intent.getLongExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filePath != null && !"".equals(filePath))
        {
          Playlist playlist = loadPlaylist(filePath, maxAge);
          // A cancel raised during loading suppresses both result broadcasts and turns the outcome
          // into a CANCELLED_LOADING error.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
          {
            if (playlist == null)
            {
              Intent i = new Intent();
              i.setAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Status here is whatever loadPlaylist left, for example STALE when the file was
              // older than maxAge, or NOT_FOUND.
              i.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", status.name());
              i.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filePath);
              broadcastManager.sendBroadcast(i);
            }
            else if (playlist != null)
            {
              Intent i = new Intent();
              i.setAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is set before broadcasting so receivers that call
              // getCurrentPlaylist see the new one.
              setCurrentPlaylist(playlist);
              i.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filePath);
              i.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filePath, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filePath, null);
        }
      }
      else if ("teldedor.hausaradio.Podcast9913.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none it ends in
        // ERROR_EXPANDING with no id.
        final Playlist inPlaylist = Podcast9913_PlaylistManager.getCurrentPlaylist();
        String id = null;
        if (inPlaylist != null)
        {
          id = inPlaylist.id;

          // Each extra names a string-array resource; the files, titles, descriptions and types
          // arrays are handed to the expander side by side.
          final int filesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResId = intent.getIntExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filePath = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
          // Saving is requested only when the path is not empty; a missing path still reads the
          // flag, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filePath))? intent.getBooleanExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

          Resources resources = null;
          Playlist outPlaylist = null;

          // Checked before any resource work so a CANCEL that arrived earlier skips the expansion.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inPlaylist.id);
            return;
          }
          else if (inPlaylist != null)
          {
            resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(typesResId);
                // Metadata that the expander's constructor does not take is copied across before
                // expand so the built playlist keeps it.
                expander.description = inPlaylist.description;
                expander.category = inPlaylist.category;
                expander.author = inPlaylist.author;
                expander.copyright = inPlaylist.copyright;
                outPlaylist = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }

          // Catches a cancel that arrived while expand ran, reporting it instead of publishing the
          // result.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          }

          if (outPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(inPlaylist);

            if (outPlaylist != null)
            {
              Intent i = new Intent();
              i.setAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // As after loading, the expanded playlist replaces the shared one before the
              // broadcast goes out.
              setCurrentPlaylist(outPlaylist);
              i.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }

            // Saving runs after the broadcast, so the final stored status becomes SAVED or
            // ERROR_SAVING rather than EXPANDED.
            if (saveAfterExpanding)
            {
              savePlaylist(outPlaylist, filePath);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("teldedor.hausaradio.Podcast9913.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is currently shared; if none has been loaded, savePlaylist
        // reports ERROR_SAVING.
        final Playlist inPlaylist = Podcast9913_PlaylistManager.getCurrentPlaylist();
        final String filePath = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME");
        savePlaylist(inPlaylist, filePath);
      }
      else if ("teldedor.hausaradio.Podcast9913.PlaylistManager.action.CANCEL".equals(action))
      {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when the file loaded, was neither cancelled nor failed, and passes
   * the age check; every other path returns null and leaves its reason in status.
   */
  private Playlist loadPlaylist(final String filePath, final long maxAgeMillis)
  {
    Playlist playlist = null;
    try
    {
      loader = new Playlist.PlaylistFile();
      if (loader != null)
      {
        // The time is taken before loading, so the file's age is measured from the start of the
        // request.
        long now = System.currentTimeMillis();
        loader.load(this, filePath);
        if (!loader.isCancelled() && !loader.isFailed())
        {
          long age = now - loader.timestamp;
          // A non-positive max age disables the check; otherwise the age must lie in 0..maxAge.
          // With maxAge 86400000, a file stamped two hours earlier (age 7200000) is FRESH, one
          // from 25 hours earlier is STALE, and a timestamp later than now gives a negative age
          // and is STALE too.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
          {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it is caught first to report
      // NOT_FOUND separately from other read errors.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      setStatus(PlaylistStatus.ERROR_LOADING);
      e.printStackTrace();
    }

    return playlist;
  }

  /**
   * Validates its inputs first; on success it sets SAVED and broadcasts PLAYLIST_SAVED, and on any
   * failure it sets ERROR_SAVING and broadcasts ERROR with the path.
   */
  private void savePlaylist(final Playlist inPlaylist, final String filePath)
  {
    if (inPlaylist == null || filePath == null || "".equals(filePath))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filePath, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The loader field now holds the save, which is why onDestroy leaves it alone while status is
    // SAVING.
    loader = new Playlist.PlaylistFile(inPlaylist);
    if (loader != null)
    {
      try
      {
        loader.save(this, filePath);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filePath);
      }
      catch (IOException e)
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
        e.printStackTrace();
      }
    }
  }

  /**
   * Status comes from the field, so callers set the error status before calling; the path and id
   * extras are added only when non-null.
   */
  private void broadcastError(String filePath, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS", status.name());
    if (filePath != null)
    {
      i.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filePath);
    }
    if (playlistId != null)
    {
      i.putExtra("teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(String filePath)
  {
    Intent i = new Intent();
    i.setAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", filePath);
    broadcastManager.sendBroadcast(i);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("teldedor.hausaradio.Podcast9913.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state=Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * These helpers read the persisted status, so they work from any component without a reference
   * to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = Podcast9913_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = Podcast9913_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = Podcast9913_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Keeps the field for broadcasts and persists the same value for the static helpers.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    String sMarker = "teldedor.hausaradio.Podcast9913.PlaylistManager";
    SharedPreferences preferences = getSharedPreferences(sMarker, MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously; setStatus is called only from onHandleIntent and the
        // methods it calls, so this blocks the worker thread, not the main thread.
        editor.commit();
      }
    }
  }
}
