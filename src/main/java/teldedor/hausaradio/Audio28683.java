package teldedor.hausaradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio28683 - The class that does all the work
 */
public class Audio28683 extends AndromoActivity implements View.OnClickListener,
	EpisodeListCallbacks.EpisodeClickListener,
	EpisodeListCallbacks.ContextMenuListener,
	EpisodeAdapter.AdapterPlaylistListener,
	EpisodeAdapter.AdapterCacheListener {

    // request code for storage permissions on Marshmallow and above
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 1;
    /**
     * These request codes also select the sound type: 1 maps to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM in handleStoragePermission and
     * onRequestPermissionsResult. The same numbers are the context menu group ids for those
     * actions, so they must stay distinct from each other and from
     * PERMISSIONS_REQUEST_WRITE_SETTINGS.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_NOTIFICATION_STORAGE = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_ALARM_STORAGE = 3;
    // request code for Settings.canWrite permission
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    private static boolean enabledByDefault = true;
    // persistent Activity helper
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    // permission request we are handling
    private int permissionRequestCode = -1;
    // track to use once permissions are granted
    private int pendingTrackIndex = -1;
    // default audio service player type
    private PlayerType playerType = PlayerType.STREAM;
    // broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Null while not registered. onStart creates and registers it, and onStop unregisters it and
     * sets it back to null, so the null test in onStart prevents a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Registered and cleared in the same onStart/onStop cycle as playlistReceiver, for the
     * RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    // broadcast manager for local broadcasts
    private LocalBroadcastManager broadcastManager;

    // toast for user feedback
    private Toast toast = null;
    // toolbar color
    private int toolbarColor;
    // color for enabled icons
    private int activeColor = 0xDFFFFFFF;
    // color for disabled icons
    private int inactiveColor = 0xDFFFFFFF;
    // is the activity connected to the AudioService?
    private boolean serviceBound = false;
    // have we requested a service bind?
    private boolean bindRequested = false;
    // used for the app name in share texts
    int appNameId = -1;
    // using ringtone storage
    private boolean ringtoneEnabled = true;
    // using notification storage
    private boolean notificationEnabled = true;
    // using alarm storage
    private boolean alarmEnabled = true;
    // using share
    private boolean shareEnabled = true;
    // using share menu item
    private boolean shareMenuEnabled = true;

    // show track info
    boolean showingTrackInfo;
    // track info text
    String trackInfoTitle;
    /**
     * The track info strings are written to the saved instance state and read back in onCreate, so
     * the info dialog can be rebuilt after a configuration change. fillTrackInfo sets album,
     * artist and year to empty strings, which makes onPrepareDialog hide those three sections.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // track info dialog scroll Y position
    int trackInfoScrollY;
    // track info dialog view
    private View trackInfoView;
    // toggles visibility of the current time display
    private boolean blinkState = false;
    // last HTML that could not be parsed
    volatile String lastBadHtml;
    // item whose track info is being read
    AudioItem pendingItem;
    // task reading track info
    TrackInfoTask pendingTask;
    // control status text
    private String statusText;
    // playlist is expandable
    private boolean playlistExpandable;
    // play from the beginning once the playlist is ready
    private boolean refreshPending;
    // activity is retaining its instance for a configuration change
    private boolean retainingInstance;

    // expandable playlist progress spinner
    private MenuItem refreshMenuItem;
    // restart progress when menu item ready
    private boolean progressPending;
    // has expandable playlist
    private boolean needRefreshAction;

    // handler for UI thread operations
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate. playTrack, updateSeekBar, onServiceConnected and the click and
     * broadcast handlers call getAdapter on it without a null test, so it must be set before any
     * of them runs.
     */
    protected RecyclerView recyclerView;
    /**
     * refreshList scrolls it through restoreListPosition, and saveListPosition reads it to keep
     * the list position in the activity's preferences.
     */
    protected LinearLayoutManager layoutManager;
    // current display rotation state
    private int displayRotation = -1;

    // the playlist we are managing
    private Playlist playlist;

    // track requested to be played immediately
    private int autoPlayTrack = -1;

    // the audio player service
    private AudioService audioService;
    // the audio cache service
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection; cacheService itself keeps its reference after a
     * disconnect.
     */
    private boolean cacheBound;
    // callback for cache service events
    private CacheListTask cacheListener;
    // task used to sync playlist with cache
    private CacheSyncTask cacheSyncTask;

    /**
     * These views are looked up lazily with findViewById and cached. onStop sets seekBar and
     * trackTitleView back to null, so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // service connection for audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
	// Runs once a bind from onStart or playTrack completes. It refreshes the controls, resumes
	// blinking for a paused track, reconciles the activity's playlist with the one the service
	// holds, and then starts any auto-play or refresh playback that was waiting for the service.
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
	    // The binder hands back the service through its serviceReference; the code below tests
	    // audioService for null before each use.
	    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	    serviceBound = true;
	    updateSeekBar();
	    // A track of this playlist that is paused when the activity reconnects gets the blinking
	    // time display, as a Paused state broadcast would give it.
	    if (audioService != null && isPlayingPlaylist() &&
		    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		if (blinker != null) {
		    blinker.start();
		}
	    }

	    // is audio service tracking the same playlist?
	    if (playlist != null && audioService != null) {
		Playlist p = audioService.getPlaylist();
		if (p != null && p.size() != 0) {
		    // When the service already holds the same list, the activity switches to the service's
		    // Playlist object, so both share one current index and playback state. startIndex 0
		    // and setPlayWhenReady(false) keep this adoption from starting playback by itself.
		    if (playlist.isSamePlaylist(p)) {
			// use the service's copy of the playlist
			playlist = p;
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
			    // update the adapter
			    adapter.setPlaylist(p);
			}
		    }
		}
		else {
		    // no current playlist, adopt this one
		    audioService.setPlaylist(playlist);
		    audioService.startIndex = 0;
		    audioService.setPlayWhenReady(false);
		}
		// autoPlayTrack comes from the launching intent's AutoPlayTrack extra and takes priority
		// over refreshPending. Both are reset after use, so a later reconnect does not start the
		// track again. This block runs only when both playlist and audioService are present.
		if (autoPlayTrack >= 0) {
		    // auto play track requested
		    playTrack(autoPlayTrack);
		    autoPlayTrack = -1;
		    refreshPending = false;
		}
		else if (refreshPending) {
		    // start from beginning
		    playTrack(0);
		    refreshPending = false;
		}
	    }

	    // update shuffle and repeat settings
	    updateShuffleIndicator(getShuffleMode());
	    updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
	    // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
	    // to null.
	    serviceBound = false;
	}
    };
    // service connection for cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
	    // switchTo runs before loadAndMerge, so the settings merged from Audio28683_cache.dat go
	    // into the cache that switchTo selected.
	    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	    cacheBound = true;
	    // switch to the audio cache
	    cacheService.switchTo("audio_cache.dat");
	    // load the shared cache settings
	    cacheService.loadAndMerge("Audio28683_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
	    cacheBound = false;
	    // The listener is dropped together with the connection, so a later connection starts
	    // without one.
	    cacheListener = null;
	}
    };

    // blinks the current time display while paused
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
	// BlinkScheduler calls this on each tick while a track is paused. Each call flips blinkState,
	// so the current time alternates between shown and hidden; stopBlink makes it visible again.
	@Override
	public final void run() {
	    if (currentTimeView != null) {
		currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
		blinkState = !blinkState;
	    }
	}
    });

    // seekbar progress update task
    private Runnable progressUpdater = new Runnable() {
	@Override
	public final void run() {
	    // Reads the playback position once. While the service reports playing, it posts itself
	    // again on the seek bar 1000 ms later; once playback stops the chain ends, and
	    // updateSeekBar starts a new one when playing resumes.
	    if (audioService != null) {
		if (seekBar != null) {
		    // update seek bar position
		    int position = audioService.getCurrentPosition();
		    // getCurrentPosition gives -1 when no position is known; the time then reads 0:00
		    // rather than a formatted -1.
		    if (position != -1) {
			seekBar.setProgress(position);
			setCurrentTime(TimeFormatter.formatMillis(position));
		    }
		    else {
			seekBar.setProgress(position);
			setCurrentTime("0:00");
		    }
		    // reschedule while the track is playing
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000L);
		    }
		}
	    }
	}
    };

    /**
     * Build a now playing string for sharing.
     *
     * @param item current AudioItem
     * @return a now playing string
     */
    private String buildNowPlayingText(AudioItem item) {
	// Example: title "Song", album "Live" and year "1999" with no artist give "Song (Live, 1999)";
	// with no album, year "1999" and artist "X" give "Song (1999, X)". A shareable link adds a
	// space and the uri. With no title the uri is used alone, and with neither the inner text is
	// empty. The result always passes through the listening_to format string, even when the inner
	// text is empty.
	String text = "";
	if (item != null) {
	    String title = item.title;
	    if (title != null && title.length() > 0) {
		String album = item.album;
		String year = item.year;
		String artist = item.artist;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasYear = year != null && year.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;
		// build title string
		if (hasAlbum || hasYear || hasArtist) {
		    // include album info in parentheses
		    title += " (";
		    if (hasAlbum) {
			title += album;
			if (hasYear) {
			    title += ", " + year;
			}
			if (hasArtist) {
			    title += ", " + artist;
			}
		    }
		    else if (hasYear) {
			title += year;
			if (hasArtist) {
			    title += ", " + artist;
			}
		    }
		    else if (hasArtist) {
			title += artist;
		    }
		    title += ")";
		}
		// isShareableLink decides whether the uri is appended; items without a shareable link are
		// shared by title and album details only.
		if (item.isShareableLink()) {
		    // include the link in the text
		    if (title.length() > 0) {
			title += " ";
		    }
		    title += item.uri;
		}
		text = title;
	    }
	    else {
		if (item.uri != null && item.uri.length() > 0) {
		    text = item.uri;
		}
	    }
	}

	text = getString(R.string.listening_to, text);
	return text;
    }

    /**
     * Request permission to write media files.
     * If permission is already granted, sets the media file.
     * If not granted, requests the system permission.
     * Also stores the pending operation so it can be continued.
     *
     * @param requestCode a request code for the current permissions request, 1 (ringtone), 2 (notification) or 3 (alarm)
     * @param trackIndex  the playlist index of the track to set
     */
    private void handleStoragePermission(int requestCode, final int trackIndex) {
	// The request is stored before any check because the answer can come back later, through the
	// rationale dialog, onRequestPermissionsResult or onActivityResult. Each of those reads these
	// two fields to continue, or clears them to -1.
	permissionRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	if (ContextCompat.checkSelfPermission(this,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    // Show an explanation to the user *asynchronously* -- don't block
	    // this thread waiting for the user's response! After the user
	    // sees the explanation, try again to request the permission.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		// Both dialog buttons share this listener. The positive button asks the system for the
		// permission with the stored request code. The negative button, or any other button,
		// clears the pending request so nothing runs later.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
			    case DialogInterface.BUTTON_NEGATIVE:
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
				break;
			    case DialogInterface.BUTTON_POSITIVE:
				ActivityCompat.requestPermissions(
					Audio28683.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequestCode);
				break;
			    default:
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
				break;
			}
		    }
		};
		// Dismissing the rationale with back or a tap outside counts as a refusal and clears the
		// pending request.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		    @Override
		    public final void onCancel(DialogInterface dialogInterface) {
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		    }
		};
		// Returning here makes setAsRingtone wait for the user; the permission result later
		// reaches onRequestPermissionsResult.
		showPermissionDialog(
			getString(R.string.file_save_permission_request), listener, cancelListener);
		return;
	    }
	    // request permission
	    ActivityCompat.requestPermissions(this,
		    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    requestCode);
	    // The result, granted or denied, arrives in onRequestPermissionsResult, which maps the
	    // same request code to a sound type.
	    return;
	}
	// permission already granted, proceed
	switch (requestCode) {
	    // The permission is already held, so the sound is set right away: code 1 sets the
	    // ringtone, 2 the notification sound and 3 the alarm sound. Any other code does nothing.
	    case PERMISSIONS_REQUEST_WRITE_STORAGE:
		setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
		break;
	    case PERMISSIONS_REQUEST_WRITE_NOTIFICATION_STORAGE:
		setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		break;
	    case PERMISSIONS_REQUEST_WRITE_ALARM_STORAGE:
		setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
		break;
	    default:
		break;
	}
	// clear pending state
	permissionRequestCode = -1;
	// Cleared here as well, because no system callback follows once the work has been done
	// synchronously.
	pendingTrackIndex = -1;
    }

    // load a saved playlist
    private void loadPlaylist(long expirationMillis) {
	// The playlist manager service reads Audio28683_playlist.json and answers with a
	// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver handles both.
	// expirationMillis is passed as the maximum age of the saved file: onCreate passes 0 while a
	// track info dialog is being restored, and one day otherwise.
	Intent intent = new Intent("teldedor.hausaradio.Audio28683.PlaylistManager.action.LOAD",
		null, // no custom uri
		this, Audio28683_PlaylistManager.class);
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Audio28683_playlist.json");
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
	startService(intent);
    }

    // fill in the track info fields from the item and the stream metadata
    private void fillTrackInfo(AudioItem item, FetchResult result) {
	// With stream metadata, the dialog title becomes the item title, two line breaks and the song
	// title, for example "Radio", break, break, "Evening Song". The shoutcast section lists online
	// status, current and unique listeners, peak, maximum and bitrate, one per line. Without
	// metadata only the item title and description are used.
	String shoutcast;
	// FetchResult.empty() is compared by reference, so only that exact instance counts as no
	// metadata.
	if (result != null && result != FetchResult.empty()) {
	    String newln = System.getProperty("line.separator");
	    if (result.getSongTitle().length() > 0) {
		trackInfoTitle = item.title + newln + newln + result.getSongTitle();
	    }
	    else {
		trackInfoTitle = item.title;
	    }
	    // Any status other than 0 is shown as online; 0 is shown as offline.
	    shoutcast = getString(result.status != 0 ?
		    R.string.metadata_status_online :
		    R.string.metadata_status_offline) + newln;
	    shoutcast += getString(R.string.metadata_current_listeners,
		    result.currentListeners, result.uniqueListeners) + newln;
	    shoutcast += getString(R.string.metadata_peak_listeners,
		    result.peakListeners) + newln;
	    shoutcast += getString(R.string.metadata_max_listeners,
		    result.maxListeners) + newln;
	    shoutcast += getString(R.string.metadata_bitrate,
		    result.bitrate);
	}
	else {
	    // no info provided, show title only
	    trackInfoTitle = item.title;
	    shoutcast = "";
	}
	trackInfoShoutcast = shoutcast;
	// Artist, album and year are cleared rather than kept from a previous track, so
	// onPrepareDialog hides their sections.
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
    }

    // called to finish setting up the track info dialog
    void showTrackInfo(final AudioItem item, final FetchResult result) {
	// Called from the track info tasks' listeners. The pending fields are cleared at once, and the
	// dialog work is posted to the handler created with the activity, so removeDialog and
	// showDialog run on that handler's thread.
	pendingTask = null;
	pendingItem = null;
	if (handler != null) {
	    handler.post(new Runnable() {
		@Override
		public final void run() {
		    // The loading dialog (id 3) is removed before the info dialog (id 2) is shown. Because
		    // it is removed rather than dismissed, its next showing goes through onCreateDialog
		    // again.
		    removeDialog(3);
		    fillTrackInfo(item, result);
		    // A new read scrolls the dialog from the top; only a restored dialog uses a saved
		    // offset.
		    trackInfoScrollY = 0;
		    showingTrackInfo = true;
		    showDialog(2);
		    isDifferentFromLastBad(item.uri);
		}
	    });
	}
    }

    /** Ends the track info read: no task and no item pending. */
    static void stopTrackInfoFetch(Audio28683 s) {
	// These static helpers act on the given instance. They clear or reset the same fields as
	// showTrackInfo without showing a dialog.
	s.pendingTask = null;
	s.pendingItem = null;
    }

    /** New track info is set: its dialog scrolls from the top. */
    static void updateTrackInfo(Audio28683 s) {
	s.trackInfoScrollY = 0;
    }

    /** Nothing to prepare before the track info dialog shows. */
    static void prepareTrackInfoDialog(Audio28683 s) {
    }

    // update shuffle indicator to user
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
	// SHUFFLE keeps whichever drawable the button already has and tints it with activeColor.
	// SEQUENTIAL and any other mode set the plain shuffle icon, tinted with inactiveColor.
	ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (indicator != null) {
	    int color;
	    switch (mode) {
		case SEQUENTIAL:
		    indicator.setImageDrawable(getResources().
			    getDrawable(R.drawable.ic_shuffle_black_24dp));
		    color = inactiveColor;
		    break;
		case SHUFFLE:
		    color = activeColor;
		    break;
		default:
		    indicator.setImageDrawable(getResources().
			    getDrawable(R.drawable.ic_shuffle_black_24dp));
		    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    return;
	    }
	    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
    }

    // change shuffle mode of our saved and audio service playlist
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
	// The activity's playlist is reshuffled whenever SHUFFLE is chosen, and the mode is copied to
	// the service's playlist so the service follows the same order mode. The mode is then saved
	// under PLAYLIST_MODE, which getSavedShuffleMode reads back.
	if (playlist != null) {
	    playlist.shuffleMode = mode;
	    if (mode == Playlist.ShuffleMode.SHUFFLE) {
		playlist.shuffle();
	    }
	}
	Playlist p = null;
	if (audioService != null) {
	    p = audioService.getPlaylist();
	}
	if (p != null) {
	    p.shuffleMode = mode;
	    if (mode == Playlist.ShuffleMode.SHUFFLE) {
		// When hasSameOrder reports a match, the shuffle done above is left in place. When it does
		// not, or there is no activity playlist to compare, the service's list gets its own
		// shuffle.
		if (playlist == null || !p.hasSameOrder(playlist)) {
		    // playlists are different
		    // or cannot compare
		    // force new shuffle
		    p.shuffle();
		}
	    }
	}
	updateShuffleIndicator(mode);
	// save playlist preference
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("PLAYLIST_MODE", mode.name());
		// commit writes the preference to storage before returning.
		editor.commit();
	    }
	}
	if (userMessage != null && userMessage.length() > 0) {
	    showToast(userMessage);
	}
    }

    // update repeat indicator to user
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
	// ONE_TRACK uses the repeat-one icon in activeColor, and ALL_TRACKS the plain repeat icon in
	// activeColor. OFF and any other mode use the plain icon in inactiveColor.
	ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
	if (indicator != null) {
	    switch (mode) {
		case OFF:
		    indicator.setImageDrawable(getResources().
			    getDrawable(R.drawable.ic_repeat_black_24dp));
		    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    break;
		case ONE_TRACK:
		    indicator.setImageDrawable(getResources().
			    getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    break;
		case ALL_TRACKS:
		    indicator.setImageDrawable(getResources().
			    getDrawable(R.drawable.ic_repeat_black_24dp));
		    indicator.setColorFilter(
			    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    break;
		default:
		    indicator.setImageDrawable(getResources().
			    getDrawable(R.drawable.ic_repeat_black_24dp));
		    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    break;
	    }
	}
    }

    // set repeat mode of our playlist and the audio service;
    // save it to the preferences
    // and provide user feedback
    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
	// The mode is set on the service and on the activity's playlist separately, because the two
	// can be different Playlist objects. It is then saved under REPEAT_MODE for
	// getSavedRepeatMode.
	if (audioService != null) {
	    audioService.setRepeatMode(mode);
	}
	if (playlist != null) {
	    playlist.repeatMode = mode;
	}
	updateRepeatIndicator(mode);
	// save repeat preference
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("REPEAT_MODE", mode.name());
		editor.commit();
	    }
	}
	if (userMessage != null && userMessage.length() > 0) {
	    showToast(userMessage);
	}
    }

    // show alert dialog explaining a permission request
    private void showPermissionDialog(String message,
	    DialogInterface.OnClickListener listener,
	    DialogInterface.OnCancelListener cancelListener) {
	// One listener serves both buttons; the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE)
	// tells them apart.
	new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
    }

    // update play and pause button images
    // according to whether our playlist is playing
    private void updatePlayPauseButtons(boolean streamState) {
	// The buttons show playing only when the reported state is playing and the service is playing
	// this activity's playlist; another list playing leaves the play button showing. Once both
	// buttons are found, exactly one of them is visible.
	boolean playing = streamState && isPlayingPlaylist();

	// play button;
	if (playButton == null) {
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    // hide play when playing
	    playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    // show pause when playing
	    pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
    }

    // true when the cached file exists
    private boolean isCachedFileAvailable(String fileName) {
	// The cache service maps the cached file name to a path. A missing service, or a null or empty
	// name, counts as not available.
	return cacheService != null && fileName != null && fileName.length() > 0
		&& new File(cacheService.getFilePath(fileName)).exists();
    }

    // return true if not null and the url does not match the last bad one
    private boolean isDifferentFromLastBad(String url) {
	// Compared with lastBadHtml, which onPrepareDialog uses to skip a new HTML read for the same
	// uri; a null url returns false.
	return (url != null && !url.equals(lastBadHtml));
    }

    // Request Settings.canWrite permission for Android M and above.
    // Handle the request result in onActivityResult.
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
	// Android 6.0 and later need the user to grant write settings access in a system screen. The
	// stored request code and track index let onActivityResult continue with
	// handleStoragePermission when that screen returns with request code 50.
	permissionRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	    @Override
	    public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
		    case DialogInterface.BUTTON_NEGATIVE:
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
			break;
		    case DialogInterface.BUTTON_POSITIVE:
			Intent intent = new Intent(
				android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			// The package uri opens the write settings page for this app's own package.
			Uri uri = Uri.parse("package:teldedor.hausaradio");
			intent.setData(uri);
			startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
			break;
		    default:
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
			break;
		}
	    }
	};
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    @Override
	    public final void onCancel(DialogInterface dialog) {
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	    }
	};
	showPermissionDialog(
		getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // hand our playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
	// Hands newPlaylist to the service while keeping the track the service is on. If the service's
	// list neither matches the activity's current playlist nor is the same list as newPlaylist,
	// the service is left alone. Otherwise the service's current index is reused while it still
	// points at the service's current item; if not, that item is looked up in newPlaylist by item,
	// then by uri. A service without a playlist simply receives newPlaylist.
	if (audioService != null && newPlaylist != null) {
	    Playlist p = audioService.getPlaylist();
	    if (p != null) {
		Playlist.checkConsistency();
		if (!p.matches(playlist)) {
		    if (!p.isSamePlaylist(newPlaylist)) {
			return;
		    }
		    // preserve service track
		    int currentTrack = p.getCurrentIndex();
		    // Example: the service's list says index 2, but the service is playing an item that
		    // sits at index 5 of the new list. The index is then recomputed as 5 from the item
		    // itself.
		    if (currentTrack == -1 ||
			    !AudioItem.areSame(p.getItem(currentTrack),
				    audioService.getCurrentItem())) {
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
			    currentTrack = newPlaylist.indexOf(item);
			    if (currentTrack == -1) {
				// match item by uri
				currentTrack = newPlaylist.indexOfUri(item.uri);
			    }
			}
			else {
			    currentTrack = -1;
			}
		    }
		    // An index that was not found (-1) leaves newPlaylist's own current index unchanged.
		    if (newPlaylist.isValidIndex(currentTrack)) {
			newPlaylist.setCurrentIndex(currentTrack);
		    }
		}
		// The service's playback state, for example Paused, is copied so the new list reports the
		// same state as the one it replaces.
		newPlaylist.playbackState = audioService.getPlaybackState();
	    }
	    audioService.setPlaylist(newPlaylist);
	    // startIndex is reset each time this method replaces the service's playlist.
	    audioService.startIndex = 0;
	}
    }

    // show a Toast to the user
    private void showToast(String message) {
	// One Toast is reused, so a new message replaces the text of a toast still on screen instead
	// of queueing a second one.
	if (message != null && message.length() > 0) {
	    if (toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    if (toast != null) {
		toast.setText(message);
		toast.show();
	    }
	}
    }

    // apply icon colors using the given swatch color
    // or from the toolbar theme
    private void applyThemeColors(int c) {
	// -1 means no swatch color. The toolbar theme's foreground color then becomes activeColor; if
	// the theme attribute does not resolve (id 0), activeColor keeps its earlier value.
	if (c == -1) {
	    // no color passed, use theme color
	    int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
	    if (themeResId != 0) {
		c = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
		activeColor = c;
	    }
	}
	else {
	    activeColor = c;
	}
	// inactiveColor starts equal to activeColor. When the toolbar theme resolves, it is replaced
	// by the theme's secondary text color computed from activeColor.
	inactiveColor = activeColor;
	int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
	if (themeResId != 0) {
	    inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
	}
	ImageView indicator;
	TextView titleView;
	TextView timeView;
	indicator = (ImageView) findViewById(R.id.play);
	if (indicator != null) {
	    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	indicator = (ImageView) findViewById(R.id.pause);
	if (indicator != null) {
	    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	titleView = (TextView) findViewById(R.id.track_title);
	if (titleView != null) {
	    titleView.setTextColor(activeColor);
	}
	timeView = (TextView) findViewById(R.id.time_current);
	if (timeView != null) {
	    timeView.setTextColor(activeColor);
	}
	indicator = (ImageView) findViewById(R.id.prev);
	if (indicator != null) {
	    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	indicator = (ImageView) findViewById(R.id.next);
	if (indicator != null) {
	    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	// Shuffle and repeat start in inactiveColor; updateShuffleIndicator and updateRepeatIndicator
	// switch them to activeColor when a mode is on.
	indicator = (ImageView) findViewById(R.id.indicator_shuffle);
	if (indicator != null) {
	    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	indicator = (ImageView) findViewById(R.id.indicator_repeat);
	if (indicator != null) {
	    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	timeView = (TextView) findViewById(R.id.time_total);
	if (timeView != null) {
	    timeView.setTextColor(activeColor);
	}
    }

    /**
     * Set the selected track as ringtone, notification or alarm sound.
     */
    private void setAsRingtone(int trackIndex, int type) {
	// Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	// stream and, for the ringtone type, a telephony radio. Each failure shows its own long toast
	// and stops.
	if (!isExternalStorageMounted()) {
	    Toast.makeText(this,
		    getString(R.string.unable_to_set_no_external_storage,
			    getTypeLabel(type)),
		    Toast.LENGTH_LONG).show();
	}
	else {
	    if (playlist != null) {
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
		    item = playlist.getItem(trackIndex);
		}
		if (item != null) {
		    if (item.type.isLiveStream()) {
			// track is live stream
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		    }
		    // Only the ringtone type needs a phone; notification and alarm sounds can be set on a
		    // device without telephony.
		    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
			// call the service to set the ringtone
			Intent intent = new Intent(
				this, SetRingtoneService.class);
			intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra(
				"teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra(
				"teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		    }
		    else {
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    }
		}
		else {
		    Toast.makeText(this,
			    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	    }
	    else {
		Toast.makeText(this,
			R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	}
    }

    // update total time display
    private void setTotalTime(String totalTime) {
	if (totalTimeView == null) {
	    totalTimeView = (TextView) findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
	    totalTimeView.setText(totalTime);
	}
    }

    /**
     * Makes index current, then reads the item through the adapter. Only when the item exists and
     * the service is connected does it give the service the playlist and start the play action
     * with the TRACK_INDEX extra. With audioService still null nothing is sent, but the index
     * stays current in the playlist.
     */
    private void playTrack(int index) {
	if (playlist != null) {
	    // make playlist current
	    playlist.setCurrentIndex(index);
	}
	EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
	// The item comes from the adapter, so index must be valid for the adapter's list; a null item
	// ends the method here.
	AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
	if (item != null) {
	    if (audioService != null) {
		// make sure the service has our playlist
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		// Autoplay is switched off before the explicit play intent, so handing over the playlist
		// does not start a track by itself.
		audioService.setPlayWhenReady(false);
		// start playing track
		Intent intent = new Intent(
			audioService.getPlayAction(),
			// no custom uri
			null,
			// Context
			this,
			// the service class
			audioService.getClass());
		intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", index);
		startService(intent);
		// bind to service, for text and playing updates
		trackTitleView = null;
		// bindRequested keeps onStart from binding a second time before onServiceConnected sets
		// serviceBound. An existing binding only needs its controls refreshed.
		if (!serviceBound) {
		    bindRequested = true;
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
		    updateSeekBar();
		}
	    }
	}
    }

    // update current time display
    private void setCurrentTime(String currentTime) {
	if (currentTimeView == null) {
	    currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
	    currentTimeView.setText(currentTime);
	}
    }

    private static String getEventName() {
	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used in this file are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
	String label = "";
	switch (type) {
	    case RingtoneManager.TYPE_RINGTONE:
		label = getString(R.string.ringtone);
		break;
	    case RingtoneManager.TYPE_NOTIFICATION:
		label = getString(R.string.notification_sound);
		break;
	    case RingtoneManager.TYPE_ALARM:
		label = getString(R.string.alarm_sound);
		break;
	    default:
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	return label;
    }

    // update the title of the currently playing track
    private void setTrackTitle(String title) {
	// track last set
	statusText = title;
	if (trackTitleView == null) {
	    trackTitleView = (TextView) findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
	    trackTitleView.setText(title);
	}
    }

    // start expanding the playlist from the resources
    private void expandPlaylist() {
	// Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	// to Audio28683_playlist.json afterwards. The Playlist carrying the name, modes and class name
	// goes through the manager's static setPlaylist, so it must be set before startService sends
	// the EXPAND intent. The reply is a PLAYLIST_EXPANDED broadcast, which stops the spinner
	// started here; an ERROR_EXPANDING error stops it too.
	Intent intent = new Intent("teldedor.hausaradio.Audio28683.PlaylistManager.action.EXPAND",
		null, getApplicationContext(), Audio28683_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.name = "Audio28683/playlist_10";
	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	expander.shuffleMode = getShuffleMode();
	expander.repeatMode = getRepeatMode();
	expander.className = getClass().getName();
	Audio28683_PlaylistManager.setPlaylist(expander.build());
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID",
		R.array.Audio28683_track_files);
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Audio28683_track_titles);
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Audio28683_track_descriptions);
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Audio28683_track_types);
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Audio28683_playlist.json");
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshing();
    }

    // show the playlist in the list and start any requested playback
    private void refreshList() {
	// Returns without any work until onCreate has assigned recyclerView.
	if (recyclerView == null) {
	    return;
	}
	if (recyclerView.getAdapter() == null) {
	    // The adapter is created once, with this activity passed three times as its listeners;
	    // later calls only swap the playlist in.
	    recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist,
		    R.layout.audio_list_row_audio28683));
	}
	else {
	    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
	    if (adapter != null) {
		adapter.setPlaylist(playlist);
	    }
	}
	restoreListPosition();
	if (playlist != null && audioService != null) {
	    // A requested track starts only if the service is stopped, or paused on another list.
	    // Java's && binds tighter than ||, so a stopped service starts the track even on the same
	    // list, while a service already playing is left alone. autoPlayTrack is cleared either
	    // way.
	    if (autoPlayTrack >= 0) {
		boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
		if (audioService.isStopped() || audioService.isPaused() && !sameList) {
		    playTrack(autoPlayTrack);
		}
		autoPlayTrack = -1;
	    }
	    else {
		// Without a pending refresh there is nothing to start, and refreshPending is already
		// false.
		if (!refreshPending) {
		    return;
		}
		boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
		if (audioService.isStopped() || audioService.isPaused() && !sameList) {
		    playTrack(0);
		}
	    }
	    refreshPending = false;
	}
    }

    /**
     * Uses a fixed preference file name, so any code opening the same name sees the same values,
     * unlike getPreferences, which is keyed by the activity class. The shuffle and repeat modes
     * live here.
     */
    private SharedPreferences getPrefs() {
	return getSharedPreferences("teldedor.hausaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
	// The saved mode wins. getSavedRepeatMode falls back to OFF when no value is stored, so the
	// playlist, service and OFF fallbacks here are reached only when getPrefs returns null.
	Playlist.RepeatMode mode = getSavedRepeatMode();
	if (mode == null) {
	    if (playlist != null) {
		mode = playlist.repeatMode;
	    }
	    else if (audioService != null) {
		mode = audioService.getRepeatMode();
	    }
	    else {
		mode = Playlist.RepeatMode.OFF;
	    }
	}
	return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
	// Same order as getRepeatMode: saved preference first, whose default is SEQUENTIAL, then the
	// playlist, then the service.
	Playlist.ShuffleMode mode = getSavedShuffleMode();
	if (mode == null) {
	    if (playlist != null) {
		mode = playlist.shuffleMode;
	    }
	    else if (audioService != null) {
		mode = audioService.getShuffleMode();
	    }
	    else {
		mode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}
	return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
	SharedPreferences prefs = getPrefs();
	// The stored string must be a RepeatMode name; valueOf throws IllegalArgumentException for
	// anything else.
	return prefs != null ?
		Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
		null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
	SharedPreferences prefs = getPrefs();
	return prefs != null ?
		Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
		null;
    }

    // scroll the list to the saved position
    private void restoreListPosition() {
	// getPreferences(0) opens the activity's private preference file, which is separate from
	// getPrefs. listIndex defaults to 0, the top of the list.
	SharedPreferences prefs = getPreferences(0);
	if (prefs != null) {
	    int listIndex = prefs.getInt("listIndex", 0);
	    if (layoutManager != null) {
		layoutManager.scrollToPosition(listIndex);
	    }
	}
    }

    // save the list position and the player state
    private void saveListPosition() {
	if (layoutManager != null) {
	    // -1 comes back when no row is fully visible, for example with an empty list, and is saved
	    // as 0.
	    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (listIndex == -1) {
		listIndex = 0;
	    }
	    SharedPreferences prefs = getPreferences(0);
	    if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
		    editor.putInt("listIndex", listIndex);
		    if (playlist != null) {
			// The playback state and current index are written together with the list position in
			// one commit.
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    }
		    editor.commit();
		}
	    }
	}
    }

    // true when the audio service is using our playlist
    private boolean isPlayingPlaylist() {
	// True only when both the service and a playlist exist and the service's playlist is the same
	// list as this one. Several controls and AudioServiceReceiver are gated on it.
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
	// Below API 23 there is no write settings grant to ask for, so writing counts as allowed.
	return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
	TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
	// Without a telephony manager the device is assumed to have telephony. Phone type 0
	// (PHONE_TYPE_NONE) means no radio, which blocks setting a ringtone.
	return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
	// "mounted" is the value of Environment.MEDIA_MOUNTED, meaning readable and writable external
	// storage.
	return "mounted".equals(Environment.getExternalStorageState());
    }

    // show the progress spinner, or remember to show it once the menu item exists
    private void startRefreshing() {
	// Until onCreateOptionsMenu has stored refreshMenuItem, the request is kept in
	// progressPending. onCreateOptionsMenu and the saved state carry that flag forward.
	boolean pending;
	if (refreshMenuItem != null) {
	    MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	    pending = false;
	}
	else {
	    pending = true;
	}
	progressPending = pending;
    }

    // hide the progress spinner
    private void stopRefreshing() {
	// progressPending is cleared as well, so a menu created later does not show a spinner.
	if (refreshMenuItem != null) {
	    MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	}
	progressPending = false;
    }

    // update seek bar, times, title and buttons from the audio service
    private void updateSeekBar() {
	// Looked up afresh on every call, because onStop sets seekBar to null.
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null) {
	    if (audioService != null && isPlayingPlaylist()) {
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
		    seekBar.setMax(audioService.getDuration());
		    // The title is taken from the service only when none is shown or it shows the no_track
		    // text, so a title set by a broadcast stays.
		    if (trackTitleView == null || statusText == null ||
			    statusText.equals(getString(R.string.no_track))) {
			setTrackTitle(audioService.getNowPlayingText());
		    }
		    int position = audioService.getCurrentPosition();
		    String currentTime;
		    if (position != -1) {
			seekBar.setProgress(position);
			currentTime = TimeFormatter.formatMillis(position);
		    }
		    else {
			seekBar.setProgress(0);
			currentTime = "0:00";
		    }
		    setCurrentTime(currentTime);
		    int duration = audioService.getDuration();
		    setTotalTime(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");
		    if (audioService.isPlaying()) {
			// Starts the progressUpdater chain while playing; a paused track keeps the position
			// just set.
			seekBar.postDelayed(progressUpdater, 1000L);
		    }
		}
		else {
		    seekBar.setProgress(0);
		}
		// Seeks only for user drags while the service plays this playlist, but the current time
		// text follows the thumb in both cases.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser && audioService != null) {
			    if (isPlayingPlaylist()) {
				audioService.seekTo(progress);
			    }
			    setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		    }

		    @Override
		    public final void onStartTrackingTouch(SeekBar bar) {
		    }

		    @Override
		    public final void onStopTrackingTouch(SeekBar bar) {
		    }
		});
		updatePlayPauseButtons(audioService.isPlaying());
		return;
	    }
	    // Reached when the service is missing or playing another list: the bar is disabled and
	    // reset, both times read 0:00, the title shows no_track, blinking stops and the list is
	    // redrawn.
	    seekBar.setEnabled(false);
	    seekBar.setProgress(0);
	    updatePlayPauseButtons(false);
	    setCurrentTime("0:00");
	    setTotalTime("0:00");
	    setTrackTitle(getString(R.string.no_track));
	    stopBlink();
	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    if (adapter != null) {
		adapter.notifyDataSetChanged();
	    }
	}
    }

    // save the playlist through the playlist manager
    private void savePlaylist() {
	// The playlist is handed to the manager through its static setPlaylist before the SAVE intent
	// is sent. The file name is the one loadPlaylist and expandPlaylist use.
	Intent intent = new Intent("teldedor.hausaradio.Audio28683.PlaylistManager.action.SAVE",
		null, this, Audio28683_PlaylistManager.class);
	intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Audio28683_playlist.json");
	Audio28683_PlaylistManager.setPlaylist(playlist);
	startService(intent);
    }

    // stop blinking and show the current time
    private void stopBlink() {
	// Stopping the blinker alone could leave the time hidden after an odd tick, so the view is
	// made visible afterwards.
	if (blinker != null && currentTimeView != null) {
	    blinker.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }

    @Override
    public final void onEpisodeClick(int position) {
	// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
	if (position < 0) {
	    return;
	}

	playTrack(position);

	getEventName();
	getActivityTitleForAnalytics();
	Analytics.logEvent("Audio", "Play", "Audio28683");
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
	// Each menu item's group id selects the action (6 track info, 1 ringtone, 2 notification, 3
	// alarm, 4 share). Its item id carries the playlist position, which onContextItemSelected
	// reads back as the index.
	if (playlist != null && playlist.isValidIndex(position)) {
	    AudioItem item = playlist.getItem(position);
	    if (item != null) {
		menu.setHeaderTitle(item.title);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    }
	    else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    // The ringtone entry appears only on devices with telephony, the same test that
	    // setAsRingtone applies.
	    if (ringtoneEnabled && hasTelephony()) {
		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    }
	    if (notificationEnabled) {
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if (alarmEnabled) {
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if (shareEnabled) {
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	    }
	}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio28683_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
	return "Audio";
    }

    // returns false when we are doing custom processing
    @Override
    protected boolean getHandleCustomWindowColor() {
	return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
	return false;
    }

    @Override
    protected boolean isParentReachable() {
	return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
	return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	    case PERMISSIONS_REQUEST_WRITE_SETTINGS: // canWrite result
		if (canWriteSettings()) {
		    // continue with the original storage permission request
		    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
			handleStoragePermission(permissionRequestCode, pendingTrackIndex);
		    }
		}
		else {
		    // user denied permission
		    permissionRequestCode = -1;
		    pendingTrackIndex = -1;
		}
		break;
	    default:
		break;
	}
	// super runs for every request code, including 50.
	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
	if (v != null) {
	    int id = v.getId();
	    if (id == R.id.play) {
		if (audioService != null) {
		    // The play button hands over this activity's playlist and plays its current index, or
		    // index 0 when there is no playlist.
		    audioService.setPlaylist(playlist);
		    audioService.startIndex = 0;
		    // start playing track
		    Intent intent = new Intent(
			    audioService.getPlayAction(),
			    // no custom uri
			    null,
			    // Context
			    this,
			    // the service class
			    audioService.getClass());
		    intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX",
			    playlist != null ? playlist.getCurrentIndex() : 0);
		    intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
		    startService(intent);
		    getEventName();
		    getActivityTitleForAnalytics();
		    Analytics.logEvent("Audio", "Play", "Audio28683");
		}
	    }
	    else if (id == R.id.pause) {
		if (audioService != null) {
		    // pause track
		    startService(new Intent(
			    audioService.getPauseAction(),
			    // no custom uri
			    null,
			    // Context
			    this,
			    // the service class
			    audioService.getClass()));
		}
	    }
	    else if (id == R.id.stop) {
		if (audioService != null) {
		    // stop track
		    startService(new Intent(
			    audioService.getStopAction(),
			    // no custom uri
			    null,
			    // Context
			    this,
			    // the service class
			    audioService.getClass()));
		}
	    }
	    else if (id == R.id.prev) {
		// When the service plays this list, the service moves to the previous track. Otherwise
		// only the activity's playlist index moves back and the list is redrawn, so a later play
		// starts from there.
		if (isPlayingPlaylist()) {
		    // service back
		    startService(new Intent(
			    audioService.getPreviousAction(),
			    // no custom uri
			    null,
			    // Context
			    this,
			    // the service class
			    audioService.getClass()));
		}
		else {
		    if (playlist != null) {
			// move playlist back
			playlist.previous();
			// refresh UI
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			}
		    }
		    else {
			Toast.makeText(this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		}
	    }
	    else if (id == R.id.next) {
		// Mirrors the previous button: the service advances while it plays this list; otherwise
		// the local index advances with AdvanceReason.MANUAL.
		if (isPlayingPlaylist()) {
		    // go forward
		    startService(new Intent(
			    audioService.getNextAction(),
			    // no custom uri
			    null,
			    // Context
			    this,
			    // the service class
			    audioService.getClass()));
		}
		else {
		    if (playlist != null) {
			// move playlist forward
			playlist.next(Playlist.AdvanceReason.MANUAL);
			// refresh UI
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			}
		    }
		    else {
			Toast.makeText(this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		}
	    }
	    else if (id == R.id.indicator_shuffle) {
		// Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
		Playlist.ShuffleMode mode = getShuffleMode();
		Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
		    newMode = Playlist.ShuffleMode.SHUFFLE;
		    setShuffleMode(newMode,
			    getString(R.string.audio_shuffle_is_on));
		}
		else {
		    setShuffleMode(newMode,
			    getString(R.string.audio_shuffle_is_off));
		}
	    }
	    else if (id == R.id.indicator_repeat) {
		// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
		// each step.
		Playlist.RepeatMode mode = getRepeatMode();
		switch (mode) {
		    case OFF:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
				getString(R.string.repeating_current_song));
			break;
		    case ONE_TRACK:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
				getString(R.string.repeating_all_songs));
			break;
		    case ALL_TRACKS:
			setRepeatMode(Playlist.RepeatMode.OFF,
				getString(R.string.repeat_is_off));
			break;
		    default:
			break;
		}
	    }
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	// The item id is the playlist position set in onCreateEpisodeContextMenu; an id of -1 goes
	// straight to super.
	int index = item.getItemId();
	if (index == -1) {
	    return super.onContextItemSelected(item);
	}
	// log a play event after the switch
	boolean logPlay = false;
	switch (item.getGroupId()) {
	    case 6:
		// track info selected from context menu
		if (playlist != null) {
		    AudioItem audio = playlist.getItem(index);
		    if (audio != null) {
			pendingItem = audio;
			// showDialog(3) shows the loading dialog; onPrepareDialog case 3 then reads
			// pendingItem to start the background read.
			showDialog(3);
		    }
		}
		break;
	    case 1:
		// set as ringtone selected from context menu
		if (ringtoneEnabled) {
		    // Write settings access is checked first. Without it, requestWriteSettingsPermission
		    // asks for it, and onActivityResult later continues with the storage step.
		    if (canWriteSettings()) {
			handleStoragePermission(
				PERMISSIONS_REQUEST_WRITE_STORAGE, index);
		    }
		    else {
			requestWriteSettingsPermission(
				PERMISSIONS_REQUEST_WRITE_STORAGE, index);
		    }
		}
		break;
	    case 2:
		// set as notification sound selected from context menu
		if (notificationEnabled) {
		    if (canWriteSettings()) {
			handleStoragePermission(
				PERMISSIONS_REQUEST_WRITE_NOTIFICATION_STORAGE, index);
		    }
		    else {
			requestWriteSettingsPermission(
				PERMISSIONS_REQUEST_WRITE_NOTIFICATION_STORAGE, index);
		    }
		}
		break;
	    case 3:
		// set as alarm sound selected from context menu
		if (alarmEnabled) {
		    if (canWriteSettings()) {
			handleStoragePermission(
				PERMISSIONS_REQUEST_WRITE_ALARM_STORAGE, index);
		    }
		    else {
			requestWriteSettingsPermission(
				PERMISSIONS_REQUEST_WRITE_ALARM_STORAGE, index);
		    }
		}
		break;
	    case 4:
		// share selected from context menu
		if (shareEnabled) {
		    Intent share = null;
		    if (playlist != null) {
			AudioItem audio = playlist.getItem(index);
			if (audio != null) {
			    String text = buildNowPlayingText(audio);
			    // Falls back to the app name when the built text is empty.
			    if (text.length() == 0) {
				text = getString(R.string.listening_to,
					AppIdentity.getAppName(this, appNameId));
			    }
			    share = new Intent(android.content.Intent.ACTION_SEND);
			    share.setType("text/plain");
			    share.putExtra(Intent.EXTRA_TEXT, text);
			}
			else {
			    Toast.makeText(this,
				    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		    }
		    else {
			Toast.makeText(this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		    if (share != null) {
			startActivity(share);
		    }
		}
		break;
	    case 11:
		// download and play selected from context menu
		if (playlist != null) {
		    AudioItem audio = playlist.getItem(index);
		    if (audio != null && audio.isRemote() && !audio.type.isLiveStream()) {
			// Download and play (group 11). Each PendingIntent gets its own request code from
			// IdGenerator: with flags 0, a PendingIntent that matches an existing one in action,
			// component and request code is reused with its old extras.
			int requestCode = IdGenerator.next();
			Playlist list = playlist;
			String title = audio.title;
			Intent audioIntent =
				new Intent(
					"teldedor.hausaradio.audio.action.PLAY",
					null,
					this,
					AudioService.class);
			audioIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", index);
			audioIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
			if (list != null) {
			    audioIntent.putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", list.id);
			}
			audioIntent.putExtra(
				"teldedor.hausaradio.extra.PLAYLIST_MANAGER_PREFIX",
				Audio28683_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
			    audioIntent.putExtra("teldedor.hausaradio.extra.TITLE", title);
			}
			// A pending load intent for the saved playlist file travels inside the play intent as
			// an extra, alongside the playlist id and the manager prefix.
			Intent loadRequest = Audio28683_PlaylistManager.loadIntent(
				this, "Audio28683_playlist.json");
			audioIntent.putExtra(
				"teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(
					this, IdGenerator.next(), loadRequest, 0));
			// pending intent will trigger the audio service to start playing
			PendingIntent pendingIntent = PendingIntent.getService(
				this, requestCode, audioIntent, 0);
			if (pendingIntent != null) {
			    // With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
			    // intent with the same uri and autoplay extras starts the service through the
			    // application context.
			    if (cacheService != null) {
				cacheService.startDownload(audio.uri, false, true, pendingIntent);
			    }
			    else {
				Intent intent = new Intent(
					"teldedor.hausaradio.AudioCache.action.DOWNLOAD",
					null, // no custom uri
					getApplicationContext(), // use app context
					AudioCacheService.class);
				intent.putExtra("teldedor.hausaradio.extra.FROM_URI", audio.uri);
				intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
				intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", pendingIntent);
				startService(intent);
			    }
			    logPlay = true;
			}
			else {
			    Toast.makeText(this,
				    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
		    }
		}
		break;
	    case 12:
		// download selected from context menu
		if (playlist != null) {
		    AudioItem audio = playlist.getItem(index);
		    // Only remote, non-live items are downloaded; live streams and local items are
		    // ignored.
		    if (audio != null && audio.isRemote() && !audio.type.isLiveStream()) {
			if (cacheService != null) {
			    cacheService.downloadFile(audio.uri, false);
			}
			else {
			    Intent intent = new Intent(
				    "teldedor.hausaradio.AudioCache.action.DOWNLOAD",
				    null, // no custom uri
				    getApplicationContext(), // use app context
				    AudioCacheService.class);
			    intent.putExtra("teldedor.hausaradio.extra.FROM_URI", audio.uri);
			    intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
			    startService(intent);
			}
		    }
		}
		break;
	    case 13:
		// cancel download selected from context menu
		if (playlist != null && cacheService != null) {
		    AudioItem audio = playlist.getItem(index);
		    if (audio != null) {
			cacheService.cancelDownload(audio.uri);
		    }
		}
		break;
	    case 14:
	    case 15:
		// Groups 14 and 15 both play the selected track.
		playTrack(index);
		logPlay = true;
		break;
	    case 16:
		// pause selected from context menu
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		    audioService.startIndex = 0;
		    audioService.setPlayWhenReady(false);
		    startService(new Intent(
			    audioService.getPauseAction(),
			    // no custom uri
			    null,
			    // Context
			    this,
			    // the service class
			    audioService.getClass()));
		}
		break;
	    case 17:
		// stop selected from context menu
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		    audioService.startIndex = 0;
		    audioService.setPlayWhenReady(false);
		    startService(new Intent(
			    audioService.getStopAction(),
			    // no custom uri
			    null,
			    // Context
			    this,
			    // the service class
			    audioService.getClass()));
		}
		break;
	    case 18: {
		// clear position selected from context menu
		boolean refreshList = false;
		// Clear position (group 18). For the service's current track, the player also seeks to 0.
		// For any other row only the cache service's saved position is reset, which needs a bound
		// cache service.
		if (audioService != null && playlist != null) {
		    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);
			audioService.seekTo(0);
			if (cacheService != null) {
			    cacheService.setPosition(playlist.getUri(index), 0);
			}
			refreshList = true;
		    }
		    else if (cacheService != null) {
			cacheService.setPosition(playlist.getUri(index), 0);
			refreshList = true;
		    }
		    if (refreshList) {
			RecyclerView.Adapter adapter =
				recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			}
		    }
		}
		break;
	    }
	    case 19:
		// delete selected from context menu
		if (playlist != null) {
		    AudioItem audio = playlist.getItem(index);
		    if (audio != null) {
			if (cacheService != null) {
			    cacheService.deleteCache(audio.uri);
			}
			else {
			    Intent intent = new Intent(
				    "teldedor.hausaradio.AudioCache.action.DELETE",
				    null, // no custom uri
				    getApplicationContext(), // use app context
				    AudioCacheService.class);
			    intent.putExtra("teldedor.hausaradio.extra.FROM_URI", audio.uri);
			    startService(intent);
			}
		    }
		}
		break;
	    default:
		return super.onContextItemSelected(item);
	}
	// The analytics play event is logged once after the switch, for groups 11, 14 and 15 only.
	if (logPlay) {
	    getEventName();
	    getActivityTitleForAnalytics();
	    Analytics.logEvent("Audio", "Play", "Audio28683");
	}
	return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// create broadcast manager
	broadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Audio28683_activity_title);

	// hookup audio controls
	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	if (stub != null) {
	    // -1 (View.NO_ID) leaves the inflated root with the id from its own layout instead of
	    // assigning a new one.
	    stub.setLayoutResource(R.layout.music_controls);
	    stub.setInflatedId(-1);
	    View inflated = stub.inflate();
	    if (inflated == null) {
		// inflate error, hide view
		stub.setVisibility(View.GONE);
	    }
	}

	if (playButton == null) {
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    playButton.setOnClickListener(this);
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    pauseButton.setOnClickListener(this);
	}
	ImageButton button;
	button = (ImageButton) findViewById(R.id.prev);
	if (button != null) {
	    button.setOnClickListener(this);
	}
	button = (ImageButton) findViewById(R.id.next);
	if (button != null) {
	    button.setOnClickListener(this);
	}
	button = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (button != null) {
	    button.setOnClickListener(this);
	}
	button = (ImageButton) findViewById(R.id.indicator_repeat);
	if (button != null) {
	    button.setOnClickListener(this);
	}

	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// better performance if size does not change
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (appNameId == -1) {
	    appNameId = AppIdentity.getAppNameId(this);
	}

	// track info was showing or being read
	boolean trackInfoPending;
	// These keys must match the ones written in onSaveInstanceState, including the LastBad7Html
	// spelling.
	if (savedInstanceState != null) {
	    trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
	    showingTrackInfo = trackInfoPending;
	    lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    if (pendingItem != null) {
		// A saved pendingItem means a read was running when the activity was torn down, so it
		// counts as pending. The playlist load below then passes 0 instead of one day.
		trackInfoPending = true;
	    }
	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    statusText = savedInstanceState.getString("StatusText");
	    if (statusText != null) {
		setTrackTitle(statusText);
	    }
	    progressPending =
		    savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	else {
	    trackInfoPending = false;
	}

	Intent intent = getIntent();
	if (intent != null) {
	    // -1 means no track was asked for. A value of 0 or more is played once the playlist and
	    // the service are both ready.
	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	}

	// check flags to see what we need to do
	refreshPending = false;
	// Unless the manager is already loading, the track types and files decide the path. An
	// expandable playlist is loaded from the saved file and gets the refresh menu action; any
	// other playlist is built from the resource arrays right here and shown at once.
	if (!Audio28683_PlaylistManager.isLoading(this)) {
	    playlistExpandable =
		    Playlist.isExpandable(this,
			    R.array.Audio28683_track_types,
			    R.array.Audio28683_track_files);
	    if (playlistExpandable) {
		needRefreshAction = true;
		// 1000 × 60 × 60 × 24 = 86,400,000 ms, a maximum age of one day; 0 is passed while a track
		// info dialog is showing or pending.
		loadPlaylist(!showingTrackInfo && !trackInfoPending ? 1000L * 60L * 60L * 24L : 0L);
	    }
	    else {
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.name = "Audio28683/playlist_10";
		Playlist.PlaylistExpander resources = expander.fromResources(this,
			R.array.Audio28683_track_files,
			R.array.Audio28683_track_titles,
			R.array.Audio28683_track_descriptions,
			R.array.Audio28683_track_types);
		resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
		resources.shuffleMode = getShuffleMode();
		resources.repeatMode = getRepeatMode();
		resources.className = getClass().getName();
		playlist = resources.build();
		refreshList();
	    }
	}
	else {
	    // The manager is already loading, for example after recreation. On a fresh start
	    // expandability is computed here; a restored activity has already read it from the saved
	    // state.
	    if (savedInstanceState == null) {
		playlistExpandable =
			Playlist.isExpandable(this,
				R.array.Audio28683_track_types,
				R.array.Audio28683_track_files);
		needRefreshAction = playlistExpandable;
	    }
	    // still expanding, restart progress spinner
	    if (Audio28683_PlaylistManager.isExpanding(this)) {
		startRefreshing();
	    }
	}

	// set the volume control stream type
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// hookup ad layout
	AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	// save current rotation state
	Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
	if (display != null) {
	    // Kept in displayRotation.
	    displayRotation = display.getRotation();
	}

	// no theme colors, apply builtin ones
	applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch (id) {
	    case 2:
		// track info dialog
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    @Override
			    public final void onClick(DialogInterface dialog, int which) {
				// OK and cancel both clear showingTrackInfo, so a later save does not restore the
				// dialog.
				showingTrackInfo = false;
			    }
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public final void onCancel(DialogInterface dialog) {
				showingTrackInfo = false;
			    }
			}).create();
		break;
	    case 3:
		// track info loading dialog
		ProgressDialog progressDialog = new ProgressDialog(this);
		dialog = progressDialog;
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public final void onCancel(DialogInterface dialog) {
			// Cancelling the loading dialog cancels the running read, clears the pending item and
			// removes the dialog, so the next request builds it again.
			if (pendingTask != null) {
			    pendingTask.cancel(true);
			    pendingTask = null;
			    pendingItem = null;
			    removeDialog(3);
			}
		    }
		});
		break;
	    default:
		dialog = super.onCreateDialog(id);
		break;
	}
	return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
	// force the share icon to show
	if (!shareMenuEnabled) {
	    menu.removeItem(R.id.share);
	}
	else {
	    MenuItem share = menu.findItem(R.id.share);
	    if (share != null) {
		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (share != null) {
		    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    share.setIcon(R.drawable.ic_share_black_24dp);
		}
	    }
	}
	// needRefreshAction is set only for expandable playlists. The menu item is looked up on every
	// menu creation, and a spinner requested earlier through startRefreshing is applied now.
	if (needRefreshAction) {
	    // needed on each creation
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if (progressPending) {
		startRefreshing();
	    }
	}
	else {
	    // nothing to refresh, remove action
	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
	// stop hidden async tasks
	if (pendingTask != null) {
	    // A running read is cancelled and both pending fields are cleared, so no pending read
	    // outlives the activity.
	    pendingTask.cancel(true);
	    pendingTask = null;
	}
	pendingItem = null;
	audioService = null;
	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean success;
	switch (item.getItemId()) {
	    case R.id.goto_current_track:
		Toast.makeText(this,
			R.string.no_current_track, Toast.LENGTH_LONG).show();
		success = true;
		break;
	    case R.id.refresh:
		saveListPosition();
		expandPlaylist();
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Refresh", "Audio28683");
		success = true;
		break;
	    case R.id.repeat_mode_all:
		if (playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    success = true;
		}
		else {
		    success = false;
		}
		break;
	    case R.id.repeat_mode_off:
		if (playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.OFF, null);
		    success = true;
		}
		else {
		    success = false;
		}
		break;
	    case R.id.repeat_mode_single:
		if (playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    success = true;
		}
		else {
		    success = false;
		}
		break;
	    case R.id.share:
		String text = "";
		// When the service is prepared, the share text uses its now playing text plus a shareable
		// link of the current item. Otherwise buildNowPlayingText describes the playlist's current
		// item, the one that plays next. The app name is the last fallback.
		if (audioService != null && audioService.isPrepared()) {
		    String title = audioService.getNowPlayingText();
		    if (title != null && title.length() > 0 &&
			    !title.equals(getString(R.string.no_track))) {
			text = getString(R.string.listening_to, title);
		    }
		    AudioItem current = audioService.getCurrentItem();
		    if (current != null && current.isShareableLink()) {
			if (text.length() > 0) {
			    text += " ";
			}
			text += current.uri;
		    }
		}
		else if (playlist != null &&
			playlist.getCurrentIndex() != -1) {
		    // show what will play next
		    text = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
		    text = getString(R.string.listening_to,
			    AppIdentity.getAppName(this, appNameId));
		}
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(share);
		success = true;
		break;
	    case R.id.shuffle_mode_off:
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		// success stays false for both shuffle items, so super.onOptionsItemSelected also receives
		// them after the mode is set.
		success = false;
		break;
	    case R.id.shuffle_mode_on:
		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		success = false;
		break;
	    case R.id.stop:
		if (audioService != null) {
		    startService(new Intent(
			    audioService.getStopAction(),
			    // no custom uri
			    null,
			    // Context
			    this,
			    // the service class
			    audioService.getClass()));
		}
		success = true;
		break;
	    default:
		success = false;
		break;
	}
	if (!success) {
	    success = super.onOptionsItemSelected(item);
	}
	return success;
    }

    @Override
    public void onPause() {
	super.onPause();

	// The scroll position, playback state and current index are saved on every pause.
	saveListPosition();
	// onRetainCustomNonConfigurationInstance sets this back to true when the system keeps the
	// instance for a configuration change.
	retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	View view;
	TextView textView;
	int visibility;
	switch (id) {
	    case 2:
		// The artist, album, year, shoutcast and description sections each have a heading, a
		// separator line and a text view. All three are hidden when the field is null or empty,
		// and an empty title shows track_has_no_title.
		if (showingTrackInfo && trackInfoView != null) {
		    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    if (textView != null) {
			textView.setText(trackInfoTitle != null &&
				trackInfoTitle.length() > 0 ?
				trackInfoTitle :
				getString(R.string.track_has_no_title));
		    }
		    view = trackInfoView.findViewById(R.id.artist_heading);
		    if (view != null) {
			visibility = (trackInfoArtist != null &&
				trackInfoArtist.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    view = trackInfoView.findViewById(R.id.artist_line);
		    if (view != null) {
			visibility = (trackInfoArtist != null &&
				trackInfoArtist.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    if (textView != null) {
			if (trackInfoArtist != null &&
				trackInfoArtist.length() > 0) {
			    textView.setText(trackInfoArtist);
			    textView.setVisibility(View.VISIBLE);
			}
			else {
			    textView.setVisibility(View.GONE);
			}
		    }
		    view = trackInfoView.findViewById(R.id.album_heading);
		    if (view != null) {
			visibility = (trackInfoAlbum != null &&
				trackInfoAlbum.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    view = trackInfoView.findViewById(R.id.album_line);
		    if (view != null) {
			visibility = (trackInfoAlbum != null &&
				trackInfoAlbum.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		    if (textView != null) {
			if (trackInfoAlbum != null &&
				trackInfoAlbum.length() > 0) {
			    textView.setText(trackInfoAlbum);
			    textView.setVisibility(View.VISIBLE);
			}
			else {
			    textView.setVisibility(View.GONE);
			}
		    }
		    view = trackInfoView.findViewById(R.id.year_heading);
		    if (view != null) {
			visibility = (trackInfoYear != null &&
				trackInfoYear.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    view = trackInfoView.findViewById(R.id.year_line);
		    if (view != null) {
			visibility = (trackInfoYear != null &&
				trackInfoYear.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		    if (textView != null) {
			if (trackInfoYear != null &&
				trackInfoYear.length() > 0) {
			    textView.setText(trackInfoYear);
			    textView.setVisibility(View.VISIBLE);
			}
			else {
			    textView.setVisibility(View.GONE);
			}
		    }
		    view = trackInfoView.findViewById(R.id.shoutcast_heading);
		    if (view != null) {
			visibility = (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    view = trackInfoView.findViewById(R.id.shoutcast_line);
		    if (view != null) {
			visibility = (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    if (textView != null) {
			if (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0) {
			    textView.setText(trackInfoShoutcast);
			    textView.setVisibility(View.VISIBLE);
			}
			else {
			    textView.setVisibility(View.GONE);
			}
		    }
		    view = trackInfoView.findViewById(R.id.description_heading);
		    if (view != null) {
			visibility = (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    view = trackInfoView.findViewById(R.id.description_line);
		    if (view != null) {
			visibility = (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) ?
				View.VISIBLE : View.GONE;
			view.setVisibility(visibility);
		    }
		    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		    if (textView != null) {
			if (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) {
			    textView.setText(trackInfoDescription);
			    textView.setVisibility(View.VISIBLE);
			    // restore the scroll position of the description
			    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			    if (scrollView != null) {
				// The scroll is posted so it runs after the dialog has laid out its text; an
				// earlier scrollTo is limited by content not yet measured. trackInfoScrollY is 0
				// for a new read and the saved offset after a restore.
				scrollView.post(new Runnable() {
				    @Override
				    public final void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				    }
				});
			    }
			}
			else {
			    textView.setVisibility(View.GONE);
			}
		    }
		}
		break;
	    case 3:
		// Picks a reader by item type. A live stream uses BadHtmlTask, unless its uri equals
		// lastBadHtml, in which case an empty result is shown at once. A local asset uses
		// AssetInfoTask on an opened AssetFileDescriptor, and anything else uses AudioInfoTask on
		// the uri. The task is kept in pendingTask so the dialog's cancel and onDestroy can stop
		// it.
		final AudioItem item = pendingItem;
		if (item != null) {
		    if (item.type.isLiveStream()) {
			if (isDifferentFromLastBad(item.uri)) {
			    TrackInfoTask.Listener listener =
				    new Audio28683$16(this, item);
			    pendingItem = item;
			    BadHtmlTask htmlTask = new BadHtmlTask(listener);
			    pendingTask = htmlTask;
			    htmlTask.execute(new String[]{item.uri});
			}
			else {
			    showTrackInfo(item, FetchResult.empty());
			}
		    }
		    else {
			pendingItem = item;
			TrackInfoCallback listener =
				new Audio28683$17(this, item);
			if (item.isAsset()) {
			    // its a local asset
			    AssetInfoTask assetTask = new AssetInfoTask(listener);
			    pendingTask = assetTask;
			    try {
				String filename = item.uri;
				String folder = playlist != null ? playlist.folder : null;
				// Example: folder "audio" and uri "intro.mp3" open "audio/intro.mp3"; a null or
				// empty folder opens the uri as given.
				if (folder != null && !"".equals(folder)) {
				    filename = folder + "/" + filename;
				}
				// read file info using the asset descriptor
				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
			    }
			    catch (IOException e) {
				// error opening file
				e.printStackTrace();
				// On failure, the pending read is cleared and, on the UI thread, the loading dialog
				// gives way to the item's title and description.
				pendingTask = null;
				pendingItem = null;
				if (handler != null) {
				    handler.post(new Audio28683$18(this, item));
				}
			    }
			}
			else {
			    // its a url
			    AudioInfoTask urlTask = new AudioInfoTask(listener);
			    pendingTask = urlTask;
			    urlTask.execute(new String[]{item.uri});
			}
		    }
		}
		else {
		    // Without a pending item, the loading dialog is removed with a toast that no info came.
		    if (handler != null) {
			handler.post(new Audio28683$19(this));
		    }
		}
		break;
	    default:
		break;
	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// update shuffle mode
	MenuItem item = menu.findItem(R.id.shuffle_mode);
	// The checked shuffle entry is shuffle_mode_off for SEQUENTIAL and shuffle_mode_on for
	// anything else. The repeat entry defaults to repeat_mode_off for OFF or any unlisted mode.
	if (item != null) {
	    SubMenu submenu = item.getSubMenu();
	    if (submenu != null) {
		Playlist.ShuffleMode mode = getShuffleMode();
		item = submenu.findItem(mode ==
			Playlist.ShuffleMode.SEQUENTIAL ?
			R.id.shuffle_mode_off :
			R.id.shuffle_mode_on);
		if (item != null) {
		    item.setChecked(true);
		}
	    }
	}
	// update repeat mode
	item = menu.findItem(R.id.repeat_mode);
	if (item != null) {
	    SubMenu submenu = item.getSubMenu();
	    if (submenu != null) {
		Playlist.RepeatMode mode = getRepeatMode();
		int id = R.id.repeat_mode_off;
		switch (mode) {
		    case ONE_TRACK:
			id = R.id.repeat_mode_single;
			break;
		    case ALL_TRACKS:
			id = R.id.repeat_mode_all;
			break;
		    default:
			break;
		}
		item = submenu.findItem(id);
		if (item != null) {
		    item.setChecked(true);
		}
	    }
	}
	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
	    int[] grantResults) {
	// grantResults is empty when the request was interrupted, which counts as a refusal.
	// setAsRingtone uses the pendingTrackIndex stored when the request began.
	switch (requestCode) {
	    case PERMISSIONS_REQUEST_WRITE_STORAGE: // storage permission for ringtone result
		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	    case PERMISSIONS_REQUEST_WRITE_NOTIFICATION_STORAGE: // storage permission for notification result
		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	    case PERMISSIONS_REQUEST_WRITE_ALARM_STORAGE: // storage permission for alarm result
		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		}
		break;
	    default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	// The pending request is cleared after every result, granted or not, including codes passed on
	// to super.
	permissionRequestCode = -1;
	pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
	super.onRestart();

	// Only expandable playlists are refreshed on restart. Status EXPANDED rebuilds the playlist
	// from resources, SAVED reloads the saved file with a one-day maximum age, and other statuses
	// do nothing.
	if (playlistExpandable) {
	    AdManager.onActivityRestart();
	    PlaylistStatus status = Audio28683_PlaylistManager.getStatus(this);
	    if (status == PlaylistStatus.EXPANDED) {
		// expand the playlist
		expandPlaylist();
		return;
	    }
	    if (status == PlaylistStatus.SAVED) {
		loadPlaylist(1000L * 60L * 60L * 24L);
	    }
	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// pendingItem is saved only while a read is running, and the scroll offset only while the info
	// dialog is showing; onCreate reads back the same keys.
	if (pendingItem != null) {
	    outState.putParcelable("GettingTrackInfo", pendingItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null) {
	    View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    if (scrollView != null) {
		trackInfoScrollY = scrollView.getScrollY();
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	}
	outState.putString("TrackInfoTitle", trackInfoTitle);
	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	outState.putString("TrackInfoArtist", trackInfoArtist);
	outState.putString("TrackInfoYear", trackInfoYear);
	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString("TrackInfoDescription", trackInfoDescription);
	outState.putBoolean("StartProgressWhenActionReady", progressPending);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
	super.onStart();
	// playerType is read again from PodcastPreferences on every start.
	playerType = PodcastPreferences.getDefaultPlayMode(this);
	// only bind if audio service is not yet bound
	if (!serviceBound && !bindRequested) {
	    bindRequested = true;
	    Intent intent = new Intent(
		    "teldedor.hausaradio.audio.action.START",
		    // no custom uri
		    null,
		    // Context
		    this,
		    // the service class
		    AudioService.class);
	    intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
	    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}
	if (audioReceiver == null) {
	    // audio service broadcast updates
	    IntentFilter filter =
		    new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
	    filter.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
	    filter.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
	    filter.addAction("teldedor.hausaradio.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    audioReceiver = new AudioServiceReceiver();
	    if (audioReceiver != null) {
		broadcastManager.registerReceiver(audioReceiver, filter);
	    }
	}
	if (ringtoneReceiver == null) {
	    // set ringtone service broadcast updates
	    IntentFilter filter =
		    new IntentFilter("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("teldedor.hausaradio.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    ringtoneReceiver = new SetRingtoneReceiver();
	    if (ringtoneReceiver != null) {
		broadcastManager.registerReceiver(ringtoneReceiver, filter);
	    }
	}
	if (playlistReceiver == null) {
	    // playlist manager broadcast updates
	    IntentFilter filter =
		    new IntentFilter("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistReceiver = new PlaylistManagerReceiver();
	    if (playlistReceiver != null) {
		broadcastManager.registerReceiver(playlistReceiver, filter);
	    }
	}
	// show track info
	updateSeekBar();
    }

    @Override
    public void onStop() {
	super.onStop();

	// save playlist on stop
	if (playlistExpandable && !Audio28683_PlaylistManager.isSaving(this)) {
	    // Skipped while the manager is already saving, so two saves of the same file do not
	    // overlap.
	    savePlaylist();
	}

	if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
	}

	if (serviceBound || bindRequested) {
	    // we have it bound, leave it running
	    unbindService(audioConnection);
	    // Both flags are reset, so the next onStart binds again.
	    serviceBound = false;
	    bindRequested = false;
	}

	if (audioReceiver != null) {
	    broadcastManager.unregisterReceiver(audioReceiver);
	    audioReceiver = null;
	}
	if (ringtoneReceiver != null) {
	    broadcastManager.unregisterReceiver(ringtoneReceiver);
	    ringtoneReceiver = null;
	}
	if (playlistReceiver != null) {
	    broadcastManager.unregisterReceiver(playlistReceiver);
	    playlistReceiver = null;
	}

	// The cached views are dropped so they are looked up again after the next start, and any
	// spinner is removed.
	trackTitleView = null;
	seekBar = null;
	stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
	// if we have a matching color, apply it
	if (titleColor != -1) {
	    // track last set
	    toolbarColor = titleColor;
	    // Only a real title color (-1 means none) paints the control bar. The body color always
	    // goes to applyThemeColors, where -1 selects the toolbar theme.
	    LinearLayout bottomLayout =
		    (LinearLayout) findViewById(R.id.music_controls);
	    if (bottomLayout != null) {
		bottomLayout.setBackgroundColor(toolbarColor);
	    }
	}
	// apply theme colors
	applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (!"teldedor.hausaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
		"teldedor.hausaradio.SetRingtoneService.ERROR".equals(action);
	    }
	}
    }

    // handles playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    Playlist p;
	    if ("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// Computed before playlist is replaced. It is true when the service has no playlist or
		// holds the same list as the old one, and in that case the service is given the new object
		// too.
		boolean sameList = audioService != null
			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		// The modes are read before the swap, so the saved user modes override whatever the loaded
		// file carries.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		p = Audio28683_PlaylistManager.getPlaylist();
		if (p != null) {
		    // make sure we have the current track etc
		    playlist = p;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    // forward the playlist object to the service
		    syncServicePlaylist(playlist);
		    refreshList();
		    updateShuffleIndicator(getShuffleMode());
		    updateRepeatIndicator(getRepeatMode());
		    // The loaded playlist is written back after syncing. The expanded branch below does
		    // not save, because expandPlaylist asked the manager to save after expanding.
		    savePlaylist();
		    if (sameList) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		    }
		    updateSeekBar();

		    // A paused track of this list gets the blinking time again, as in onServiceConnected.
		    if (audioService != null && isPlayingPlaylist() &&
			    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			if (blinker != null) {
			    blinker.start();
			}
		    }
		}
	    }
	    else if ("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// no saved playlist, build it
		expandPlaylist();
	    }
	    else if ("teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		// Same steps as PLAYLIST_LOADED apart from saving and the seek bar update; afterwards the
		// spinner started by expandPlaylist is stopped.
		boolean sameList = audioService != null
			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		p = Audio28683_PlaylistManager.getPlaylist();
		if (p != null) {
		    // make sure we have the current track etc
		    playlist = p;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    // forward the playlist object to the service
		    syncServicePlaylist(playlist);
		    refreshList();
		    updateShuffleIndicator(getShuffleMode());
		    updateRepeatIndicator(getRepeatMode());
		    if (sameList) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		    }
		}
		// hide progress spinner
		stopRefreshing();
	    }
	    else if (!"teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
		    && "teldedor.hausaradio.Audio28683.PlaylistManager.broadcast.ERROR".equals(action)) {
		// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops the spinner;
		// other errors leave the UI as it is.
		String status = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS");
		if (status != null) {
		    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    switch (playlistStatus) {
			case ERROR_EXPANDING:
			    stopRefreshing();
			    break;
			default:
			    break;
		    }
		}
	    }
	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
    }

    // handles audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    String status;
	    // Broadcasts from the service are ignored unless it is playing this activity's playlist,
	    // so playback of another list does not change these controls.
	    if (!isPlayingPlaylist()) {
		return;
	    }
	    if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
		status = intent.getStringExtra("teldedor.hausaradio.extra.STATE");
		intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
		// The STATE extra must hold a PlaybackState name; valueOf throws for null or any other
		// string.
		switch (AudioService.PlaybackState.valueOf(status)) {
		    // Preparing shows the new title and the pause button, and resets the position to 0:00
		    // before the track has a duration.
		    case Preparing:
			// show the track title
			if (audioService != null) {
			    setTrackTitle(audioService.getNowPlayingText());
			}
			// show the pause button
			updatePlayPauseButtons(true);
			stopBlink();
			// set current to 0
			if (seekBar != null) {
			    seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
			break;
		    // Stopped resets the bar and shows the play button. A shown title is cleared to empty,
		    // while the no_track placeholder is kept.
		    case Stopped:
			if (seekBar == null) {
			    seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			if (seekBar != null) {
			    seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
			updatePlayPauseButtons(false);
			stopBlink();
			if (statusText != null &&
				!statusText.equals(getString(R.string.no_track))) {
			    // clear track title
			    setTrackTitle("");
			}
			break;
		    case Playing:
			// Playing goes through updateSeekBar, which sets the duration and starts the
			// once-a-second progress updates.
			updateSeekBar();
			updatePlayPauseButtons(true);
			stopBlink();
			break;
		    case Paused:
			updatePlayPauseButtons(false);
			if (blinker != null) {
			    blinker.start();
			}
			break;
		    default:
			break;
		}
		// refresh the list
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// After any state change the list is redrawn, so rows can show the new state.
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	    else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
		if (seekBar != null) {
		    // SEEK_POSITION is in milliseconds, the same unit as the seek bar's max taken from
		    // getDuration.
		    int position = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(position);
		    setCurrentTime(TimeFormatter.formatMillis(position));
		}
	    }
	    else if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String title = intent.getStringExtra("teldedor.hausaradio.extra.NOW_PLAYING_TEXT");
		// A title that arrives while the service is already stopped becomes an empty string,
		// unless the placeholder is shown. A missing or empty title shows no_track.
		if (title != null && title.length() != 0) {
		    // playback might have been stopped immediately after starting
		    if (audioService != null &&
			    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
			    statusText != null &&
			    !statusText.equals(getString(R.string.no_track))) {
			// clear track title
			title = "";
		    }
		}
		else {
		    title = getString(R.string.no_track);
		}

		setTrackTitle(title);
	    }
	    else if (!"teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action)
		    && "teldedor.hausaradio.broadcast.ERROR".equals(action)) {
		// The service's error message is shown in the title line.
		status = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
		if (status != null) {
		    setTrackTitle(status);
		}
	    }
	}
    }

    // syncs the cache states of the playlist items with the player and the cached files
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * owner must be assigned before execute, because doInBackground and onPostExecute read its
	 * playlist, services and recyclerView.
	 */
	Audio28683 owner;

	@Override
	protected final Boolean doInBackground(Void... params) {
	    // Returns true when any cache entry was changed, so onPostExecute can redraw the list.
	    // With a service, it also tracks the playing item and starts queued downloads; without
	    // one, it only reconciles the downloaded flags with the files on disk.
	    boolean changed = false;
	    if (owner.playlist != null && owner.cacheService != null) {
		boolean storageAvailable = NetworkPolicy.isStorageAvailable();
		boolean startDownloads = NetworkPolicy.isDownloadAllowed();
		String id;
		CacheItem item;
		CacheItem.CacheState state;
		int size = owner.playlist.size();
		if (owner.audioService != null) {
		    boolean playingAudio = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
		    boolean playing;
		    // When the service plays another list, playingAudio is false, so no row is treated as
		    // playing below, whatever isSameAs returns.
		    AudioItem playingItem = playingAudio ? owner.audioService.getCurrentItem() : AudioItem.empty();
		    for (int i = 0; i < size && !isCancelled(); i++) {
			AudioItem audio = owner.playlist.getItem(i);
			if (audio != null) {
			    id = audio.uri;
			    playing = audio.isSameAs(playingItem);
			    // Example: a flagged entry whose file was deleted loses its flag. An unflagged
			    // DOWNLOADED entry becomes flagged when its file exists, or drops to NONE when it
			    // does not.
			    if (owner.cacheService.isDownloaded(id)) {
				item = owner.cacheService.getCacheItem(id);
				if (item.flagged) {
				    if (!(storageAvailable && owner.isCachedFileAvailable(item.fileName))) {
					// cached file is gone, clear the flag
					owner.cacheService.setFlagged(id, false);
					changed = true;
				    }
				}
				else if (item.state == CacheItem.CacheState.DOWNLOADED) {
				    if (storageAvailable && owner.isCachedFileAvailable(item.fileName)) {
					owner.cacheService.setFlagged(id, true);
				    }
				    else {
					// downloaded but no local file
					owner.cacheService.setStatus(id, CacheItem.CacheState.NONE);
				    }
				    changed = true;
				}
				state = item.state;
				// Queued entries start downloading when the network policy allows it, skipping
				// live streams and local items.
				if (startDownloads && state == CacheItem.CacheState.QUEUED) {
				    // queued for download, skip live streams
				    if (audio.isRemote() && !audio.type.isLiveStream()) {
					owner.cacheService.downloadFile(audio.uri, false);
				    }
				}
				else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
					&& (!playingAudio || !playing)) {
				    // last played item is not playing now
				    owner.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
				    // An entry still marked PLAYING or STREAMING for a row that is not the
				    // service's current item is set to STOPPED.
				    changed = true;
				}
			    }
			    // update playing/streaming state
			    if (playingAudio && playing) {
				// The current row's entry follows the service: STREAMING or PLAYING while playing,
				// PAUSED when paused. In any other state it is left unchanged.
				CacheItem.CacheState newState;
				if (owner.audioService.isPlaying()) {
				    if (owner.audioService.isStreaming()) {
					newState = CacheItem.CacheState.STREAMING;
				    }
				    else {
					newState = CacheItem.CacheState.PLAYING;
				    }
				}
				else {
				    if (!owner.audioService.isPaused()) {
					continue;
				    }
				    newState = CacheItem.CacheState.PAUSED;
				}
				owner.cacheService.setStatus(id, newState);
				changed = true;
			    }
			}
		    }
		}
		else {
		    // no active audio service
		    for (int i = 0; i < size && !isCancelled(); i++) {
			// Without a service, flags are only reconciled with the files and play states are not
			// touched.
			AudioItem audio = owner.playlist.getItem(i);
			if (audio != null) {
			    id = audio.uri;
			    if (owner.cacheService.isDownloaded(id)) {
				item = owner.cacheService.getCacheItem(id);
				if (item.flagged) {
				    if (storageAvailable && owner.isCachedFileAvailable(item.fileName)) {
					continue;
				    }
				    // cached file is gone, clear the flag
				    owner.cacheService.setFlagged(id, false);
				}
				else {
				    if (item.state != CacheItem.CacheState.DOWNLOADED) {
					continue;
				    }
				    if (storageAvailable && owner.isCachedFileAvailable(item.fileName)) {
					owner.cacheService.setFlagged(id, true);
				    }
				    else {
					// downloaded but no local file
					owner.cacheService.setStatus(id, CacheItem.CacheState.NONE);
				    }
				}
				changed = true;
			    }
			}
		    }
		}
	    }
	    return changed;
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Boolean result) {
	    // The list is redrawn only when the task ran to the end and changed something.
	    if (!isCancelled() && result && owner.recyclerView != null) {
		RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    }
}
