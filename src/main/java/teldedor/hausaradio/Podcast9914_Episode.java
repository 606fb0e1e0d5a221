/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, delete or share it. The activity binds to two services in onStart and unbinds from
 * them in onStop: an audio service that plays the playlist, and a cache service that keeps each
 * file's downloaded copy, status and last seek position. Three local broadcast receivers are
 * registered and unregistered in the same pair of callbacks. They push playback, download and
 * cache events into the status line, seek bar, buttons and menus. The field trackIndex names the
 * shown episode, showTrack sets it and redraws the screen, and most handlers act only when an
 * event's file or track matches it.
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
 * Activity for a single episode. The toolbar, ads, analytics hooks and parent navigation come from
 * the base activity and are configured through the small overrides below.
 */
public class Podcast9914_Episode extends AndromoActivity
{
    /**
     * Playlist whose item at trackIndex is shown. It can be swapped for the service's own instance
     * when both describe the same playlist, so comparisons with the service always go through
     * isSamePlaylist rather than reference equality.
     */
    private Playlist playlist;

    /**
     * Item ids for the long-press context menu. They only need to differ from each other, and
     * onContextItemSelected dispatches on them.
     */
    static private final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    static private final int CONTEXTMENU_DOWNLOAD = 12;
    static private final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    static private final int CONTEXTMENU_STREAM = 14;
    static private final int CONTEXTMENU_PLAY = 15;
    static private final int CONTEXTMENU_PAUSE = 16;
    static private final int CONTEXTMENU_STOP = 17;
    static private final int CONTEXTMENU_REWIND = 18;
    static private final int CONTEXTMENU_DELETE = 19;

    /**
     * Bound player service. It is non-null only between onServiceConnected and either onStop or a
     * disconnect, so every use is guarded by a null check or by a helper that checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * serviceBound becomes true once the binder yields a service. bindRequested becomes true as
     * soon as bindService is called, so onStart does not bind twice, and onStop still unbinds when
     * the connection never arrived.
     */
    private boolean serviceBound, bindRequested;
    /**
     * The same pair of flags for the cache service connection, with the same rules.
     */
    private boolean audioCacheBound, audioCacheBindRequested;
    private SeekBar seekBar;
    private TextView statusText, timeCurrent, timeTotal;
    private ProgressBar downloadProgress;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Background colour taken from the toolbar swatch, applied to both the controls bar and the
     * episode header so they match.
     */
    private int swatchColor;
    /**
     * Colour applied to the play and pause icons and to the time, status, track and date labels.
     */
    private int tintColor;
    /**
     * Flipped by the blink runnable on each run, alternating the current-time label between
     * visible and invisible while playback is paused.
     */
    private boolean timeVisible;

    /**
     * Shared by all instances; used only to decide whether the parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Index of this podcast section, resolved in onCreate from the class name while it is still
     * -1. showTrack uses it to build the analytics category name.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist. It stays -1 until showTrack accepts an index that
     * has an item, and it is saved across recreation under "Track".
     */
    private int trackIndex = -1;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private Handler handler;
    /**
     * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the
     * toolbar.
     */
    private boolean showShareItem = true;
    /**
     * References captured in onCreateOptionsMenu so that visibility can be changed later without a
     * menu argument. They are null until the menu has been created, and every use checks this.
     */
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private LocalBroadcastManager broadcastManager;
    private MenuItem gotoTrackItem;
    /**
     * Mode used by the play button and the Play context entry. It is reloaded from preferences on
     * each onStart. STREAM plays remote items without downloading them first.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Static switch for the download entries. When it is false, the context menu offers no
     * download items, and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadEnabled;


    public Podcast9914_Episode()
    {
        // The no-argument Handler binds to the looper of the thread that constructs the activity,
        // and the posted status-restore runnable runs on that thread.
        handler = new Handler();
        // Starting tint, used until applyTintColor resolves one from the toolbar theme or the
        // swatch callback.
        tintColor = 0xdfffffff;
    }

    /**
     * Fixed flags read by the base activity to configure this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Title and type labels that the base class reports for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast9914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper, with the "material" key, whether the parent activity can be
        // navigated to.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout. It holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires up the play and pause buttons, resolves podcastId, and
        // restores the track index. The services are not bound here; that happens in onStart, so
        // most state shown now is refined once the connections arrive.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast9914_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id declared in its own layout
            // instead of taking one from the stub.
            stub.setInflatedId(-1);
            // inflate returns the new view; when none is produced, the stub is hidden instead.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Lazy lookups guarded by null checks, the same pattern updatePlayPauseButtons uses to
        // fill these fields.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the buttons opens the context menu with download, stream, stop, rewind
            // and delete entries.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // -1 means the index has not been resolved yet; AppIdentity maps the class name to it.
        if (podcastId == -1)
        {
            podcastId = AppIdentity.getActivityIndex(this, "teldedor.hausaradio.Podcast9914");
        }

        if (savedInstanceState != null)
        {
            // Reads the index written by onSaveInstanceState. A restored -1 leaves onStart to fall
            // back to the launching intent's TRACK_INDEX extra.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        // Only when a playlist is already present and no track was restored does this read
        // TRACK_INDEX from the intent, reload the playlist from the manager and show that track.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast9914_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTintColor take the colour from the toolbar theme.
        applyTintColor(-1);
    }

    /**
     * Called by the base class once the toolbar palette is known. A swatchColor of -1 means there
     * is no swatch, so only the tint is applied. A textColor of -1 again falls back to the theme
     * colour inside applyTintColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.swatchColor);
            }

            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(this.swatchColor);
            }
        }

        applyTintColor(textColor);
    }

    /**
     * Resolves the tint and applies it to the controls. A colour of -1 means take the foreground
     * colour of the toolbar theme; if that theme attribute resolves to 0, the previous tintColor
     * stays. Example: onCreate passes -1 and a theme is found, so its foreground becomes the tint;
     * a later swatch callback with a real textColor then overwrites it.
     */
    private void applyTintColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            // SRC_IN keeps the icon's shape through its alpha and replaces its colour with the
            // tint.
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Handles a new intent for the existing instance. setIntent makes later getIntent calls in
        // onStart see the new extras. The manager's playlist replaces the field only when it is
        // non-null, and a TRACK_INDEX of -1 keeps the current track.
        if (intent != null)
        {
            setIntent(intent);

            Playlist playlist = Podcast9914_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                this.playlist = playlist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
            {
                showTrack(track);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        // finish runs before the base handling, so the screen closes even when the base class
        // would otherwise navigate elsewhere.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the index is saved. The playlist is read again from the playlist manager in
        // onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        // Restores the playlist and shown track, loads the play mode, binds both services,
        // registers the three receivers and prepares the seek bar. Each step is guarded so that a
        // repeated onStart without an onStop neither binds nor registers twice, and onStop undoes
        // every step.
        super.onStart();

        // The playlist comes from the shared manager. If it is still null, the screen stays empty
        // until the player service supplies one in onServiceConnected.
        if (playlist == null)
        {
            playlist = Podcast9914_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // A restored or earlier-shown trackIndex takes precedence over the intent extra.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                    {
                        showTrack(track);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // PLAYER_TYPE 2 identifies this screen's kind of player. The same value is checked in
            // onServiceConnected and in STATE_CHANGED broadcasts.
            Intent audioIntent = new Intent("teldedor.hausaradio.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;

            Intent audioCacheIntent = new Intent("teldedor.hausaradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Starting the cache service before binding keeps it alive after onStop unbinds, so
            // downloads can continue after this screen is gone.
            startService(audioCacheIntent);
            // BIND_IMPORTANT asks the system to treat the service as being as important as this
            // client.
            bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        if (audioCacheBound)
        {
            // When the cache service is already bound, no new connection callback will arrive, so
            // the same switch and merge done in onServiceConnected is repeated here.
            if (audioCacheService != null)
            {
                // switchTo selects the shared cache file and loadAndMerge adds this podcast's
                // entries. The LOADED receiver reacts to either file name.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast9914_cache.dat");
            }
        }

        // Receivers are created and registered only while the field is null. onStop unregisters
        // and clears them, so each start leaves exactly one of each registered.
        if (audioReceiver == null)
        {
            IntentFilter mediaIntentFilter = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
            mediaIntentFilter.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaIntentFilter.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            mediaIntentFilter.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            mediaIntentFilter.addAction("teldedor.hausaradio.broadcast.ERROR");
            mediaIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, mediaIntentFilter);
            }
        }

        if (downloaderReceiver == null)
        {
            IntentFilter downloadIntentFilter = new IntentFilter("teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter cacheIntentFilter = new IntentFilter("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
            }
        }

        // Prepares the seek bar from whatever is bound now; it is prepared again in
        // onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // This runs before audioCacheService is cleared below, so the save request still receives
        // the bound instance, or null if the cache never connected.
        AudioCacheService.requestSave(Podcast9914_Episode.this, audioCacheService);

        // The connection is unbound whenever a bind was requested, even if onServiceConnected
        // never ran. Both flags and the reference are reset so the next onStart binds afresh.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBindRequested)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing seekBar makes progressTicker stop rescheduling, since its run checks seekBar
        // first. It also makes the getters look the views up again later.
        statusText = null;
        seekBar = null;
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service. If that reference is empty, the
            // connection is left marked as not bound.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
            {
                return;
            }

            serviceBound = true;

            setupSeekBar();

            // Decides which playlist the service plays. If the service has none or an empty one,
            // it receives this screen's playlist. If it has the same one, the screen adopts the
            // service's instance so indices and state agree. A different playlist that is
            // preparing, playing or paused is left alone. Any other different playlist is
            // replaced.
            if (playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean validPlaylist = currentPlaylist != null && currentPlaylist.size() != 0;
                boolean samePlaylist = validPlaylist && playlist.isSamePlaylist(currentPlaylist);
                if (!validPlaylist)
                {
                    audioService.setPlaylist(playlist);
                    // Type 2 tags the playlist as set by an episode screen. The no-playlist branch
                    // below checks for this value.
                    audioService.playerType = 2;
                }
                else
                if (samePlaylist)
                {
                    playlist = currentPlaylist;
                }
                else
                if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                    currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                    currentPlaylist.playbackState == AudioService.PlaybackState.Paused)
                {
                    // Leave the playlist the service is busy with
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-current-track item reflects the service's
                // playlist.
                supportInvalidateOptionsMenu();

                // If the shown track is the one paused in the service, the current-time label
                // starts blinking.
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                    {
                        stopProgressTicker();
                    }
                }
            }
            else
            {
                // Without a playlist of its own, the screen adopts the service's playlist. This
                // happens only when a type-2 player set it and its stored class name equals this
                // class's name, or this name contains the stored fragment. The service's current
                // track is then shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String audioServiceClass = Podcast9914_Episode.this.getClass().getName();
                        boolean sameClass = audioServiceClass.equals(currentPlaylist.className);
                        if (sameClass || audioServiceClass.contains(currentPlaylist.classNameFragment))
                        {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            // Marked bound even when the reference is empty; later uses still check
            // audioCacheService.
            audioCacheBound = true;

            if (audioCacheService != null)
            {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast9914_cache.dat");

                if (playlist != null)
                {
                    // Once the cache is available, the status and saved seek point of the
                    // displayed track are shown.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        refreshCacheState(item.uri);

                        boolean isCurrentTrack = false;
                        if (audioService != null)
                        {
                            isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        }

                        // The saved point is skipped for the track the service is playing, so it
                        // does not overwrite the live position that setupSeekBar and
                        // progressTicker show for it.
                        if (!isCurrentTrack)
                        {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private boolean isCurrentTrack()
    {
        // True when the playlist's own current index is the shown track. Unlike
        // isCurrentTrackPlaying, it does not consult the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private int getSeekPosition()
    {
        // Seek bar progress in milliseconds, or 0 when the bar is absent. startPlayback uses it as
        // the point to start from.
        int position = 0;
        if (getSeekBar() != null)
        {
            position = seekBar.getProgress();
        }
        return position;
    }

    private String getCurrentFileUri()
    {
        // Returns the shown item's uri, or an empty string when there is no playlist or no item at
        // trackIndex. The broadcast handlers compare event uris with it to decide whether an event
        // belongs to this screen.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String fileUrl)
    {
        // Null and empty uris never match, so events are ignored while no episode is shown.
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUri());
    }

    private CacheItem.CacheState getCacheState(String fileUri)
    {
        // NONE when the cache service is not bound.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(fileUri);
        }
        return state;
    }

    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState playbackState)
    {
        // Prefers the cache's status and falls back to the given playback state when the cache
        // reports NONE or is not bound. Example: a streamed file the cache has no record of, with
        // fallback PLAYING, shows PLAYING; a file the cache reports as DOWNLOADED shows
        // DOWNLOADED.
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
        {
            cacheState = audioCacheService.getStatus(fileUri);
        }
        if (cacheState == CacheItem.CacheState.NONE)
        {
            cacheState = playbackState;
        }
        return cacheState;
    }

    private SeekBar getSeekBar()
    {
        // Lazy lookup. onStop clears the field and setupSeekBar reassigns it.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isPlaylistActive()
    {
        // True when the service is bound and plays the same playlist, whichever track it is on.
        // Stop and rewind require this.
        boolean active = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * Receives the player service's local broadcasts and keeps the buttons, seek bar and status
     * line in step with playback of the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                int playerType = intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("teldedor.hausaradio.extra.CURRENT_ITEM");

                // A state change is applied only when it comes from a type-2 player and concerns
                // the shown track: the playlist's current index must equal trackIndex, and the
                // broadcast item must match the current item. Any other state change resets the
                // controls to their stopped look.
                if (playerType == 2 && playlist != null && item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    item.isSameAs(playlist.getCurrentItem()))
                {

                    // The STATE extra must be the exact name of a PlaybackState constant; an
                    // unknown or missing name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        // startProgressTicker only stops the blinking. The position updates come
                        // from setupSeekBar, which posts progressTicker while playing.
                        startProgressTicker();
                        String fileUri = getCurrentFileUri();
                        CacheItem.CacheState cacheState = resolveCacheState(fileUri, CacheItem.CacheState.PLAYING);
                        showCacheState(cacheState);
                    }
                    else
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        stopProgressTicker();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    }
                    else
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        // On stop the seek bar returns to 0:00 and the status falls back to the
                        // cache's view of the file.
                        resetSeekBar();
                        startProgressTicker();
                        String fileUri = getCurrentFileUri();
                        CacheItem.CacheState cacheState = resolveCacheState(fileUri, CacheItem.CacheState.STOPPED);
                        showCacheState(cacheState);
                    }
                    else
                    if (state == AudioService.PlaybackState.Preparing)
                    {
                        // Buffering is reported only for remote items with no cached copy; local
                        // and cached items keep their current status.
                        startProgressTicker();
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null)
                            {
                                if (currentItem.isRemote())
                                {
                                    if (audioCacheService == null || !audioCacheService.hasCachedFile(currentItem.uri))
                                    {
                                        String message = getString(R.string.buffering);
                                        setStatusText(message);
                                    }
                                }
                            }
                        }
                    }

                    // Only the Playing state refreshes the go-to-track menu item, and this branch
                    // returns from the handler afterwards.
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                        return;
                    }
                }
                else
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startProgressTicker();
                }
            }
            else
            if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are in milliseconds and apply only when the broadcast file is the
                // shown one. Each update is also written to the cache, so the seek point is still
                // there after leaving the screen.
                String fileUri = intent.getStringExtra("teldedor.hausaradio.extra.FILE");
                if (isCurrentFile(fileUri))
                {
                    int seekPosition = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(fileUri, seekPosition);
                    }
                }
            }
            else
            if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text is not shown on this screen
            }
            else
            if ("teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to another track. showTrack ignores an index with no item
                // and leaves trackIndex as it was.
                int track = intent.getIntExtra("teldedor.hausaradio.extra.TRACK_INDEX", -1);
                if (track != trackIndex)
                {
                    showTrack(track);
                }
            }
            else
            if ("teldedor.hausaradio.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the player service is bound.
                if (audioService != null)
                {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private boolean isDownloading(String fileUri)
    {
        // True only for DOWNLOADING; queued files do not count. updateMenuItems uses it for the
        // cancel item.
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileUri)
    {
        // QUEUED or DOWNLOADING. The cancel entries in the context menu and in
        // onPrepareOptionsMenu use it.
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloadable(String fileUri)
    {
        // A file can be downloaded unless it is queued, downloading, already downloaded or
        // playing. The result is false while the cache service is not bound. Example: a file whose
        // status is CANCELLED or ERROR can be downloaded again.
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
        return cacheState != CacheItem.CacheState.QUEUED &&
               cacheState != CacheItem.CacheState.DOWNLOADING &&
               cacheState != CacheItem.CacheState.DOWNLOADED &&
               cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Copies the service's position to the seek bar about once a second. It is posted from
     * setupSeekBar and reposts itself only while the service is playing, so a pause or stop ends
     * the loop; a run during a pause makes one last update. Updates are skipped while the service
     * is on another track.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
                    if (sameTrack)
                    {
                        int position = audioService.getCurrentPosition();
                        // A position of 0 or less shows as 0:00.
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // Stops the time blinker and keeps the current time shown
    private void startProgressTicker()
    {
        // Needs both the blinker and the label. The label is forced visible because the blinker
        // may have stopped while the label was hidden.
        if (timeBlinker != null && timeCurrent != null)
        {
            timeBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time while playback is paused
    private void stopProgressTicker()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // Plays in the preferred mode and logs a play event under this podcast's name.
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast9914");
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // Has no effect unless the service is on the shown track.
            pausePlayback();
        }
    }

    /**
     * Single listener instances, so that updatePlayPauseButtons can swap them on the buttons area.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private void updatePlayPauseButtons(boolean playing)
    {
        // Shows exactly one of play and pause, and points a tap on the whole buttons area to the
        // matching action. Example: when playing is true, play is hidden, pause is shown, and a
        // tap on the area pauses.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private TextView getTimeTotal()
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        return timeTotal;
    }

    private static void addContextItem(ContextMenu menu, int id, int titleResource)
    {
        // Adds the item only if its id is not already in the menu, so building the menu twice
        // cannot produce duplicates.
        MenuItem item = menu.findItem(id);
        if (item == null)
        {
            menu.add(0, id, 0, titleResource);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the long-press menu from the cache and player state. Only the header is set until
        // both the cache service and a playlist exist.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // For remote files without a cached copy, download, cancel and stream are offered
            // according to the cache status, and pause and stop are added when the service plays
            // this track.
            if (item != null && item.isRemote() && !audioCacheService.hasCachedFile(getCurrentFileUri()))
            {
                if (downloadEnabled && isDownloadable(getCurrentFileUri()))
                {
                    addContextItem(menu, CONTEXTMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addContextItem(menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String fileUri = getCurrentFileUri();
                boolean canStartStream = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused. Example: a file with status NONE or QUEUED
                    // still gets the entry.
                    canStartStream = cacheState != CacheItem.CacheState.STREAMING &&
                                     cacheState != CacheItem.CacheState.DOWNLOADING &&
                                     cacheState != CacheItem.CacheState.DOWNLOADED &&
                                     cacheState != CacheItem.CacheState.PLAYING &&
                                     cacheState != CacheItem.CacheState.PAUSED;
                }
                if (canStartStream)
                {
                    addContextItem(menu, CONTEXTMENU_STREAM, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addContextItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addContextItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // For local or cached files with no service bound, isCurrentTrackPlaying is false,
                // so the condition short-circuits before audioService is touched and Play is
                // always offered.
                if (audioService == null)
                {
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                    {
                        addContextItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // With the service bound, Play and Pause are mutually exclusive. Stop is added
                    // when the service is on this track, whether playing or paused.
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                    {
                        addContextItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addContextItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addContextItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears once the seek bar has moved past the start.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addContextItem(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // audioCacheService is non-null here because the enclosing condition requires it.
            if (audioCacheService.hasCachedFile(getCurrentFileUri()))
            {
                addContextItem(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case CONTEXTMENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // The id from IdGenerator and the pending intent let the cache service
                        // start playback of this track once the download completes.
                        int notificationId = IdGenerator.next();
                        PendingIntent pendingIntent = Podcast9914.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                        }
                        else
                        {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent carrying the uri, autoplay set to true, and the
                            // pending intent.
                            Intent downloadServiceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
                            downloadServiceIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                            downloadServiceIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadServiceIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast9914");
                    }
                }
            }
            return true;
            case CONTEXTMENU_DOWNLOAD:
            {
                // Plain download with no autoplay, sent either to the bound service or as an
                // intent that starts it.
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                }
                else
                {
                    Intent downloadServiceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
                    downloadServiceIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                    startService(downloadServiceIntent);
                }
            }
            return true;
            case CONTEXTMENU_CANCEL_DOWNLOAD:
            {
                // Cancelling works only through the bound service; there is no intent fallback.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
            }
            return true;
            case CONTEXTMENU_DELETE:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUri());
                }
                else
                {
                    Intent deleteServiceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteServiceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteServiceIntent);
                }
            }
            return true;
            case CONTEXTMENU_STREAM:
                // Forces streaming, whatever the preferred mode is.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast9914");
                return true;
            case CONTEXTMENU_PLAY:
                startPlayback(playerMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast9914");
                return true;
            case CONTEXTMENU_PAUSE:
                // Pauses only when the service is on the shown track.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            case CONTEXTMENU_STOP:
                // Stop goes to the service as a STOP intent, and only when the service plays this
                // playlist.
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("teldedor.hausaradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case CONTEXTMENU_REWIND:
                // Rewinds the service, stores position 0 for the playlist's current item, and
                // moves the bar back only when the service is on the shown track.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setPosition(currentItem.uri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private TextView getStatusText()
    {
        // Lazy lookup; onStop clears the field.
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        return statusText;
    }

    private void setStatusText(String statusMessage)
    {
        TextView statusText = getStatusText();
        if (statusText != null)
        {
            statusText.setText(statusMessage);
        }
    }

    private ProgressBar getDownloadProgressBar()
    {
        // Lazy lookup of the download progress bar.
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    private void hideDownloadProgress()
    {
        ProgressBar progressBar = getDownloadProgressBar();
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader. Events for any uri
     * other than the shown file's are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUri()))
                {
                    long progress = intent.getLongExtra("teldedor.hausaradio.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("teldedor.hausaradio.extra.TOTAL_BYTES", 0);

                    String message;

                    // With a known total, the status text shows both sizes and the bar is scaled
                    // by TimeFormatter.toProgressValue. The bar hides once progress reaches the
                    // total. With a total of 0 or less, only the byte count is shown and the bar
                    // is left as it is.
                    if (total > 0)
                    {
                        message = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(message);

                        int progressKB = TimeFormatter.toProgressValue(progress);
                        int totalKB = TimeFormatter.toProgressValue(total);
                        ProgressBar progressBar = getDownloadProgressBar();
                        if (progressBar != null)
                        {
                            progressBar.setMax(totalKB);
                            progressBar.setProgress(progressKB);
                            progressBar.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        message = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(message);
                    }

                    updateMenuItems();
                }
            }
            else
            if ("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else
            if ("teldedor.hausaradio.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    String message = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is wrapped in the error_message
                    // string; otherwise the generic ERROR label is shown.
                    if (message != null && message.length() > 0)
                    {
                        message = context.getString(R.string.error_message, message);
                        setStatusText(message);
                    }
                    else
                    {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts: loading, download progress and results, deletion,
     * cancellation, errors and status changes. Each is filtered to the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("teldedor.hausaradio.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if (fileName != null)
                {
                    // Reacts only to the two cache files that this screen loads on connection.
                    boolean cacheLoaded = fileName.equals("audio_cache.dat") ||
                                          fileName.equals("Podcast9914_cache.dat");
                    if (cacheLoaded)
                    {
                        updateMenuItems();
                    }
                }
            }
            else
            if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    updateMenuItems();
                }
            }
            else
            if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();

                    updateMenuItems();

                    // DOWNLOADED and ALREADY_IN_CACHE end the same way: the progress bar is
                    // hidden, the menus are refreshed and the status reads downloaded.
                    showCacheState(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 means there is no player position. With the service bound, its
                        // current position is stored together with the DOWNLOADED status;
                        // otherwise only the status is stored.
                        int position = -1;
                        if (audioService != null)
                        {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1)
                        {
                            audioCacheService.setPositionAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else
            if ("teldedor.hausaradio.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    String message = context.getString(R.string.status_deleted);
                    setStatusText(message);

                    // "Deleted" stays for 4500 ms. Then the status is rebuilt: PLAYING or PAUSED
                    // from the player if bound, otherwise the cache's status. The menu is
                    // refreshed as well.
                    if (handler != null)
                    {
                        // Show the status, then restore the previous status after the specified time //
                        handler.postDelayed
                        (
                            new Runnable() { @Override public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    }
                                    else
                                    if (audioService.isPaused())
                                    {
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                        {
                                            showCacheState(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                }
                                else
                                if (audioCacheService != null)
                                {
                                    showCacheState(audioCacheService.getStatus(getCurrentFileUri()));
                                }

                                updateMenuItems();
                            }},
                            4500
                        );
                    }

                    // A long toast confirms the deletion in addition to the temporary status text.
                    message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast9914_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            if ("teldedor.hausaradio.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else
            if ("teldedor.hausaradio.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    String message = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        String errorMessage = context.getString(R.string.error_message, message);
                        setStatusText(errorMessage);
                    }
                    else
                    {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else
            if ("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status changes carry the file uri under the FILE extra and a state name that
                // must be a CacheState constant name.
                String fileName = intent.getStringExtra("teldedor.hausaradio.extra.FILE");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileUri()))
                    {
                        String statusName = intent.getStringExtra("teldedor.hausaradio.extra.STATUS");
                        if (statusName != null)
                        {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusName);
                            showCacheState(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    private void showCacheState(CacheItem.CacheState cacheState)
    {
        // STOPPED and READY clear the line. Every other state shows the label returned by
        // CacheState.getLabel.
        TextView statusText = getStatusText();
        if (statusText != null)
        {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                String statusMessage = cacheState.getLabel(this);
                statusText.setText(statusMessage);
            }
        }
    }

    private void showTrack(int track)
    {
        // Makes track the shown episode and redraws the screen for it; an index with no item
        // changes nothing. trackIndex is set first because the cache, seek bar, menu and sync
        // steps that follow all read it.
        if (playlist != null)
        {
            AudioItem currentItem = playlist.getItem(track);
            if (currentItem != null)
            {
                trackIndex = track;

                String title = currentItem.title;
                String description = currentItem.description;
                String relativeTime = "";
                // A parsable date becomes a relative span with minute resolution and abbreviated
                // units and months. An unparsable date is shown as its raw string, and an empty
                // date hides the label.
                if (currentItem.date != null && currentItem.date.length() > 0)
                {
                    Date date = DateParser.parse(currentItem.date);
                    Date currentDate = new Date();
                    if (date != null)
                    {
                        CharSequence sequence = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        relativeTime = sequence.toString();
                    }
                    else
                    {
                        relativeTime = currentItem.date;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(title);
                }

                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The label is 1-based. Example: trackIndex 0 in a 12-item playlist gives
                    // x_of_y filled with 1 and 12.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null)
                    {
                        textView.setText(trackLabel);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (relativeTime != null && relativeTime.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(relativeTime);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null)
                {
                    // A null description is replaced by the no_description string.
                    if (description == null)
                    {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                String artist = "";
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView)findViewById(R.id.artist_text);

                // The artist heading, divider line and text are shown only for a non-empty artist;
                // otherwise all three are hidden.
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                refreshCacheState(currentItem.uri);
                // The download progress bar stays visible only while this file is downloading.
                if (getCacheState(currentItem.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                restoreSeekProgress(currentItem.uri);

                // Item durations are in seconds and the bar works in milliseconds: a 90-second
                // item gives a max of 90000. An item with no duration keeps the previous max and
                // total text.
                if (currentItem.duration > 0)
                {
                    String totalTime = TimeFormatter.formatSeconds(currentItem.duration);
                    setTotalTime(totalTime);

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }

                updateGotoTrackItem();

                updateMenuItems();

                // Finally aligns the buttons and status with what the service is doing.
                syncWithService();

                getActivityTitleForAnalytics();
                // The analytics category includes the podcast's activity name, and the label is
                // the episode title.
                Analytics.logEvent("Podcast (" + AppIdentity.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    private void refreshCacheState(String fileUri)
    {
        // Does nothing while the cache service is not bound.
        if (audioCacheService != null)
        {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
            showCacheState(cacheState);
        }
    }

    private void updateGotoTrackItem()
    {
        // The go-to-current-track item shows only when the service plays this playlist and the
        // playlist's current index is not the shown one. The menu is rebuilt only when the
        // visibility changes.
        if (gotoTrackItem != null)
        {
            boolean visible = gotoTrackItem.isVisible();
            boolean requiredVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != requiredVisibility)
            {
                gotoTrackItem.setVisible(requiredVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems()
    {
        // Recomputes the visibility of download, cancel and delete, and invalidates the menu only
        // if one of them changed. onPrepareOptionsMenu then applies its own rules, including the
        // downloadEnabled switch and counting queued files for cancel.
        boolean changed = false;
        if (audioCacheService != null && playlist != null)
        {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Here remote means a remote item that has no cached copy yet.
            boolean remote = item != null && item.isRemote() && !audioCacheService.hasCachedFile(fileUri);

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean requiredVisibility = remote && isDownloadable(fileUri);
                if (visible != requiredVisibility)
                {
                    downloadItem.setVisible(requiredVisibility);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean requiredVisibility = remote && isDownloading(fileUri);
                if (visible != requiredVisibility)
                {
                    cancelDownloadItem.setVisible(requiredVisibility);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                // Delete applies to remote items that do have a cached copy.
                boolean requiredVisibility = item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUri());
                if (visible != requiredVisibility)
                {
                    deleteItem.setVisible(requiredVisibility);
                    changed = true;
                }
            }
        }
        else
        {
            // Without a cache service or a playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void restoreSeekProgress(String fileUri)
    {
        // Restore the last seek point, if there is one //
        if (audioCacheService != null)
        {
            // Only positive saved positions move the bar and the label; 0 or less leaves both
            // unchanged.
            int position = audioCacheService.getPosition(fileUri);
            if (position > 0)
            {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null)
                {
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.formatMillis(position);
                    setCurrentTime(currentTime);
                }
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. stopProgressTicker
     * starts the blinker; startProgressTicker stops it and makes the label visible again.
     */
    private BlinkScheduler timeBlinker = new BlinkScheduler
    (
        new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrent != null)
                {
                    timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        }
    );

    private TextView getTimeCurrent()
    {
        // Lazy lookup of the current-time label, which the blinker also toggles.
        if (timeCurrent == null)
        {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        return timeCurrent;
    }

    private void setCurrentTime(String time)
    {
        TextView timeCurrent = getTimeCurrent();
        if (timeCurrent != null)
        {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        TextView timeTotal = getTimeTotal();
        if (timeTotal != null)
        {
            timeTotal.setText(time);
        }
    }

    private void resetSeekBar()
    {
        // Resets the bar to 0, and always sets the text to 0:00 even when the bar is absent.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void syncWithService()
    {
        // Applies the bound service's state the same way the STATE_CHANGED handler does, but reads
        // it directly from the service; showTrack calls it after redrawing. Nothing happens while
        // the service is unbound.
        if (audioService != null)
        {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                startProgressTicker();

                String fileUri = getCurrentFileUri();
                CacheItem.CacheState cacheState = resolveCacheState(fileUri, CacheItem.CacheState.PLAYING);
                showCacheState(cacheState);
            }
            else
            if (state == AudioService.PlaybackState.Paused)
            {
                stopProgressTicker();

                showCacheState(CacheItem.CacheState.PAUSED);
            }
            else
            if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startProgressTicker();

                String fileUri = getCurrentFileUri();
                CacheItem.CacheState cacheState = resolveCacheState(fileUri, CacheItem.CacheState.STOPPED);
                showCacheState(cacheState);
            }
            else
            if (state == AudioService.PlaybackState.Preparing)
            {
                startProgressTicker();

                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (audioCacheService == null || !audioCacheService.hasCachedFile(currentItem.uri))
                            {
                                String message = getString(R.string.buffering);
                                setStatusText(message);
                            }
                        }
                    }
                }
            }
        }
    }


    private boolean isCurrentTrackPlaying()
    {
        // True when the service plays this playlist and its track index is the shown one, whether
        // it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private void setupSeekBar()
    {
        // Finds the bar again, fills in its max, position and times, installs the drag listener
        // and sets the buttons. When the service has prepared the shown track, its duration and
        // position in milliseconds are used and the ticker is posted if playing; otherwise the
        // cache's saved position is shown. Without a bound service, nothing happens.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
            boolean prepared = audioService.isPrepared();

            if (prepared && sameTrack)
            {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                int position = audioService.getCurrentPosition();
                String currentTime = "0:00";
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.formatMillis(position);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                setCurrentTime(currentTime);

                String totalTime = "0:00";
                // A duration of 0 or less shows as 0:00.
                if (duration > 0)
                {
                    totalTime = TimeFormatter.formatMillis(duration);
                }

                setTotalTime(totalTime);

                boolean playing = audioService.isPlaying();

                if (playing)
                {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
            else
            {
                AudioItem currentItem = null;
                if (playlist != null)
                {
                    currentItem = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && currentItem != null)
                {
                    int position = audioCacheService.getPosition(currentItem.uri);
                    String currentTime = "0:00";
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.formatMillis(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);
                }
                else
                {
                    // Without a cache service or an item, the bar goes to 0 and the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener
            (
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count, so setProgress calls from the ticker and the
                        // broadcasts do not seek. With the service bound, a drag seeks the service
                        // only when it is on the shown track, but the new point is stored in the
                        // cache either way so a later play starts there.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
                                if (sameTrack)
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.formatMillis(progress));

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setPosition(getCurrentFileUri(), progress);
                                }
                            }
                        }
                    }
                }
            );

            // sameTrack is the value computed when the listener was installed. Pause shows only
            // while the service plays the shown track.
            boolean playing = audioService.isPlaying() && sameTrack;
            updatePlayPauseButtons(playing);
        }
    }

    private void startAndBindService(Intent audioIntent)
    {
        // Starting the service keeps the player running regardless of this binding. It binds if
        // not yet bound; otherwise the bar is refreshed now, because no connection callback will
        // follow.
        startService(audioIntent);
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    private void startPlayback(PlayerType playerType)
    {
        // Needs a valid trackIndex. With a bound service, this playlist replaces the service's and
        // is marked active before the PLAY intent goes out, so the intent's TRACK_INDEX refers to
        // this playlist.
        if (playlist != null)
        {
            boolean validIndex = playlist.isValidIndex(trackIndex);
            if (validIndex)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    // Local and asset items are played directly. Live streams are ignored.
                    // Remote items play from the cache if a cached file exists, stream if the mode
                    // is STREAM, and are otherwise downloaded through the cache service.
                    if (audioItem.isLocal() || audioItem.isAsset())
                    {
                        Intent audioIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                        // Playback starts from the seek bar position, and the cache stores the
                        // same value so both agree on the resume point.
                        int seekPosition = getSeekPosition();
                        audioIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekPosition);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(audioItem.uri, seekPosition);
                        }

                        showCacheState(CacheItem.CacheState.PLAYING);

                        startAndBindService(audioIntent);
                    }
                    else if (audioItem.isLiveStream())
                    {
                        // Live streams are not played from here
                    }
                    else if (audioItem.isRemote())
                    {
                        if (audioCacheService != null)
                        {
                            if (audioCacheService.hasCachedFile(audioItem.uri))
                            {
                                Intent audioIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                audioIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekPosition);
                                audioCacheService.setPosition(audioItem.uri, seekPosition);

                                // The status reads STREAMING only if the service is already
                                // streaming this very file; otherwise it reads PLAYING.
                                CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                                boolean streaming = false;
                                if (audioService != null)
                                {
                                    streaming = isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                                }
                                if (streaming)
                                {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                showCacheState(cacheState);

                                startAndBindService(audioIntent);
                            }
                            else if (playerType == PlayerType.STREAM)
                            {
                                Intent audioIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                audioIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekPosition);
                                audioCacheService.setPosition(audioItem.uri, seekPosition);

                                // The reverse rule: the status reads PLAYING only if the service
                                // is already playing the cached copy of this file.
                                CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                                boolean cached = false;
                                if (audioService != null)
                                {
                                    cached = isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile();
                                }
                                if (cached)
                                {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                                showCacheState(cacheState);

                                startAndBindService(audioIntent);
                            }
                            else
                            {
                                // Downloads, then plays. Nothing happens if the file is queued,
                                // downloading, downloaded or playing. The seek point is stored
                                // first, and downloadFile gets true, where the plain download
                                // entries pass false. A toast reports when storage is missing or
                                // the download does not start.
                                if (isDownloadable(audioItem.uri))
                                {
                                    String audioUrl = audioItem.uri;
                                    if (audioUrl != null && audioUrl.length() > 0)
                                    {
                                        if (NetworkPolicy.isStorageAvailable())
                                        {
                                            audioCacheService.setPosition(audioItem.uri, getSeekPosition());

                                            boolean started = audioCacheService.downloadFile(audioUrl, true);
                                            if (!started)
                                            {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            String message = getString(R.string.error_external_storage_not_available);
                                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With no cache service bound, remote items cannot be played here; a
                            // toast reports it.
                            String message = getString(R.string.error_unable_to_access_cache);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback()
    {
        // Acts only when the service is on the shown track. The cache is marked PAUSED before the
        // PAUSE intent is sent.
        if (audioService != null && playlist != null)
        {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
            if (sameTrack)
            {
                String fileUri = getCurrentFileUri();

                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                }

                Intent audioIntent = new Intent("teldedor.hausaradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Captures the item references for later visibility changes. Share is pinned to the
        // toolbar with an icon when showShareItem is true, and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Hands the menu to the base class's variant, which takes the inflater and a flag.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs on every invalidate, so these rules override what updateMenuItems or
        // updateGotoTrackItem set earlier.
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Example: the service is on this playlist at index 3 while the screen shows 1, so
                // the item shows; at index 1 or -1 it hides.
                gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need the downloadEnabled switch, a bound cache and a playlist; otherwise
        // all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean remote = item != null && item.isRemote() && !audioCacheService.hasCachedFile(fileUri);

            if (downloadItem != null)
            {
                downloadItem.setVisible(remote && isDownloadable(fileUri));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUri()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.download:
            {
                // Same plain download as the context menu entry.
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                }
                else
                {
                    Intent downloadServiceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
                    downloadServiceIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                    startService(downloadServiceIntent);
                }
            } return true;
            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
            } return true;
            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUri());
                }
                else
                {
                    Intent deleteServiceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteServiceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteServiceIntent);
                }
            } return true;
            case R.id.stop:
                // Same stop and rewind behaviour as the context menu entries.
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("teldedor.hausaradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setPosition(currentItem.uri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.goto_current_track:
            {
                // Jumps to the playlist's current track. If there is no current track or no
                // playlist, the matching error string is shown in a toast.
                int errorId = 0;
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                        return true;
                    }
                    else
                    {
                        errorId = R.string.no_current_track;
                    }
                }
                else
                {
                    errorId = R.string.error_no_playlist;
                }
                String errorMessage = getString(errorId);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            } return true;
            case R.id.share:
            {
                // Falls back to the activity title only while there is no playlist; with a
                // playlist but no item, the text is empty.
                String itemTitle = getTitle().toString();
                if (playlist != null)
                {
                    itemTitle = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            // Example: title Ep 5 with artist, album and a parsable date gives "Ep
                            // 5 (artist, album, date) uri". With only a date it gives "Ep 5 (date)
                            // uri", and with none of the three it gives "Ep 5 uri". A date that
                            // fails to parse adds nothing inside the brackets.
                            itemTitle = title + " (";
                            if (hasArtist)
                            {
                                itemTitle += artist;
                                if (hasAlbum)
                                {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date datetime = DateParser.parse(date);
                                    if (datetime != null)
                                    {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else
                            if (hasAlbum)
                            {
                                itemTitle += album;
                                if (hasDate)
                                {
                                    Date datetime = DateParser.parse(date);
                                    if (datetime != null)
                                    {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else
                            if (hasDate)
                            {
                                Date datetime = DateParser.parse(date);
                                if (datetime != null)
                                {
                                    itemTitle += DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle += ")";
                        }
                        else
                        {
                            itemTitle = title;
                        }
                        itemTitle += " ";
                        itemTitle += currentItem.uri;
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND.
                String shareText = getString(R.string.listening_to, itemTitle);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            } return true;
            case R.id.preferences:
            {
                // Opens the preferences. The play mode chosen there is read on the next onStart.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            } return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
