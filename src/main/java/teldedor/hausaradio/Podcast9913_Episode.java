/*
 * Shows one podcast episode taken from a Playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for downloads, per-file cache status and saved positions, and
 * registers three local broadcast receivers; onStop undoes all of this. loadTrack fills the views
 * for trackIndex, while setupSeekBar, syncPlaybackState and the receivers keep the seek bar, time
 * text, status line, play/pause buttons and menus in step with the services. Either service may
 * connect after the UI is built, so nearly every step null-checks playlist, audioService and
 * audioCacheService and refreshes again when a connection arrives.
 */
package teldedor.hausaradio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Builds on AndromoActivity by overriding its hooks for analytics names, toolbar use, parent
 * reachability and content view. The fields below hold the displayed track, view references that
 * are looked up lazily with findViewById, and the connection state of both services.
 */
public class Podcast9913_Episode extends AndromoActivity {
    // Saved instance state keys
    private static final String STATE_TRACK = "Track";

    // Context menu item IDs
    private static final int CM_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_MENU_ITEM_DOWNLOAD = 12;
    private static final int CM_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CM_MENU_ITEM_PLAY = 14;
    private static final int CM_MENU_ITEM_PLAY_FILE = 15;
    private static final int CM_MENU_ITEM_PAUSE = 16;
    private static final int CM_MENU_ITEM_STOP = 17;
    private static final int CM_MENU_ITEM_REWIND = 18;
    private static final int CM_MENU_ITEM_DELETE_DOWNLOAD = 19;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Stays -1 until onCreate looks up this activity's index; loadTrack then uses it to name the
     * analytics event.
     */
    int episodeId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown yet. loadTrack
     * changes it, and only for an index whose item exists. onCreate can also restore it from saved
     * state, and onSaveInstanceState stores it under STATE_TRACK.
     */
    private int trackIndex = -1;
    /**
     * Playlist the episode belongs to. It comes from Podcast9913_PlaylistManager in onStart and
     * onNewIntent, or from the audio service's playlist when the service already holds an equal
     * one or one started by this class.
     */
    private Playlist playlist;
    /**
     * Options menu items that stay null until onCreateOptionsMenu runs. Both updateMenuItems and
     * onPrepareOptionsMenu change their visibility, so each must check for null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean showShareButton = true;
    private int toolbarColor;
    /**
     * A single helper shared by all instances, used only to decide whether the parent activity can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * Static flag that controls the download options. When it is false, onPrepareOptionsMenu hides
     * download, cancel and delete, and onCreateContextMenu leaves out the download entries for
     * remote tracks.
     */
    private static boolean downloadEnabled;

    /**
     * Tint for the play/pause icons and the time, status, track and date texts. applyAccentColor
     * replaces it with the toolbar theme's foreground colour or with a colour passed in; this
     * literal is kept only if neither is available.
     */
    private int accentColor = 0xDFFFFFFF;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * Play mode passed to playTrack by the play button and by the play-file context item. onStart
     * replaces it with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private final Handler handler = new Handler();
    /**
     * Toggles the current-time text on and off through the runnable set up in the constructor.
     * stopBlinking starts it and startBlinking stops it.
     */
    private BlinkScheduler blinker;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The Connected flags become true only in onServiceConnected. The BindRequested flags are set
     * before bindService, so onStart does not bind twice while a connection is pending, and onStop
     * unbinds even if no connection was ever made.
     */
    private boolean audioServiceConnected;
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Visibility the blinker applies on its next run; each run flips it.
     */
    private boolean blinkVisible;
    /**
     * Self-rescheduling runnable. setupSeekBar posts it on the seek bar, and it reposts itself
     * every 1000 ms only while the service is playing.
     */
    private Runnable progressUpdater;

    // Set up the blinking of the current time and the periodic progress update
    public Podcast9913_Episode() {
        super();
        // The blink step does nothing until currentTimeText has been looked up by setCurrentTime
        // or onStart. After that, each run alternates the text between VISIBLE and INVISIBLE.
        blinker = new BlinkScheduler(new Runnable() {
            @Override
            public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Moves the seek bar to the service position only when the service is playing or paused
        // this playlist's track trackIndex. When another track is playing, the bar is left alone
        // but the loop keeps polling.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // The playlist check uses isSamePlaylist instead of reference equality, so an
                    // equal playlist held by the service counts as the same one.
                    boolean isCurrentTrackPlaying = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                                    (audioService.trackIndex == trackIndex);
                    if (isCurrentTrackPlaying) {
                        final int currentPosition = audioService.getCurrentPosition();
                        // A position of zero or less resets the bar and shows "0:00" instead of
                        // formatting the value.
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // When playback pauses or stops, the next run does not repost, which ends the
                    // loop. setupSeekBar starts it again once the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast9913_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent is reachable when the shared helper confirms it for this activity under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity () {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    /**
     * String array resource consulted by the base class to find this activity's parent classes.
     */
    @Override
    public String [] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Handle being woken from suspension
    @Override
    public void onResume() {
        super.onResume();
    }

    // Handle being suspended
    @Override
    public void onPause() {
        // Call superclass
        super.onPause();
    }

    // Handle the activity's creation
    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Call superclass
        super.onCreate (savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title and the analytics title both come from the same string resource.
        setToolbarTitle(R.string.Podcast9913_activity_title);

        // Inflate the playback controls
        ViewStub controlsLayout = (ViewStub) findViewById (R.id.music_controls);
        // Replaces the music_controls stub with the episode_controls layout. If inflation returns
        // no view, the stub is hidden so it takes no space.
        if (controlsLayout != null) {
            controlsLayout.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout and
            // findViewById(R.id.music_controls) in onToolbarSwatchReady refers to that layout.
            controlsLayout.setInflatedId(-1);
            if (controlsLayout.inflate() == null) {
                controlsLayout.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null and then registered for context menus. A
        // long press on play, pause or the button strip opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Generate identity information
        if (episodeId == -1) {
            // Resolves this activity's numeric index from its class name; the value ends up in the
            // analytics event name in loadTrack.
            episodeId = AppIdentity.getActivityIndex (this, "teldedor.hausaradio.Podcast9913");
        }

        // Load any saved state from previous instances of this Activity
        if (savedInstanceState != null) {
            // Restore the track index
            trackIndex = savedInstanceState.getInt (STATE_TRACK);

            // If there is a playlist, load items
            if ((playlist != null) && (trackIndex != -1)) {
                // This runs only if playlist was set before onCreate; otherwise onStart loads the
                // restored trackIndex once the playlist is fetched.
                loadTrack (trackIndex);
            }
        }

        // If a playlist is present but no track index was restored, read the track index from the intent
        if ((playlist != null) && (trackIndex == -1)) {
            // The TRACK_INDEX extra defaults to -1. loadTrack(-1) changes nothing when
            // playlist.getItem returns null for it.
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra ("TRACK_INDEX", -1);

                // Get the current playlist
                playlist = Podcast9913_PlaylistManager.getCurrentPlaylist();

                // The playlist has just been replaced from the manager, so the index from the
                // intent is resolved against the manager's current playlist.
                loadTrack (index);
            }
        }

        // The ad is loaded into contentAdLayout now, and loaded again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
        AdManager.loadAd (this, adLayout);

        // Redirect media volume control to this activity
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // -1 means the colour is taken from the toolbar theme; onToolbarSwatchReady calls this
        // again later with the palette's foreground colour.
        applyAccentColor(-1);
    }

    /**
     * Compares the playlist's own current index with the displayed track; it does not ask the
     * service whether anything is playing.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the service holds an equal playlist and its trackIndex is the displayed
     * track; it says nothing about playing versus paused. Callers use a true result to know
     * audioService is non-null.
     */
    private boolean isCurrentPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
               (audioService.trackIndex == trackIndex);
    }

    /**
     * Like isCurrentPlaying but ignores the track index. It guards rewind and stop, which act on
     * whatever track the service has.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The parameter shadows the playerType field, so only the STREAM test below uses it. Local or
     * asset tracks and cached remote tracks always play directly. Uncached remote tracks are
     * streamed in STREAM mode, and in any other mode are downloaded with autoplay if canDownload
     * allows it. Live streams match no branch.
     */
    private void playTrack(PlayerType playerType)
    {
        // Hand the playlist to the audio service and request playback of the selected track
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // Tell the audio service to play the contents of the playlist
            if (audioService != null) {
                // Hands over the displayed playlist before the PLAY intent is sent, so the
                // TRACK_INDEX extra points into this playlist. This step is skipped when the
                // service is not yet bound.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            // Request playback of the track
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                Intent playIntent;

                if (track.isLocal() || track.isAsset()) {
                    // Play the track directly
                    playIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                    // The PLAY intent carries the seek bar position in milliseconds as SEEK_TO,
                    // and the cache service records the same value. Playback therefore resumes
                    // where the user left the bar, for example 90000 for 1:30.
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(track.uri, seekTo);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startPlayerService(playIntent);
                }
                else if (!track.isLiveStream() && track.isRemote()) {
                    if (audioCacheService != null) {
                        // If the track is cached, play the cached file
                        if (audioCacheService.hasCachedFile(track.uri)) {
                            // If the service is already streaming this same uri, the status shows
                            // STREAMING; otherwise it shows PLAYING because a cached file will be
                            // played.
                            playIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            playIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTo);
                            audioCacheService.setPosition(track.uri, seekTo);
                            // audioService.getCurrentItem() is dereferenced without a null check.
                            // The condition assumes the service has a current item whenever it is
                            // bound.
                            updateStatusText (audioService != null && isCurrentFile (audioService.getCurrentItem ().uri) &&
                                              audioService.isStreaming () ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startPlayerService (playIntent);
                        }
                        else {
                            // Uses the playTrack parameter: the stream context item always passes
                            // STREAM, while the play button passes the preference-driven field.
                            if (playerType == PlayerType.STREAM) {
                                playIntent = new Intent ("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra ("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra ("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                playIntent.putExtra ("teldedor.hausaradio.extra.SEEK_TO", seekTo);
                                audioCacheService.setPosition (track.uri, seekTo);
                                // The status shows PLAYING only if the service is already playing
                                // a cached copy of this uri; otherwise it shows STREAMING.
                                updateStatusText (audioService != null && isCurrentFile (audioService.getCurrentItem ().uri) &&
                                                  audioService.isPlayingCachedFile () ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startPlayerService (playIntent);
                            }
                            else if (canDownload (track.uri)) {
                                // This is the download path. The seek position is saved first so
                                // playback can resume from it. downloadFile returns false when it
                                // cannot start, which shows a toast. If external storage is not
                                // available, no download is attempted.
                                String audioUri = track.uri;
                                if ((audioUri != null) && (audioUri.length() > 0)) {
                                    if (NetworkPolicy.isStorageAvailable()) {
                                        audioCacheService.setPosition (track.uri, getSeekProgress ());
                                        if (!audioCacheService.downloadFile (audioUri, true)) {
                                            Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show ();
                                        }
                                    }
                                    else {
                                        Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show ();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Start service
    private void startPlayerService(Intent intent)
    {
        // The PLAY intent goes to startService first, so the service runs on its own and outlives
        // the binding. The same intent is then used to bind if no connection exists.
        startService(intent);

        // With no connection, setupSeekBar runs later from audioConnection.onServiceConnected.
        // With an existing connection, the bar is refreshed right away.
        if (!audioServiceConnected) {
            // Bind to the service so that activity visibility logic will apply via onStart, onStop
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    // Add an item to the context menu
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        // Skips ids already present, so a repeated call for the same id does not produce duplicate
        // entries.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    /**
     * The status view is looked up once and cached. onStop clears the cached reference, so the
     * next call looks it up again.
     */
    private void updateStatusText (final CacheItem.CacheState cacheStatus) {
        if (statusText == null)
            statusText = (TextView) findViewById (R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show an empty status line; every other state shows the label from
            // CacheState.getLabel.
            if ((cacheStatus == CacheItem.CacheState.STOPPED) || (cacheStatus == CacheItem.CacheState.READY))
                statusText.setText ("");
            else
                statusText.setText (cacheStatus.getLabel(this));
        }
    }

    /**
     * Writes free text such as the buffering, deleted, error or download progress messages,
     * bypassing the state labels.
     */
    private void setStatusMessage (final String message) {
        if (statusText == null)
            statusText = (TextView) findViewById (R.id.status_text);
        if (statusText != null) {
            statusText.setText (message);
        }
    }

    // Load a track of the current playlist
    private void loadTrack (int index) {
        // Fills every episode view from playlist.getItem(index). Nothing changes, and trackIndex
        // keeps its value, when there is no playlist or no item at that index. It then refreshes
        // status, download progress, seek position, duration, menus and play/pause state, in that
        // order.
        if (playlist == null) {
            return;
        }

        // Get the track
        AudioItem track = playlist.getItem (index);
        if (track != null) {
            // Remember the track index
            trackIndex = index;

            // Get the strings to populate
            String title = track.title;
            String description = track.description;
            String date = "";
            // The feed date is shown relative to now at minute resolution, with abbreviated units
            // and month names. If DateParser cannot parse it, the raw string is shown instead. An
            // empty or null date leaves date as "" and hides the view.
            if ((track.date != null) && (track.date.length () > 0)) {
                // Parse the date and show it relative to now
                Date pubDate = DateParser.parse(track.date);
                Date now = new Date();
                if (pubDate != null) {
                    date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
                                                               DateUtils.MINUTE_IN_MILLIS,
                                                               DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else {
                    // Fall back to displaying the published date as provided by the feed
                    date = track.date;
                }
            }

            // Show the title
            TextView text = (TextView) findViewById (R.id.title_text);
            if (text != null) {
                text.setText (title);
            }

            // Show the track index
            String trackString = null;
            text = (TextView) findViewById (R.id.track_text);
            // The position is shown one-based: index 0 in a 12-item playlist passes 1 and 12 to
            // R.string.x_of_y.
            if ((trackIndex != -1) && (playlist != null)) {
                trackString = getString (R.string.x_of_y, trackIndex + 1, playlist.size());
                if (text != null) {
                    text.setText (trackString);
                    text.setVisibility (View.VISIBLE);
                }
            }
            else if (text != null) {
                text.setVisibility (View.GONE);
            }

            // Show the date
            text = (TextView) findViewById (R.id.date_text);
            if ((date != null) && (date.length () > 0)) {
                if (text != null) {
                    text.setText (date);
                    text.setVisibility (View.VISIBLE);
                }
            }
            else if (text != null) {
                text.setVisibility (View.GONE);
            }

            // Show the description, if available
            text = (TextView) findViewById (R.id.description_text);
            if (text != null) {
                // A null description is replaced by the no_description string; an empty one is
                // shown as it is.
                text.setText ((description != null) ? description : getString (R.string.no_description));
            }

            // Show the artists, if available
            TextView header = (TextView) findViewById (R.id.artist_heading);
            View headerDivider = findViewById (R.id.artist_line);
            text = (TextView) findViewById (R.id.artist_text);
            String artistText = "";
            // The artist heading, divider and text are shown or hidden together, based on whether
            // artistText is empty.
            if (artistText.length () > 0) {
                if (header != null)
                    header.setVisibility (View.VISIBLE);
                if (headerDivider != null)
                    headerDivider.setVisibility (View.VISIBLE);
                if (text != null) {
                    text.setText (artistText);
                    text.setVisibility (View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility (View.GONE);
                if (headerDivider != null)
                    headerDivider.setVisibility (View.GONE);
                if (text != null) {
                    text.setVisibility (View.GONE);
                }
            }

            // Update the status text
            updateStatus (track.uri);

            // The download progress bar stays visible only if the new track is still DOWNLOADING;
            // moving to any other track hides it.
            if (getCacheStatus (track.uri) != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress ();
            }

            // Restore any saved seek position
            restoreSeekProgress (track.uri);

            // Show the duration
            if (track.duration > 0) {
                // track.duration is in seconds, while the seek bar works in milliseconds, so a 300
                // second episode gives a maximum of 300000. This matches the millisecond positions
                // from the service and the cache. Tracks without a positive duration keep the
                // previous maximum.
                setTotalTime (TimeFormatter.formatSeconds (track.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax (track.duration * 1000);
                }
            }

            // Goto and menu visibility depend on the new trackIndex, so they are updated after it
            // is set.
            updateGotoItem();
            updateMenuItems();

            // Update the controls to match the audio status
            syncPlaybackState ();

            getActivityTitleForAnalytics();
            // The event category includes the activity name resolved from episodeId, and the track
            // title is the label.
            Analytics.logEvent ("Podcast (" + AppIdentity.getActivityName(this, episodeId) + ")", "Show Track", title);
        }
    }

    /**
     * Shows "go to current track" only while the service plays this playlist and the displayed
     * track is not the playlist's current one. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoItem () {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean newVisibility = (audioService != null) && (trackIndex != -1) &&
                                    isPlayingPlaylist() && !isCurrentTrack();
            if (isVisible != newVisibility) {
                gotoCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile and the
     * receivers' checks for a non-empty uri therefore never match an empty uri.
     */
    private String getCurrentFile () {
        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem (trackIndex);
            if (currentTrack != null) {
                return currentTrack.uri;
            }
        }

        return "";
    }

    private boolean isCurrentFile (final String audioUri) {
        // Null or empty uris never match, even when getCurrentFile also returns "".
        return ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile()));
    }

    /**
     * If the cache service is not bound, the status line is left as it is instead of being
     * cleared.
     */
    private void updateStatus (final String audioUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheStatus = audioCacheService.getStatus(audioUri);
            updateStatusText(cacheStatus);
        }
    }

    /**
     * NONE stands for "unknown" when the cache service is not bound. Callers compare against
     * specific states, so NONE passes every inequality test.
     */
    private CacheItem.CacheState getCacheStatus (final String audioUri) {
        return (audioCacheService != null) ? audioCacheService.getStatus(audioUri) : CacheItem.CacheState.NONE;
    }

    /**
     * Returns the bar position in milliseconds, or 0 when no seek bar can be found.
     */
    private int getSeekProgress () {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * The progress bar is only hidden here. FileDownloaderReceiver shows it again on the next
     * progress broadcast for this file.
     */
    private void hideDownloadProgress () {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById (R.id.download_progress);

        if (downloadProgress != null) {
            downloadProgress.setVisibility (View.GONE);
        }
    }

    /**
     * Acts only when the service holds this playlist and is on the displayed track, so pause never
     * affects playback of another episode. The cache status is set to PAUSED before the PAUSE
     * intent is sent.
     */
    private void pausePlayback () {
        if ((audioService == null) || (playlist == null) ||
            !(playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex))) {
            return;
        }

        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }

        // Pause playback
        Intent pauseIntent = new Intent("teldedor.hausaradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(pauseIntent);
    }

    /**
     * Returns false when the cache service is unbound, so cancel options stay hidden until the
     * service connects.
     */
    private boolean isQueuedOrDownloading(final String audioUri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(audioUri);
        return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
    }

    private boolean isDownloading(final String audioUri) {
        if (audioCacheService == null)
            return false;

        return (audioCacheService.getStatus(audioUri) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Brings download, cancel and delete visibility in line with the cache state. Each item is
     * toggled only when its current visibility differs from the wanted one, and the menu is
     * invalidated once at the end only if something changed. Without the cache service or a
     * playlist, all three items are hidden.
     */
    private void updateMenuItems () {
        boolean mustInvalidateOptions = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFile();
            AudioItem track = playlist.getItem (trackIndex);
            boolean canCache = ((track != null) && track.isRemote());
            boolean fileCached = (canCache && audioCacheService.hasCachedFile(currentFile));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Download is offered for a remote track that is not cached and whose status lets
                // canDownload start one.
                if (visible != (canCache && !fileCached && canDownload(currentFile))) {
                    downloadItem.setVisible(!visible);
                    mustInvalidateOptions = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here the cancel item follows isDownloading, so only DOWNLOADING shows it;
                // onPrepareOptionsMenu also counts QUEUED when the menu is next prepared.
                if (visible != (canCache && !fileCached && isDownloading(currentFile))) {
                    cancelDownloadItem.setVisible(!visible);
                    mustInvalidateOptions = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete follows the presence of a cached file alone, so a remote track can show
                // delete and download as mutually exclusive options.
                if (visible != (canCache && audioCacheService.hasCachedFile(getCurrentFile()))) {
                    deleteItem.setVisible(!visible);
                    mustInvalidateOptions = true;
                }
            }
        }
        else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                mustInvalidateOptions = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                mustInvalidateOptions = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                mustInvalidateOptions = true;
            }
        }

        // One invalidation covers any number of changed items. onPrepareOptionsMenu then
        // recomputes the same items, including the downloadEnabled check.
        if (mustInvalidateOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns false when the cache service is unbound. Otherwise a download is allowed in every
     * state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR and
     * PAUSED all allow one.
     */
    private boolean canDownload (final String audioUri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(audioUri);
        return ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING));
    }

    /**
     * The time views are cached after their first lookup. A missing view makes the call do nothing
     * instead of failing.
     */
    private void setCurrentTime (final String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById (R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText (time);
        }
    }

    private void setTotalTime (final String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById (R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText (time);
        }
    }

    /**
     * Lazily finds and caches the seek bar. Callers then use the seekBar field directly after a
     * non-null result.
     */
    private SeekBar getSeekBar () {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        return seekBar;
    }

    /**
     * Starts the blink scheduler, so the current-time text toggles visibility. The paused branches
     * call it.
     */
    private void stopBlinking () {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink scheduler and forces the time text visible, so a run that ended mid-blink
     * does not leave it hidden. It does nothing until currentTimeText has been found.
     */
    private void startBlinking () {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With -1 the foreground colour of the toolbar theme is used. If the theme attribute does not
     * resolve (id 0), the previous accentColor is kept. Any other value is stored directly. In
     * both cases the current colour is then applied to the icons and texts.
     */
    private void applyAccentColor (int newAccentColor) {
        if (newAccentColor == -1) {
            int resourceId = ThemeUtils.resolveThemeResId (this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                newAccentColor = ThemeUtils.getForegroundColor (ThemeUtils.getThemedContext (this, resourceId));
                accentColor = newAccentColor;
            }
        }
        else {
            accentColor = newAccentColor;
        }

        // The play and pause icons are tinted with SRC_IN, so the accent colour replaces their
        // drawn colour while their shape is kept.
        ImageView icon = (ImageView) findViewById (R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById (R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById (R.id.time_current);
        if (textView != null) {
            textView.setTextColor (accentColor);
        }

        textView = (TextView) findViewById (R.id.status_text);
        if (textView != null) {
            textView.setTextColor (accentColor);
        }

        textView = (TextView) findViewById (R.id.time_total);
        if (textView != null) {
            textView.setTextColor (accentColor);
        }

        textView = (TextView) findViewById (R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById (R.id.date_text);
        if (textView != null) {
            textView.setTextColor (accentColor);
        }
    }

    /**
     * Always looks the seek bar up again, because onStop clears the reference. Live service values
     * are used only when the service is prepared on this exact track; otherwise the position saved
     * by the cache is shown. It then attaches the drag listener and sets the play/pause buttons.
     */
    private void setupSeekBar () {
        // Make sure that we have a valid seek bar
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            // Determine if the current track is the one to manage
            // Is the playlist currently playing the one we are to manage
            boolean isPlayingThisPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
            // Is the current track of the playlist the one we are to manage
            boolean isCurrentTrack = isPlayingThisPlaylist && (audioService.trackIndex == trackIndex);

            // Here the maximum comes from the service's duration in milliseconds, replacing the
            // value loadTrack derived from the feed's duration in seconds.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax (audioService.getDuration());
                final int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime (TimeFormatter.formatMillis(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime ("0:00");
                }

                // Show the duration
                int duration = audioService.getDuration();
                setTotalTime ((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

                // Restarts the once-per-second progressUpdater loop only while playing; a paused
                // track shows a fixed position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Another track is playing or the player is idle, so the bar shows the position
                // the cache remembered for this episode. That position is where playTrack will
                // resume.
                AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (track != null)) {
                    int cachePosition = audioCacheService.getPosition(track.uri);
                    if (cachePosition > 0) {
                        seekBar.setProgress(cachePosition);
                        setCurrentTime(TimeFormatter.formatMillis(cachePosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache service or track the bar goes to zero, but the time text
                    // keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            // Attach listeners
            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. Dragging seeks the service only if it is on this
                    // track, but the time text and the cached position are updated in every case,
                    // so the next play starts from the dragged point.
                    if (fromUser && (audioService != null)) {
                        boolean isPlayingThisPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (isPlayingThisPlaylist && (audioService.trackIndex == trackIndex)) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime (TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Show the play (not pause) button if the player is not playing
            updatePlayPauseButtons ((audioService.isPlaying() && isCurrentTrack));
        }
    }

    /**
     * The base class calls this hook to set the layout; this activity uses audio_episode_main.
     */
    @Override
    protected void setContentView() {
        setContentView (R.layout.audio_episode_main);
    }

    // Handle the options menu creation
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // The four item references are kept so visibility can be changed later without a menu
        // reference. findItem returns null for ids missing from the menu resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem (R.id.goto_current_track);
        downloadItem = menu.findItem (R.id.download);
        cancelDownloadItem = menu.findItem (R.id.cancel_download);
        deleteItem = menu.findItem (R.id.delete);

        // With showShareButton set, share is forced into the toolbar as an action with the share
        // icon; otherwise it is removed from the menu.
        if (showShareButton) {
            // Get the share button
            MenuItem item = menu.findItem(R.id.share);

            // Always show it as an action
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Delegates to the base class overload with the inflater and a true flag, and returns its
        // result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility every time the menu is prepared. Goto shows when the service plays
     * this playlist and the playlist's current index is valid and differs from the displayed
     * track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist (audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible (isPlaylistPlaying && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Same rules as updateMenuItems, except that download options also require
        // downloadEnabled, and cancel also appears while the file is QUEUED.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFile();
            AudioItem track = playlist.getItem (trackIndex);
            boolean canCache = (track != null) && track.isRemote ();
            boolean fileCached = (canCache && audioCacheService.hasCachedFile (currentFile));
            if (downloadItem != null) {
                downloadItem.setVisible (canCache && !fileCached && canDownload (currentFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible (canCache && !fileCached && isQueuedOrDownloading (currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible (canCache && audioCacheService.hasCachedFile (getCurrentFile ()));
            }
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle option menu item selection
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Intent i;

        // Handle item selection
        switch (item.getItemId()) {
            // Starts the download without autoplay. With the cache service bound, the call is
            // direct; otherwise a DOWNLOAD intent starts the service with the uri and AUTOPLAY
            // false.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else {
                    i = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
                    i.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            // Cancel needs the bound service; when it is not bound the item does nothing but still
            // consumes the selection.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else {
                    i = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;

            // Rewinds whatever track the service is playing from this playlist. The saved position
            // of the playlist's current item is cleared so a later resume starts at zero. The bar
            // is reset to 0:00 only if that track is the displayed one.
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCacheService.setPosition(currentTrack.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentPlaying()) {
                        // If playing, display rewind position; once service has updated, or playback has stopped, update to 0:00 values
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // The stop intent is sent only when the service holds this playlist, so an unrelated
            // playlist keeps playing.
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("teldedor.hausaradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;

            // Builds "title (artist, album, date) uri". For example "Ep 1" by "A" on "B" gives "Ep
            // 1 (A, B, <formatted date>) <uri>". Missing parts are skipped, and a date that
            // DateParser cannot parse is dropped. Without a playlist the activity title is shared
            // instead.
            case R.id.share:
                String subject = "";
                String body = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        String title = currentTrack.title;
                        String artist = currentTrack.artist;
                        String album = currentTrack.album;
                        String date = currentTrack.date;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate = ((date != null) && (date.length() > 0));

                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";

                            if (hasArtist) {
                                title = title + artist;

                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }

                                if (hasDate) {
                                    Date parsedDate = DateParser.parse (date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title = title + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse (date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date parsedDate = DateParser.parse (date);
                                if (parsedDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = title + ")";
                        }

                        // The episode uri follows the title after one space, so the shared text
                        // gives a direct link to the audio.
                        subject = title + " ";
                        subject += currentTrack.uri;
                    }
                    body = subject;
                }

                // Show sharing dialog, allowing the user to send a message about what they're listening to...
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // The body is wrapped by R.string.listening_to and sent as plain text through an
                // ACTION_SEND intent.
                i.putExtra (android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, body));
                startActivity (i);

                return true;

            // Jumps the page to the playlist's current track. When there is no current index or no
            // playlist, a toast explains why nothing changed.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack (currentIndex);
                    }
                    else {
                        Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Handle creation of the context menu
    @Override
    public void onCreateContextMenu (
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built fresh each time it opens; without the cache service or a playlist only
        // the header title is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // Set the context menu title
        menu.setHeaderTitle (R.string.audio_context_menu_title);

        // Only display options when the cache service and a playlist are available
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem currentTrack = playlist.getItem(trackIndex);

            // If the track allows caching and is not cached, display download options
            if ((currentTrack != null) && currentTrack.isRemote() && !audioCacheService.hasCachedFile(getCurrentFile())) {
                // Download entries require the static downloadEnabled flag and a status that
                // canDownload accepts; cancel appears while the file is queued or downloading,
                // independent of that flag.
                if (Podcast9913_Episode.downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, CM_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CM_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CM_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. NONE, QUEUED, CANCELLED or ERROR therefore allow
                // it.
                boolean mayStream = (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.STREAMING) &&
                        (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.DOWNLOADING) &&
                        (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.DOWNLOADED) &&
                        (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.PLAYING) &&
                        (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.PAUSED);

                if (mayStream) {
                    addMenuItem(menu, CM_MENU_ITEM_PLAY, R.string.audio_context_menu_stream);
                }

                // isCurrentPlaying is true only with a bound service, so audioService is non-null
                // whenever isPlaying or isPaused is reached here.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CM_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CM_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else { // If the track does not allow caching or is currently cached, display playback options
                // The play item is always added when the service is unbound: isCurrentPlaying
                // returns false, so the negated test short-circuits before
                // audioService.isPlaying() would be reached.
                if (audioService == null) { // There is no audio service, the track cannot be playing
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CM_MENU_ITEM_PLAY_FILE, R.string.audio_context_menu_play);
                    }
                }
                else {// Determine what options to display
                    // Play appears unless this exact track is playing, so a paused track offers
                    // play, pause is replaced by stop, and an idle or different track offers only
                    // play.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CM_MENU_ITEM_PLAY_FILE, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CM_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CM_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the bar shows a position above zero, whether or not the
            // service is playing.
            if ((seekBar != null) && (seekBar.getProgress()) > 0) {
                addMenuItem(menu, CM_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any track with a cached file, independent of the playback branch
            // above.
            if ((audioCacheService != null) && audioCacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, CM_MENU_ITEM_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
            }
        }
    }

    // Handle context menu selection
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // Handle item selection
        Intent i;
        // The CM_MENU_ITEM_ ids belong only to this menu; unknown ids go to the base class.
        switch (item.getItemId()) {
            case CM_MENU_ITEM_PLAY:
                playTrack (PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.logEvent ("Podcast Episode", "Play", "Podcast9913");
                return true;

            // Uses the preference-driven play mode, while CM_MENU_ITEM_PLAY always forces STREAM.
            case CM_MENU_ITEM_PLAY_FILE:
                playTrack (playerType);

                getActivityTitleForAnalytics();
                Analytics.logEvent ("Podcast Episode", "Play", "Podcast9913");
                return true;

            // Same rewind steps as the options menu rewind item.
            case CM_MENU_ITEM_REWIND:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCacheService.setPosition(currentTrack.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentPlaying()) {
                        // If playing, display rewind position; once service has updated, or playback has stopped, update to 0:00 values
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // The isCurrentPlaying check repeats the guard inside pausePlayback; both require the
            // service to be on this track.
            case CM_MENU_ITEM_PAUSE:
                if (isCurrentPlaying()) {
                    pausePlayback ();
                }
                return true;

            case CM_MENU_ITEM_STOP:
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("teldedor.hausaradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case CM_MENU_ITEM_DELETE_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else {
                    i = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;

            case CM_MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else {
                    i = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
                    i.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case CM_MENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Builds a PendingIntent that plays this track once the download finishes, using a
            // fresh request code from IdGenerator. A fresh code keeps it from being merged with
            // other pending play intents. It is passed to the bound service, or in the DOWNLOAD
            // intent when the service is not bound.
            case CM_MENU_ITEM_DOWNLOAD_AND_PLAY:
                // Download the file and play it once the download has finished
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        int requestCode = IdGenerator.next();
                        PendingIntent autoPlayIntent = Podcast9913.createPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                        }
                        else {
                            i = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
                            i.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                            i.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(i);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent ("Podcast Episode", "Play", "Podcast9913");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    // Handle activity destruction
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState (savedInstanceState);

        // Only the track index is saved; the playlist is fetched again from the manager or the
        // service after a restart.
        savedInstanceState.putInt (STATE_TRACK, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState (savedInstanceState);
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new extras. The playlist is
     * swapped only if the manager has one. The local trackIndex shadows the field, and loadTrack
     * updates the field only when the new index resolves to an item.
     */
    @Override
    public void onNewIntent (Intent intent) {
        if (intent != null) {
            setIntent (intent);

            // Get the current playlist
            Playlist currentPlaylist = Podcast9913_PlaylistManager.getCurrentPlaylist();
            if ((currentPlaylist != null)) {
                playlist = currentPlaylist;
            }

            // Reload the track info
            int trackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack (trackIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched from the manager only if none is held yet, so a playlist adopted
        // from the service is kept across stop and start.
        if (playlist == null) {
            playlist = Podcast9913_PlaylistManager.getCurrentPlaylist();
        }

        // Display the current track
        if (playlist != null) {
            // A restored or previously shown index takes precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack (trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra ("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack (index);
                    }
                }
            }
        }

        // The default play mode is reread on each start, so a change made in PodcastPreferences
        // applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode (this);

        // Bind to the service to play audio streams
        if (!audioServiceConnected && !audioBindRequested) {
            // Create an intent for service startup
            audioBindRequested = true;
            // The START intent is only used to bind with BIND_AUTO_CREATE, not to start the
            // service. The audio service therefore keeps running on its own only after playTrack
            // calls startService.
            Intent intent = new Intent("teldedor.hausaradio.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_IMPORTANT marks the binding as
        // important to the client. When it is already connected, the same cache file switch and
        // merge that onServiceConnected performs is repeated.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService (intent);
            bindService (intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && (audioCacheService != null)) {
            audioCacheService.switchTo ("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast9913_cache.dat");
        }

        // Register for playback state changes
        if (audioReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this app's process arrive. The null checks prevent a second registration
            // between onStart and onStop.
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver (audioReceiver, filter);
        }

        // Register for file download progress/finish/failure/cancellation
        if (fileDownloadReceiver == null) {
            // FileDownloader broadcasts report byte progress, cancellation and errors for the
            // current download; completion is reported through the AudioCache DOWNLOADED broadcast
            // below.
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null)
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver (audioCacheReceiver, filter);
        }

        // The bar is refreshed now for the service that is already bound; services that connect
        // later call setupSeekBar themselves.
        setupSeekBar();
    }

    /**
     * A bgColor of -1 keeps the layout backgrounds unchanged; otherwise the controls and header
     * take the toolbar colour. fgColor goes to applyAccentColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyAccentColor(fgColor);
    }

    /**
     * Loads the content ad again once the base class signals its delayed load.
     */
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadAd (this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the cache service to save before the binding is dropped; audioCacheService is
        // passed before it is set to null below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds whenever a bind was requested, even if it never connected, and clears both flags
        // and the reference. The next onStart then binds again.
        if (audioServiceConnected || audioBindRequested) {
            // Disconnect from the service
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Every receiver is unregistered and cleared, so onStart registers fresh instances and no
        // UI updates arrive while the activity is stopped.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver (fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver (audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The cached status and seek bar references are dropped, so the next use looks them up
        // again with findViewById.
        statusText = null;
        seekBar = null;
    }

    /**
     * Play button handler: starts the track in the preference play mode and logs a Play analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playTrack (playerType);

            // Track playback for the current track
            getActivityTitleForAnalytics();
            Analytics.logEvent ("Podcast Episode", "Play", "Podcast9913");
        }
    }

    /**
     * Pause button handler; pausePlayback does nothing unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback ();
        }
    }

    /**
     * finish is called before super.onBackPressed, so the activity closes instead of staying in
     * the back stack.
     */
    @Override
    public void onBackPressed () {
        finish();

        // Call superclass
        super.onBackPressed ();
    }

    private ServiceConnection audioConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            // Gets the service object through the binder's serviceReference. If that yields null,
            // the connected flag stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                audioServiceConnected = true;

                setupSeekBar ();

                // With a playlist on screen, an equal playlist held by the service replaces the
                // local one, keeping shared playback state. A different service playlist that is
                // not preparing, playing or paused, or an empty or missing one, is replaced by
                // this activity's playlist.
                if (playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
                        // If the current playlist is equal to the now playing, update the now playing playlist
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            playlist = activePlaylist;
                        }
                        // If the playlist is paused, playing, or preparing, display its state. Else take the displayed playlist as current one
                        else if ((activePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                (activePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                (activePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist (playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else { // If the service has no active playlist, take the intent's playlist as current one
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 2;
                    }

                    // Update menu
                    supportInvalidateOptionsMenu();

                    // If the service is paused on the displayed track, reflect the paused state
                    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                        // When the service is paused on the displayed track and its current item
                        // matches, the blinker is started to show the paused state.
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking ();
                            }
                        }
                    }
                }
                else {
                    // With no playlist on screen, the service's playlist is adopted only if it is
                    // not empty, was made with player type 2, and names this class or a fragment
                    // of its name. Its current track is then loaded.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                        // Only restore a playlist of this player type that belongs to this activity
                        if ((audioService.getPlayerType() == 2)) {
                            String myClassName = getClass().getName();
                            if (myClassName.equals(servicePlaylist.className) || myClassName.contains(servicePlaylist.classNameFragment)) {
                                playlist = servicePlaylist;
                                loadTrack (playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // Called when the service process goes away; the bind request is kept so onStop still
        // unbinds.
        @Override
        public void onServiceDisconnected (ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            // The connected flag is set even when the binder yields no service, so onStart will
            // not bind again until onStop clears it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Selects audio_cache.dat as the cache file and merges the podcast-specific cache into
            // it. LOADED broadcasts for either name then refresh the menus.
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // Provide the audio cache service with the new cache file name
                audioCacheService.switchTo("audio_cache.dat");

                // Make sure the current cache file and the podcast file are merged
                audioCacheService.loadAndMerge("Podcast9913_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    // If we have a track, update the file status
                    if (track != null) {
                        // Reflect the cached status, and the cached position unless the track is the one being played
                        updateStatus(track.uri);
                        // The saved position is shown only when the service is not on this track,
                        // so it does not overwrite the live position from setupSeekBar.
                        if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.trackIndex != trackIndex))) {
                            restoreSeekProgress(track.uri);
                        }
                    }

                    // Update menu
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Positions of zero or less are ignored, so a fresh episode keeps whatever the bar already
     * shows.
     */
    private void restoreSeekProgress (final String audioUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(audioUri);
            if (position > 0) {
                if (getSeekBar () != null) {
                    seekBar.setProgress (position);
                    setCurrentTime (TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Applies the service's overall state to the controls without checking which track it is on.
     * loadTrack calls it after filling in a new track.
     */
    private void syncPlaybackState () {
        if (audioService != null) {
            // Update the play/pause button state
            updatePlayPauseButtons (audioService.isPlaying());

            // Preparing a remote track that is not cached shows the buffering text; a cached or
            // local track keeps the status set earlier.
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlinking ();
                updateStatusText (resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking ();
                updateStatusText (CacheItem.CacheState.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking ();
                updateStatusText (resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking ();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if ((audioCacheService == null) || !audioCacheService.hasCachedFile(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers the cache's own state, for example DOWNLOADED while a cached file plays, and uses
     * defaultStatus only when the cache reports NONE or is unbound.
     */
    private CacheItem.CacheState resolveCacheStatus (final String audioUri,
                                                     final CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState cacheStatus = (audioCacheService != null) ? audioCacheService.getStatus(audioUri) : CacheItem.CacheState.NONE;
        return (cacheStatus != CacheItem.CacheState.NONE) ? cacheStatus : defaultStatus;
    }

    /**
     * Exactly one of the two buttons is visible. The whole button strip gets the matching
     * listener, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener (isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility (isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility (isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resets both the bar and the time text; setupSeekBar's no-cache branch resets only the bar.
     */
    private void resetSeekBar () {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress (0);
        }
        setCurrentTime ("0:00");
    }

    // Broadcast receiver class for notifications of changes in audio playback state
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to broadcasts from the audio service. State changes matter only when they concern
         * this playlist's current item and that item is the displayed track; any other state
         * change resets the controls to stopped.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            // Get the broadcast action
            String action = intent.getAction();

            // The playback state has changed
            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
                // PLAYER_TYPE defaults to 0, so a broadcast without it never matches the value 2
                // this activity gives the service.
                String state = intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                int playerType = intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                AudioItem currentFile = (AudioItem)intent.getParcelableExtra("teldedor.hausaradio.extra.CURRENT_ITEM");

                // Both the playlist's current index and the item identity must match, so a
                // broadcast for another episode or playlist falls to the reset branch.
                if ((playerType == 2) && (playlist != null) &&
                    (currentFile != null) && (playlist.getCurrentIndex() == trackIndex) &&
                    currentFile.isSameAs(playlist.getCurrentItem())) {

                    // STATE must name an AudioService.PlaybackState constant; valueOf throws for
                    // any other string.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    updatePlayPauseButtons (playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking ();
                        updateStatusText (resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking ();
                        updateStatusText (CacheItem.CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking ();
                        updateStatusText (resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking ();
                        // Display buffering text if the track is not stored locally yet
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if ((audioCacheService == null) || !audioCacheService.hasCachedFile(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    // Another track or player changed state, so this page shows play, 0:00 and no
                    // blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking ();
                }
            }
            else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored. For this file the bar and time
                // follow the service, and the cache records the position for later resume.
                String file = intent.getStringExtra ("teldedor.hausaradio.extra.FILE");
                if (isCurrentFile(file)) {
                    int progress = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress (progress);
                        setCurrentTime (TimeFormatter.formatMillis(progress));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setPosition(file, progress);
                    }
                }
            }
            else if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Get the new track index
                int index = intent.getIntExtra ("teldedor.hausaradio.extra.TRACK_INDEX", -1);

                // Display the new track information
                if (index != trackIndex) {
                    // Following the service to a new track only reloads when the index differs. An
                    // index of -1 makes loadTrack do nothing.
                    loadTrack (index);
                }
            }
            else if ("teldedor.hausaradio.broadcast.ERROR".equals (action) && (audioService != null)) {
                // Errors are shown only while the service is bound.
                updateStatusText (CacheItem.CacheState.ERROR);
            }
        }
    }

    // Broadcast receiver class for notifications of changes in the audio cache
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Handle broadcasts
        @Override
        public void onReceive (Context context, Intent intent) {
            // Reacts to cache service broadcasts, mostly only when FROM_URI or FILE equals the
            // displayed track's uri, and then refreshes status text and menus.
            String action = intent.getAction();

            if ("teldedor.hausaradio.AudioCache.broadcast.LOADED".equals (action)) {
                // Get the filename
                String fileName = intent.getStringExtra ("teldedor.hausaradio.extra.FILENAME");
                // Only the two cache files this activity switches to and merges trigger a menu
                // refresh.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast9913_cache.dat"))) {
                    // Update menu items
                    updateMenuItems();
                }
            }
            else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING".equals (action)) {
                String audioUri = intent.getStringExtra ("teldedor.hausaradio.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile())) {
                    updateMenuItems ();
                }
            }
            else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED".equals (action) ||
                     "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)) {
                // On DOWNLOADED or ALREADY_IN_CACHE the progress bar is hidden and the file is
                // marked DOWNLOADED. If the service is bound, its current position is saved
                // together with the new status.
                String audioUri = intent.getStringExtra ("teldedor.hausaradio.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems ();
                    updateStatusText (CacheItem.CacheState.DOWNLOADED);

                    // Save the current playback position
                    if ((audioUri != null) && (audioCacheService != null) && (playlist != null)) {
                        // -1 marks "no service"; a bound service's position of 0 is still saved.
                        int progress = (audioService != null) ? audioService.getCurrentPosition() : -1;
                        if (progress != -1) {
                            audioCacheService.setPositionAndStatus (audioUri, progress, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(audioUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("teldedor.hausaradio.AudioCache.broadcast.DELETED".equals (action)) {
                String audioUri = intent.getStringExtra ("teldedor.hausaradio.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The deleted message is shown for 4500 ms. After that the status returns to
                    // the service state (playing or paused), or to the cache status when the
                    // service is idle or unbound, and the menus are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable () {
                            @Override
                            public void run () {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText (CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        updateStatusText (CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast is shown together with the temporary status message.
                    Toast.makeText (Podcast9913_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("teldedor.hausaradio.AudioCache.broadcast.CANCELLED".equals (action)) {
                // A cancelled download shows CANCELLED and recomputes the menus so download is
                // offered again.
                String audioUri = intent.getStringExtra ("teldedor.hausaradio.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile())) {
                    updateStatusText (CacheItem.CacheState.CANCELLED);
                    updateMenuItems ();
                }
            }
            else if ("teldedor.hausaradio.AudioCache.broadcast.ERROR".equals (action)) {
                String audioUri = intent.getStringExtra ("teldedor.hausaradio.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile())) {
                    // A non-empty error message from the broadcast is shown through
                    // R.string.error_message; otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems ();
                }
            }
            else if ("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE".equals (action)) {
                // Get the file URI
                String fileUri = intent.getStringExtra ("teldedor.hausaradio.extra.FILE");
                if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
                    // Get the status
                    String status = intent.getStringExtra ("teldedor.hausaradio.extra.STATUS");
                    // STATUS must name a CacheItem.CacheState constant, because valueOf throws
                    // otherwise. A missing status is ignored.
                    if (status != null) {
                        // Update the status text and menu items
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf (status);
                        updateStatusText (cacheState);
                        updateMenuItems ();
                    }
                }
            }
        }
    }

    // Broadcast receiver class for notifications of file download progress
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Handle broadcasts
        @Override
        public void onReceive (Context context, Intent intent) {
            // Reacts to download progress broadcasts for the displayed track's uri only.
            String action = intent.getAction();
            if ("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String audioUri = intent.getStringExtra ("teldedor.hausaradio.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile())) {
                    // Both byte counts default to 0 when absent; a zero or negative total means
                    // the size is unknown.
                    long progress = intent.getLongExtra ("teldedor.hausaradio.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra ("teldedor.hausaradio.extra.TOTAL_BYTES", 0);
                    // With a known size the status shows "x of y" and the progress bar is scaled
                    // by TimeFormatter.toProgressValue. The bar hides itself when progress reaches
                    // the total.
                    if (length > 0) {
                        setStatusMessage(TimeFormatter.formatProgress (context, progress, length, context.getString (R.string.downloading_x_of_y_bytesize)));
                        int intProgress = TimeFormatter.toProgressValue(progress);
                        int intLength = TimeFormatter.toProgressValue(length);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax (intLength);
                            downloadProgress.setProgress (intProgress);
                            downloadProgress.setVisibility (intProgress < intLength ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // When the size is unknown, only the bytes received so far are shown and
                        // the progress bar is not touched.
                        setStatusMessage(TimeFormatter.formatBytes (context, progress, context.getString (R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems ();
                }
            }
            else if ("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED".equals (action)) {
                // Get the source URI
                String audioUri = intent.getStringExtra ("teldedor.hausaradio.extra.FROM_URI");
                // A cancelled download shows CANCELLED, hides the progress bar and refreshes the
                // menus.
                if ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile())) {
                    updateStatusText (CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress ();
                    updateMenuItems ();
                }
            }
            else if ("teldedor.hausaradio.FileDownloader.broadcast.ERROR".equals (action)) {
                // Get the source URI
                String audioUri = intent.getStringExtra ("teldedor.hausaradio.extra.FROM_URI");
                // Download errors use the same message-or-label choice as the cache ERROR
                // broadcast and also hide the progress bar.
                if ((audioUri != null) && (audioUri.length() > 0) && audioUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
