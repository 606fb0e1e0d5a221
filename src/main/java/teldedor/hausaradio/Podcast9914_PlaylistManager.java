/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts, and a status is recorded both in a volatile
 * field and in shared preferences. The static currentPlaylist ties the actions together: a
 * successful load or expansion stores its result there when broadcasting, and the expand and save
 * actions read it, so one of those or setCurrentPlaylist must come first. Cancel intents are acted
 * on in onStartCommand on the main thread, which marks the active file store and expander
 * cancelled; onHandleIntent checks those flags after its work and reports a CANCELLED status
 * instead. The static status queries read the preferences, so any component can check progress.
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

public class Podcast9914_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix, e.g. ACTION_LOAD_PLAYLIST is
	 * the prefix followed by "action.LOAD"; PREFS_NAME below strips the trailing dot to name the
	 * preferences file.
	 */
	public static final String ACTION_PREFIX = "teldedor.hausaradio.Podcast9914.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL_LOAD_OR_EXPAND = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "teldedor.hausaradio.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent sends 0, and
	 * a load intent without this extra gets 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/** The playlist most recently loaded, expanded or set. **/
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // also reported in broadcasts
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // prefix without the trailing dot
    private static final String PREF_STATUS_KEY = "STATUS";
    /**
     * These three fields are likewise shared between the worker thread and
     * onStartCommand/onDestroy on the main thread; fileStore and expander keep the last object
     * used after its work ends, and cancelled is never cleared once set.
     */
    private volatile Playlist.PlaylistFile fileStore; // used to do the loading and saving
    private volatile Playlist.PlaylistExpander expander; // used to expand the current playlist
	private volatile boolean cancelled; // set when a cancel action arrives
	
	public Podcast9914_PlaylistManager() {
		super("Podcast9914_PlaylistManager");
	}
	
	/**
	 * Sends a max age of 0, so the stored playlist is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context packageContext, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext, Podcast9914_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate () {  
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// While saving, the file store is left untouched so only a load in progress is marked
		// cancelled; a pending or running expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING && fileStore != null 
				&& (fileStore.isPending() || fileStore.isRunning())) // if still working, cancel it 
			fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) // if still working, cancel it
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
		  final String action = intent.getAction();
		  if (ACTION_LOAD_PLAYLIST.equals(action)) {
			  setStatus(PlaylistStatus.LOADING);
			  final String filename = intent.getStringExtra(EXTRA_FILENAME);
			  // When the extra is missing, 24*60*60*1000 gives 86,400,000 ms.
			  final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 24*60*60*1000L); // 24 hrs
			  if (filename != null && !"".equals(filename)) {
				  final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
				  // Checked after loadPlaylist returns, so a cancel that arrives during the load
				  // discards any playlist it produced and reports CANCELLED_LOADING with the file
				  // name.
				  if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) { // loading cancelled?
					  setStatus(PlaylistStatus.CANCELLED_LOADING);
					  sendErrorBroadcast(filename, null);
					  return;
				  }
				  // On null the not-loaded broadcast carries whatever status loadPlaylist left:
				  // NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the file store
				  // reported a failure.
				  if (playlist != null) {
					  sendPlaylistLoadedBroadcast(filename, playlist);
				  } else {
					  sendPlaylistNotLoadedBroadcast(filename);
				  }
			  } else {
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  sendErrorBroadcast(filename, null);
			  }
		  } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
			  // Taken once so the whole expansion works on one playlist even if currentPlaylist is
			  // replaced meanwhile.
			  final Playlist playlistBeforeExpansion = currentPlaylist;
			  if (playlistBeforeExpansion != null) {
				  final String playlistId = playlistBeforeExpansion.id;
				  // Each id must name a string-array resource, since getStringArray throws
				  // Resources.NotFoundException for an unknown id.
				  final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				  final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				  final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				  final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				  final String filename = intent.getStringExtra(EXTRA_FILENAME);
				  // A null filename passes this test and savePlaylist then reports ERROR_SAVING;
				  // an empty one turns saving off.
				  final boolean saveAfterExpanding = !"".equals(filename)
						  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				  Playlist expandedPlaylist = null;
				  // A cancel seen before the expander is created is reported with the playlist id,
				  // and nothing is built.
				  if (cancelled) { // cancelled before expanding?
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  sendErrorBroadcast(null, playlistBeforeExpansion.id);
					  return;
				  } else {
					  final Resources resources = this.getResources();
					  if (resources != null) {
						  // The expander starts from the old playlist's id and title and copies
						  // its description, image, author and website; expand() then takes the
						  // four arrays and build() yields the new playlist.
						  expander = new Playlist.PlaylistExpander(playlistBeforeExpansion.id, playlistBeforeExpansion.title);
						  if (expander != null) {
							  final String[] justTheseFiles = resources.getStringArray(filesResId);
							  final String[] justTheseTitles = resources.getStringArray(titlesResId);
							  final String[] justTheseDescriptions = resources.getStringArray(descriptionsResId);
							  final String[] justTheseTrackTypes = resources.getStringArray(trackTypesResId);
							  expander.description = playlistBeforeExpansion.description;
							  expander.imageUrl = playlistBeforeExpansion.imageUrl;
							  expander.author = playlistBeforeExpansion.author;
							  expander.website = playlistBeforeExpansion.website;
							  final Playlist.PlaylistExpander populatedExpander = expander.expand(justTheseFiles, justTheseTitles, justTheseDescriptions, justTheseTrackTypes);
							  expandedPlaylist = populatedExpander.build();
						  }
					  }
				  }
				  // Catches a cancel from onStartCommand that arrived while expand() or build()
				  // was running.
				  if (expander != null && expander.isCancelled()) { // expansion cancelled?
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  sendErrorBroadcast(null, playlistId);
					  return;
				  }
				  if (expandedPlaylist != null) {
					  setStatus(PlaylistStatus.EXPANDED);
					  // AudioService is given the playlist as it was before expansion; the
					  // broadcast that follows is what replaces currentPlaylist with the expanded
					  // one.
					  AudioService.onPlaylistExpanded(playlistBeforeExpansion);
					  if (expandedPlaylist != null) {
						  sendPlaylistExpandedBroadcast(expandedPlaylist);
					  }
					  // Saving uses the expanded playlist passed in directly, not currentPlaylist.
					  if (saveAfterExpanding) {
						  savePlaylist(expandedPlaylist, filename);
					  }
				  } else {
					  // Reached when getResources() returned null or build() gave null.
					  setStatus(PlaylistStatus.ERROR_EXPANDING);
					  sendErrorBroadcast(null, playlistId);
				  }
			  } else {
				  // There is no playlist to expand, so the error broadcast carries neither file
				  // name nor id.
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  sendErrorBroadcast(null, null);
			  }
		  } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
			  // Saves whatever is current now, which may be an expanded playlist.
			  final Playlist playlistToSave = currentPlaylist;
			  final String filename = intent.getStringExtra(EXTRA_FILENAME);
			  savePlaylist(playlistToSave, filename);
		  } else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
			  // cancelling is handled in onStartCommand()
		  }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would only see it after the queued work; super still
			// queues it, and there it does nothing.
			if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
				cancelled = true;
				// abort anything already being worked on
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service; onDestroy then cancels any load or expansion still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast
		// without touching storage.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			boolean saved = true;
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand can mark it if a cancel arrives during the
			// save.
			fileStore = new Playlist.PlaylistFile(playlistToSave);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist loadedPlaylist = null;
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {
				// The time is read before load(), and the file's age is that time minus its stored
				// timestamp. With the 24-hour default, a file stamped 25 hours ago has age
				// 90,000,000 ms, above 86,400,000, so the status becomes STALE and null is
				// returned; a timestamp in the future gives a negative age and is also STALE.
				final long timeNowMillis = System.currentTimeMillis();
				fileStore.load(this, filename);
				// Cancelled or failed loads return null and leave the status as LOADING.
				if (fileStore.isCancelled() || fileStore.isFailed())
					return null;
				long ageInMillisecs = timeNowMillis - fileStore.timestamp;
				if (maxAgeInMillisecs > 0 // do we care how old the file is?
						&& (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) { // stale or from the future?
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// currentPlaylist is not set here; the caller's loaded broadcast does that.
				loadedPlaylist = fileStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * The only writer of the status field, keeping it and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS_KEY, newStatus);
	}
	

	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending so a receiver calling getCurrentPlaylist sees the new playlist.
			Podcast9914_PlaylistManager.currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistNotLoadedBroadcast(String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
	
	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			Podcast9914_PlaylistManager.currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            editor.putString(key, value.name());
	            // commit() writes synchronously, so a getStatus called afterward from elsewhere
	            // reads the new value.
	            editor.commit();
	        }
	    }
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when nothing is stored yet; the stored text only ever comes from name(),
		// so valueOf maps it back.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null && settings.contains(PREF_STATUS_KEY))
	    	status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    return status;
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always included, but file name and playlist id only when given, so receivers
		// must allow those to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * These helpers read the stored status, so they reflect the last step recorded even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
