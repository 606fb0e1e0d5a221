/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and records each step's PlaylistStatus in a private preferences file. Results go out as local
 * broadcasts. onHandleIntent dispatches on the action: load reads a file through
 * Playlist.PlaylistFile and checks its age, expand builds a new playlist from string-array
 * resources through Playlist.PlaylistExpander, and save writes the current playlist out. The
 * static current playlist is the shared hand-off: successful load and expand broadcasts replace
 * it, and expand and save read from it. A cancel intent is acted on in onStartCommand on the main
 * thread, which reaches the running loader or expander through volatile fields, while the static
 * helpers read the persisted status so other components can tell whether work is in progress.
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
 * Background service that loads, expands and saves playlists and reports
 * the outcome through local broadcasts.
 */
public class Audio32495_PlaylistManager extends IntentService {

   /**
    * Cached reference to the current playlist.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Last status set on this instance. broadcastError and broadcastNotLoaded copy its name into
    * their extras, so setStatus must run before them. It is volatile because onDestroy reads it on
    * the main thread while the worker thread writes it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a cancel intent on the main thread and checked by the worker thread before expanding
    * and after loading.
    */
   private volatile boolean cancelled = false;
   /**
    * Loader or saver of the latest load or save request, kept in a field so onStartCommand and
    * onDestroy on the main thread can mark it cancelled while the worker uses it.
    */
   private volatile Playlist.PlaylistFile fileHandler;
   /**
    * Expander of the latest expand request, reachable from the main thread for cancellation.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Obtained in onCreate, and every broadcast helper sends through it, so broadcasts depend on
    * onCreate having run, which the service lifecycle ensures before any intent is handled.
    */
   private LocalBroadcastManager broadcastManager;

   public Audio32495_PlaylistManager() {
      super( "Audio32495_PlaylistManager");
   }

   /**
    * Set the current playlist.
    */
   static void setCurrentPlaylist( Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Retrieve the current playlist.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static Intent createLoadIntent( Context context, String playlistFilename) {
      Intent intent = new Intent( ACTION_LOAD, null, context, Audio32495_PlaylistManager.class);
      intent.putExtra( EXTRA_FILENAME, playlistFilename);
      // A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
      // accepted.
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long) 0);
      return intent;
   }

   static PlaylistStatus readStatus( ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences( PREF_FILENAME, Context.MODE_PRIVATE);
      if( preferences != null && preferences.contains( PREF_STATUS)) {
         // The stored text is written by writeStatus as an enum name(), so valueOf maps it back;
         // with no stored key the result stays UNKNOWN.
         status = PlaylistStatus.valueOf( preferences.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance( this);
   }


   @Override
   public void onDestroy() {
      // Stop the loading thread if not currently saving
      if( ( PlaylistStatus.SAVING != status) && ( null != fileHandler) && ( fileHandler.isPending() || fileHandler.isRunning())) {
         fileHandler.state = Playlist.PlaylistFile.LoadState.CANCELLED;      // Cancel the loading
      }
      // Stop the expanding thread if any
      if( ( null != expander) && ( expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent( Intent intent) {
      if( intent != null) {
         final String action = intent.getAction();
         if( ACTION_LOAD.equals( action)) {
            // LOADING is persisted before the filename is validated, so isLoading reports true
            // from here until one of the outcomes below replaces it.
            setStatus( PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra( EXTRA_FILENAME);
            // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
            // intent carries no max-age extra.
            long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if( null == filename || "".equals( filename)) {
               setStatus( PlaylistStatus.ERROR_LOADING);
               broadcastError( filename, null);
               return;
            }
            Playlist playlist = loadPlaylist( filename, maxAge);
            // A cancel that arrives during the load wins over its result: even a successfully
            // loaded playlist is dropped, and CANCELLED_LOADING overwrites the status loadPlaylist
            // set.
            if( cancelled || ( fileHandler != null && fileHandler.isCancelled()) || ( expander != null && expander.isCancelled())) {
               setStatus( PlaylistStatus.CANCELLED_LOADING);
               broadcastError( filename, null);
               return;
            }
            if( playlist != null) {
               broadcastLoaded( filename, playlist);
            } else {
               // Reached when loadPlaylist returns null because the file is missing, unreadable,
               // stale, or failed without an exception. The broadcast carries whatever status
               // loadPlaylist left, which is still LOADING in the last case.
               broadcastNotLoaded( filename);
            }

         } else if( ACTION_EXPAND.equals( action)) {
            setStatus( PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getCurrentPlaylist();
            if( sourcePlaylist == null) {
               setStatus( PlaylistStatus.ERROR_EXPANDING);
               broadcastError( null, null);
               return;
            }
            // Captured before expansion so the error broadcasts below can name the source
            // playlist.
            String sourceId = sourcePlaylist.id;

            int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra( EXTRA_FILENAME);
            // Example: with a null filename and the save extra true, the equals test passes and
            // autoSave is true, so savePlaylist later reports ERROR_SAVING for the null name; an
            // empty filename always makes autoSave false.
            boolean autoSave = ( ! "".equals( filename)) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;

            // Check to see if canceled before expanding
            if( cancelled) {
               // Only a cancel that arrived before this point stops the work here; one arriving
               // during expand() is seen through the expander's own cancelled state below.
               setStatus( PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError( null, sourcePlaylist.id);
               return;
            } else {
               // Perform the expansion immediately
               Resources res = null;
               if( sourcePlaylist != null) {
                  res = getResources();
               }
               if( res != null) {
                  // Initialize the playlist expander
                  expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title);
                  if( expander != null) {
                     // Load the paths and titles for the audio tracks from the
                     // Android resources
                     String allFiles[] = res.getStringArray( filesResId);
                     String allTitles[] = res.getStringArray( titlesResId);
                     String allDescriptions[] = res.getStringArray( descriptionsResId);
                     String allTrackTypes[] = res.getStringArray( trackTypesResId);

                     // Expand the loaded paths and titles into an expanded
                     // playlist
                     expander.description = sourcePlaylist.description;
                     expander.category = sourcePlaylist.category;
                     // The four resource arrays go to expand() side by side, and build() produces
                     // the new playlist, which carries the source's id, title, description and
                     // category.
                     expandedPlaylist = expander.expand( allFiles, allTitles, allDescriptions, allTrackTypes).build();
                  }
               }
            }
            // Determine what to do with the expanded playlist
            // i.e., auto-save, return to sender
            if( ( this.expander != null && this.expander.isCancelled())) {
               // Checked first so that a cancel during expand() is reported as cancelled even if a
               // playlist was built.
               setStatus( PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError( null, sourceId);
            } else if( expandedPlaylist != null) {
               // On success the expanded playlist becomes current inside broadcastExpanded before
               // any auto-save. savePlaylist then moves the status from EXPANDED to SAVING and on
               // to SAVED or ERROR_SAVING.
               setStatus( PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded( sourcePlaylist);
               broadcastExpanded( expandedPlaylist);
               if( autoSave) {
                  this.savePlaylist( expandedPlaylist, filename);
               }
            } else {   // report error
               setStatus( PlaylistStatus.ERROR_EXPANDING);
               broadcastError( null, sourceId);
            }

         } else if( ACTION_SAVE.equals( action)) {
            setStatus( PlaylistStatus.SAVING);
            // Saves whatever the static current playlist is at this moment, normally the last one
            // loaded or expanded.
            savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME));

         } else if( ACTION_CANCEL.equals( action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startId) {
      if( intent != null) {
         final String action = intent.getAction();
         // Handled here rather than in onHandleIntent because this method runs at once on the main
         // thread, while queued intents wait until the worker finishes the current one; the flags
         // let that running work notice the cancel.
         if( ACTION_CANCEL.equals( action)) {
            this.cancelled = true;
            if( fileHandler != null) {
               fileHandler.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if( expander != null) {
               expander.cancel();
            }
            stopSelf();   // stop the service
         }
      }
      // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
      return super.onStartCommand( intent, flags, startId);
   }

   private void broadcastLoaded( String filename, Playlist playlist) {
      Intent broadcast = new Intent();
      broadcast.setAction( BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory( Intent.CATEGORY_DEFAULT);
      // Set before sending so that receivers calling getCurrentPlaylist on this broadcast see the
      // new playlist; only its id travels in the intent.
      setCurrentPlaylist( playlist);
      broadcast.putExtra( EXTRA_FILENAME, filename);
      broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast( broadcast);
   }

   private void broadcastExpanded( Playlist expandedPlaylist) {
      Intent broadcast = new Intent();
      broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory( Intent.CATEGORY_DEFAULT);
      // Same ordering as broadcastLoaded: the expanded playlist replaces the source as current
      // before receivers are told.
      setCurrentPlaylist( expandedPlaylist);
      broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast( broadcast);
   }

   private void broadcastError( String filename, String sourceId) {
      Intent broadcast = new Intent();
      broadcast.setAction( BROADCAST_ERROR);
      broadcast.addCategory( Intent.CATEGORY_DEFAULT);
      // The status name tells receivers which operation failed and how, for example
      // CANCELLED_EXPANDING or ERROR_SAVING; filename and id are added only when known.
      broadcast.putExtra( EXTRA_STATUS, status.name());
      if( null != filename) {
         broadcast.putExtra( EXTRA_FILENAME, filename);
      }
      if( null != sourceId) {
         broadcast.putExtra( EXTRA_PLAYLIST_ID, sourceId);
      }
      broadcastManager.sendBroadcast( broadcast);
   }

   private void broadcastNotLoaded( String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED);
      broadcast.addCategory( Intent.CATEGORY_DEFAULT);
      broadcast.putExtra( EXTRA_STATUS, status.name());
      broadcast.putExtra( EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast( broadcast);
   }

   /** Broadcast a playlist saved notification. */
   private void broadcastSaved( String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction( BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory( Intent.CATEGORY_DEFAULT);
      broadcast.putExtra( EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast( broadcast);
   }

   private void setStatus( PlaylistStatus status) {
      this.status = status;
      // Each status change is persisted at once with commit(), so the static readers in other
      // components see it.
      writeStatus( PREF_STATUS, status);
   }

   private void savePlaylist( Playlist playlist, String filename) {
      // A null playlist, a null name or an empty name fails before any file work, with
      // ERROR_SAVING and an error broadcast.
      if( playlist == null || filename == null || "".equals( filename)) {
         setStatus( PlaylistStatus.ERROR_SAVING);
         broadcastError( filename, null);
         return;
      }
      // Set here as well as by the save action, because the expand path calls this method directly
      // for auto-save.
      setStatus( PlaylistStatus.SAVING);
      fileHandler = new Playlist.PlaylistFile( playlist);
      if( fileHandler == null) {
         return;
      }
      // Save the playlist
      try {
         fileHandler.save( this, filename);
         setStatus( PlaylistStatus.SAVED);
         broadcastSaved( filename);
      } catch( IOException e) {
         e.printStackTrace();
         // An I/O failure is reported through the status and an error broadcast instead of
         // propagating out of onHandleIntent.
         setStatus( PlaylistStatus.ERROR_SAVING);
         broadcastError( filename, null);
      }
   }

   /**
    * Write a keyed value to the shared preferences file.
    */
   private void writeStatus( String keyName, PlaylistStatus value) {
      SharedPreferences prefs = getSharedPreferences( PREF_FILENAME, Context.MODE_PRIVATE);
      if( prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if( editor != null) {
            editor.putString( keyName, value.name());
            editor.commit();
         }
      }
   }

   /**
    * Load a playlist from file.  Returns null if the file is missing, could
    * not be read, or is older than maxAge (when maxAge is positive).
    */
   private Playlist loadPlaylist( String filename, long maxAge) {
      Playlist playlist = null;
      // Stored in the field before loading so a cancel on the main thread can mark it while load()
      // runs.
      fileHandler = new Playlist.PlaylistFile();

      if( fileHandler != null) {
         try {
            // Taken before load() so the time spent reading does not count toward the file's age.
            long invocationTime = System.currentTimeMillis();
            fileHandler.load( this, filename);
            // If load() ends cancelled or failed without throwing, nothing below runs, the status
            // stays LOADING and null is returned.
            if( !fileHandler.isCancelled() && !fileHandler.isFailed()) {
               long ageMillis = ( invocationTime - fileHandler.timestamp);
               // Example with maxAge 86,400,000: a timestamp 90,000,000 ms before invocation gives
               // ageMillis 90,000,000, which exceeds maxAge, so the status is STALE and null is
               // returned. A timestamp in the future gives a negative age and is stale too, and
               // maxAge 0 skips the test.
               if( maxAge > 0 && ( ageMillis < 0 || ageMillis > maxAge)) {
                  setStatus( PlaylistStatus.STALE);
                  return playlist;
               } else {
                  playlist = fileHandler.toPlaylist( this);
                  setStatus( PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded( playlist);
               }
            }
         } catch( FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus( PlaylistStatus.NOT_FOUND);
         } catch( IOException e) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   static boolean isLoading( ContextWrapper context) {
      PlaylistStatus status = readStatus( context);
      // Expansion counts as loading, so callers waiting for a playlist also wait through an expand
      // request.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding( ContextWrapper context) {
      PlaylistStatus status = readStatus( context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving( ContextWrapper context) {
      PlaylistStatus status = readStatus( context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * File name of the preferences file.
    */
   private static final String PREF_FILENAME = "teldedor.hausaradio.Audio32495.PlaylistManager";
   /**
    * Key strings for preference data.
    */
   private static final String PREF_STATUS = "STATUS";
   /**
    * Default maximum age of a loaded playlist file (one day).
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
   /**
    * Intent extras.
    */
   private static final String EXTRA_STATUS = "teldedor.hausaradio.PlaylistManager.extra.STATUS";
   /**
    * Used both as a request extra and in every broadcast that names a file.
    */
   private static final String EXTRA_FILENAME = "teldedor.hausaradio.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Carries the new playlist's id in loaded and expanded broadcasts and the source playlist's id
    * in expand errors.
    */
   private static final String EXTRA_PLAYLIST_ID = "teldedor.hausaradio.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Intent extras -- the various resource ids for expanding a playlist.
    */
   private static final String EXTRA_FILES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Intent actions.
    */
   private static final String ACTION_CANCEL = "teldedor.hausaradio.Audio32495.PlaylistManager.action.CANCEL";
   private static final String ACTION_EXPAND = "teldedor.hausaradio.Audio32495.PlaylistManager.action.EXPAND";
   private static final String ACTION_LOAD = "teldedor.hausaradio.Audio32495.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "teldedor.hausaradio.Audio32495.PlaylistManager.action.SAVE";
   /**
    * Broadcast notifications (actions or intent-filter tags.)
    */
   private static final String BROADCAST_PLAYLIST_LOADED = "teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.ERROR";

   /**
    * Return the preferences filename followed by a dot, the common prefix
    * of this service's intent actions.
    */
   public static String getPreferencesName() {
      return "teldedor.hausaradio.Audio32495.PlaylistManager.";
   }
}
