/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. Each onStart binds an audio playback service and an
 * audio cache service and registers three local broadcast receivers for playback, downloader and
 * cache events; onStop undoes all of them. trackIndex selects the shown item in playlist, and
 * showTrack fills the header views and then refreshes the status text, seek position, menu items
 * and play/pause buttons from whichever services are bound. Service callbacks and broadcasts can
 * arrive in any order, so most helpers check each service reference for null and filter broadcasts
 * by the shown item's uri. Positions are in milliseconds and are written both to the audio service
 * and to the cache service, so a later visit restores them.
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

public class Podcast13427_Episode extends AndromoActivity {
    /**
     * Shared by every instance of this screen; only isParentReachable uses it, passing the
     * "material" design name.
     */
    static private AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Static flag that gates the download, cancel and delete entries in both the options menu and
     * the long-press menu; while it is false those entries are hidden and the download branches of
     * onCreateContextMenu are skipped.
     */
    static private boolean downloadsEnabled;
    /**
     * The playlist the shown episode belongs to. It comes from Podcast13427_PlaylistManager, or is
     * replaced by the audio service's own instance when both describe the same playlist, so that
     * the current index and playback state are read from one object.
     */
    private Playlist playlist;
    /**
     * Overwritten from the podcast preferences in every onStart; used by the play button and by
     * context item 15, while context item 14 always passes STREAM instead.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * -1 until onCreate looks up this screen's index; it only feeds the activity name in the
     * showTrack analytics event.
     */
    int episodeId = -1;
    /**
     * Index of the shown item in playlist, or -1 before any track is shown. It changes only in
     * showTrack and in onCreate's restore, and it is saved under the "Track" key so a recreated
     * screen shows the same episode.
     */
    private int trackIndex = -1;
    /**
     * Last toolbar colour other than -1 given to onToolbarSwatchReady; painted behind the controls
     * bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and text colour for the time, status, track and date
     * labels; applyThemeColor may replace it before applying it.
     */
    private int accentColor = -536870913;
    /**
     * When true the share item is pinned to the toolbar with its icon, otherwise it is removed
     * from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Menu items cached by onCreateOptionsMenu. They stay null until the menu is first built, so
     * every helper that toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views looked up lazily on first use. statusText and seekBar are cleared in onStop, so after
     * a restart they are fetched again and updateSeekBar attaches its listener to the current seek
     * bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Bound service instances, null while unbound. Each connected flag is set in the connection
     * callback, while each requested flag is set as soon as bindService is called, so onStart does
     * not issue a second bind while one is still pending.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean audioConnected;
    private boolean audioBindRequested;
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    /**
     * Next visibility for the current time label; the blink runnable applies it and then flips it.
     */
    private boolean statusBlinkVisible;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the controls and restores the shown track. The playlist is normally attached in
     * onStart, which is why the restore and intent paths here are guarded by playlist checks and
     * repeated there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Obtained here because onStart registers and onStop unregisters all three receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast13427_activity_title);
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            musicControlsView.setInflatedId(View.NO_ID);
            View musicControlsInflatedView = musicControlsView.inflate();
            if (musicControlsInflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        // Play, pause and the surrounding buttons view are all registered for context menus, so a
        // long press on any of them opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (episodeId == -1) {
            episodeId = AppIdentity.getActivityIndex(this, "teldedor.hausaradio.Podcast13427");
        }
        if (savedInstanceState != null) {
            // "Track" is written by onSaveInstanceState; getInt yields 0 when the key is absent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Only when no track was restored does the intent's TRACK_INDEX extra choose the episode;
        // showTrack ignores an index that has no item.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra(EPISODE_INTENT_EXTRA_TRACK_INDEX, -1);
                playlist = Podcast13427_PlaylistManager.getPlaylist();
                showTrack(index);
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means no swatch colour is known yet, so the foreground colour is taken from the
        // toolbar theme.
        applyThemeColor(-1);
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same content container as onCreate when a delayed load is
        // requested.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        // A toolbarColor of -1 leaves both backgrounds as they are; bodyTextColor is passed on,
        // where -1 again means the theme's foreground colour is used.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout bottom = (LinearLayout) findViewById(R.id.music_controls);
            if (bottom != null) {
                bottom.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout contentHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (contentHeader != null) {
                contentHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    private void applyThemeColor(int bodyTextColor) {
        // With -1 the colour is read from the toolbar_theme attribute; if that attribute resolves
        // to 0, accentColor keeps its current value and is re-applied unchanged.
        if (bodyTextColor == -1) {
            int themeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context themeResource = ThemeUtils.getThemedContext(this, themeAttr);
                bodyTextColor = ThemeUtils.getForegroundColor(themeResource);
                this.accentColor = bodyTextColor;
            }
        } else {
            this.accentColor = bodyTextColor;
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN replaces the icon's colour with accentColor while keeping its shape from the
            // icon's alpha.
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView) findViewById(R.id.status_text);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView) findViewById(R.id.track_text);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView) findViewById(R.id.date_text);
        if (label != null) {
            label.setTextColor(accentColor);
        }
    }

    @Override
    public void onStart() {
        // Attaches the playlist, shows a track, binds both services and registers receivers;
        // onStop undoes the bindings and registrations, so this runs on every return to the
        // screen.
        super.onStart();

        // Only fetched when none is held, so a playlist already adopted from the audio service is
        // kept.
        if (playlist == null) {
            playlist = Podcast13427_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            // A saved track index wins over the launching intent.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra(EPISODE_INTENT_EXTRA_TRACK_INDEX, -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start so a preference change made while away applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service
        if (!audioConnected && !audioBindRequested) {
            // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
            // needed. PLAYER_TYPE 2 is the same player type this screen sets on the service and
            // filters state broadcasts by.
            audioBindRequested = true;
            Intent intent = new Intent("teldedor.hausaradio.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. When it is already connected, the same two cache files are reloaded as
            // in the connection callback.
            cacheBindRequested = true;
            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Podcast13427_cache.dat");
        }

        // Subscribe to the broadcast receiver
        if (audioReceiver == null) {
            // Playback events from the audio service, handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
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
        if (downloadReceiver == null) {
            // Byte-level download events; DOWNLOADED is in the filter, but FileDownloaderReceiver
            // acts only on PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Cache events; the filter must list every action the receiver tests for, since
            // unlisted actions never reach it.
            IntentFilter filter = new IntentFilter(AudioCacheServiceReceiver.ACTION_DOWNLOADED);
            filter.addAction(AudioCacheServiceReceiver.ACTION_STATUS_CHANGE);
            filter.addAction(AudioCacheServiceReceiver.ACTION_ALREADY_IN_CACHE);
            filter.addAction(AudioCacheServiceReceiver.ACTION_DELETED);
            filter.addAction(AudioCacheServiceReceiver.ACTION_CANCELLED);
            filter.addAction(AudioCacheServiceReceiver.ACTION_ERROR);
            filter.addAction(AudioCacheServiceReceiver.ACTION_LOADED);
            filter.addAction(AudioCacheServiceReceiver.ACTION_DOWNLOADING);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        
        // Has an effect only if the audio service is already bound; otherwise the connection
        // callback calls it again once binding completes.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reselect the same episode after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is requested before the unbind below clears cacheService.
        AudioCacheService.requestSave(this, cacheService);

        // Connections that completed or are still pending are unbound. The requested flags are
        // cleared so the next onStart binds again.
        if (audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Each receiver is unregistered and nulled so the next onStart registers a fresh one
        // rather than skipping registration.
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so the views are looked up afresh after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reuses this screen for a new episode. The playlist is replaced only when the manager has
        // one, and a missing TRACK_INDEX extra keeps the current track while the new intent is
        // still stored for getIntent.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast13427_PlaylistManager.getPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra(EPISODE_INTENT_EXTRA_TRACK_INDEX, -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and caches the items that onPrepareOptionsMenu and
        // updateDownloadMenuItems toggle later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (this.showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Return the handled value
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu is shown.
        if (gotoCurrentItem != null) {
            boolean playlistActive;
            // Go-to-current is offered only when the service holds this screen's playlist and its
            // current index is a different track; for example a current index of 4 while the
            // screen shows 2 shows it, while -1 or an index equal to trackIndex hides it.
            if (playlist != null && audioService != null) {
                playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem track = playlist.getItem(trackIndex);
            // canDownload here needs a remote track with no cached file; the download item also
            // needs a cache state outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
            boolean canDownload = track != null && track.isRemote() && !cacheService.hasCachedFile(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                // Here a QUEUED item also offers cancel, whereas updateDownloadMenuItems shows
                // cancel only while DOWNLOADING.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                // Delete requires a cached file of a remote track.
                deleteItem.setVisible(track != null && track.isRemote() && cacheService.hasCachedFile(currentUri));
            }
        } else {
            // Without downloads enabled, a cache service or a playlist, all three items are
            // hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // Return the handled value
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's own current index; -1 means nothing is current, and
                    // a toast is shown instead.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // Goes through the bound cache service when available; otherwise the same request
                // is sent as a DOWNLOAD start intent carrying the uri and AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                // Delete falls back to a DELETE start intent with the uri.
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    Intent downloadIntent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentUri());
                    startService(downloadIntent);
                }
                return true;
            case R.id.rewind:
                // Rewind acts only when the service holds this playlist. The stored position is
                // reset for the playlist's current item, which may differ from the shown track,
                // and the seek bar is reset only when the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playbackItem = playlist.getCurrentItem();
                        if (playbackItem != null) {
                            cacheService.setPosition(playbackItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stopping is sent as a STOP start intent rather than a direct call on the
                // service.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case R.id.share: {
                // Builds "title (author, show, date) uri" from the parts that are present. For
                // title T, author A, no show and a parseable date D this gives "T (A, D) uri"; a
                // date that does not parse is left out. With a playlist but no item at trackIndex
                // the text is empty; without a playlist the activity title is used.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null) {
                        String mediaTitle = episodeItem.title;
                        title = mediaTitle;
                        String author = episodeItem.artist;
                        String show = episodeItem.album;
                        String date = episodeItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasShow = show != null && show.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasAuthor || hasShow || hasDate) {
                            title = title + " (";
                            if (hasAuthor) {
                                title = title + author;
                                if (hasShow) {
                                    title = title + ", " + show;
                                }
                                if (hasDate) {
                                    // The date is reformatted in an abbreviated date style rather
                                    // than shared as the raw string.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasShow) {
                                title = title + show;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }

                        title = title + " ";
                        title = title + episodeItem.uri;
                    } else {
                        title = "";
                    }
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The assembled text is inserted into the listening_to string and offered to any
                // app that accepts plain text.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(share);
                return true;
            }
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent navigation trail comes from the activity_000_classes string array resource.
        String[] parentTrail = getResources().getStringArray(R.array.activity_000_classes);
        return parentTrail;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" design name to the shared helper.
        return navigationHelper.isReachable(this, TEMPLATE_DESIGN);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from cache and playback state. Ids 11 to 19 are fixed numbers
        // that onContextItemSelected switches on, and each is added through addMenuItemIfMissing
        // so it appears at most once.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist the menu has only its header.
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem playbackItem = playlist.getItem(trackIndex);
        // The first branch covers a missing item, a non-remote item or a remote one already
        // cached, offering play, pause, stop, rewind and delete; the else branch covers an
        // uncached remote item and adds download and stream choices.
        if (playbackItem == null || !playbackItem.isRemote() || cacheService.hasCachedFile(getCurrentUri())) {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play (15) unless this exact track is playing; pause (16) while it plays; stop
                // (17) while it plays or is paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind (18) only after the seek bar has moved off zero.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasCachedFile(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        } else {
            // Download-and-play (11) and plain download (12) need downloads enabled and a cache
            // state that canDownload accepts.
            if (Podcast13427_Episode.downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel (13) covers both queued and running downloads.
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream (14) is offered unless the cache state already shows the uri streaming,
            // downloading, downloaded, playing or paused.
            CacheItem.CacheState streamState = getCacheStatus(getCurrentUri());
            if (cacheService != null
                    && streamState != CacheItem.CacheState.STREAMING
                    && streamState != CacheItem.CacheState.DOWNLOADING
                    && streamState != CacheItem.CacheState.DOWNLOADED
                    && streamState != CacheItem.CacheState.PLAYING
                    && streamState != CacheItem.CacheState.PAUSED) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasCachedFile(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent autoplayPendingIntent;
        
        // Cases that break instead of returning, namely play (15), stream (14) and
        // download-and-play (11) when an item exists, fall through to the "Play" analytics event
        // after the switch; every other case returns without logging.
        switch (item.getItemId()) {
            case 15:
                playTrack(playMode);
                break;
            case 16:
                // Pauses only when this track is the one the service is on.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playbackItem = playlist.getCurrentItem();
                        if (playbackItem != null) {
                            cacheService.setPosition(playbackItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 12:
                // Same download path as the options menu, with autoplay off.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem autoplayItem = playlist.getItem(trackIndex);
                    if (autoplayItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones, since the system reuses an existing pending intent whose request
                        // code and intent match.
                        int requestCode = IdGenerator.next();
                        autoplayPendingIntent = Podcast13427.buildPlayPendingIntent(this, playlist, trackIndex, autoplayItem.title, requestCode);
                        // The pending intent is handed to the bound cache service, or packed into
                        // a DOWNLOAD intent with AUTOPLAY true when the service is unbound.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, autoplayPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                // Reached only without a playlist or item at trackIndex, so nothing is logged.
                return true;
            case 14:
                // Always streams, whatever playMode says.
                playTrack(PlayerType.STREAM);
                break;
            case 13:
                // Cancel works only through the bound service.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 19:
                // Delete falls back to a DELETE start intent, as in the options menu.
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    Intent downloadIntent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentUri());
                    startService(downloadIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast13427");

        return true;
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringResId) {
        // Adds the item with group 0 and order 0 only when its id is not already in the menu.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringResId);
        }
    }

    private void startAndBindAudio(Intent intent) {
        // Starting the service keeps it running independent of any binding. When already connected
        // no connection callback will follow, so the seek bar is refreshed here instead.
        startService(intent);
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Runs when the audio service binding completes and reconciles the screen's playlist
            // with the service's.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // If the reference yields no service the callback returns early and audioConnected
            // stays false.
            if (audioService == null) return;

            audioConnected = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with nothing loaded receives this screen's playlist and player type 2.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    boolean isSamePlaylist = playlist.isSamePlaylist(serviceList);
                    // Same playlist: the screen adopts the service's instance so index and state
                    // come from the service.
                    if (isSamePlaylist) {
                        playlist = serviceList;
                    } else {
                        // A different playlist replaces the service's only when it is not
                        // preparing, playing or paused, so active playback of another playlist is
                        // left alone.
                        if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
                                serviceList.playbackState != AudioService.PlaybackState.Playing &&
                                serviceList.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The go-to item depends on the new service state.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Paused on this very item: stopStatusBlink starts the blinker, as its own
                    // comment describes.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopStatusBlink();
                        }
                    }
                }
            } else {
                // With no playlist yet, the service's playlist is adopted only when it has items,
                // uses player type 2 and names this class, matched by exact class name or by name
                // fragment; its current track is then shown.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    if (serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast13427_Episode.this.getClass().getName();
                        if (activityClassName.equals(serviceList.className) || activityClassName.contains(serviceList.classNameFragment)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the reference so every null check treats the service as gone;
            // audioBindRequested stays set until onStop unbinds.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheConnected is set even when the reference yields no service, in which case
            // onStart's else branch finds cacheService null and does nothing.
            cacheConnected = true;

            if (cacheService != null) {
                // The shared cache file is selected first and this podcast's file is merged in
                // afterwards; a LOADED broadcast for either name refreshes the menu items.
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadAndMerge("Podcast13427_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // Restore playback position
                        boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        // When the service is on this track, the seek bar shows its live position,
                        // so the stored position is applied only otherwise.
                        if (!isPlaying) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    // Runs for any playlist; if trackIndex has no item, the download items end up
                    // hidden.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast13427");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Kept as single instances so updatePlayPauseButtons can swap them on the buttons view.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final static private String TEMPLATE_DESIGN = "material";
    
    /**
     * Extra key read from launching and new intents.
     */
    final static private String EPISODE_INTENT_EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * Created during construction, so it posts to the main thread's looper; used for the delayed
     * status restore after a delete.
     */
    private final Handler uiHandler = new Handler();

    private void updatePlayPauseButtons(boolean isPlaying){
        // Shows exactly one of play and pause and points the whole buttons view's click at the
        // opposite action: while playing, a tap pauses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void playTrack(final PlayerType playerType) {
        // Starts playback of the shown track or, in download mode, its download. Nothing happens
        // without a playlist or with an index the playlist rejects.
        if (playlist == null ||
                !playlist.isValidIndex(trackIndex)){
            return;
        }
        // Every play hands this screen's playlist to the service first, replacing whatever it
        // held.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local and asset items play directly. Every PLAY intent carries the seek bar
            // position as SEEK_TO, and the same value is stored in the cache so the two stay in
            // step.
            if (item.isLocal() || item.isAsset()) {
                Intent intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                intent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTo);
                if (cacheService != null) {
                    cacheService.setPosition(item.uri, seekTo);
                }

                updateStatusText(CacheItem.CacheState.PLAYING);

                startAndBindAudio(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (cacheService != null) {
                    // A cached copy plays; the status shows STREAMING only if the service is
                    // already streaming this same uri.
                    if (cacheService.hasCachedFile(item.uri)) {
                        Intent intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTo);
                        cacheService.setPosition(item.uri, seekTo);

                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                        startAndBindAudio(intent);
                    } else {
                        // Uncached and in stream mode: plays from the network, with status PLAYING
                        // only if the service is already playing a cached file of this uri.
                        if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTo);
                            cacheService.setPosition(item.uri, seekTo);

                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                            startAndBindAudio(intent);
                        } else {
                            // Download mode: the download starts only if the cache state allows
                            // it, the uri is non-empty and storage is available; the seek position
                            // is stored against the uri first. Failures show a toast and nothing
                            // plays.
                            if (canDownload(item.uri)) {
                                String trackUri = item.uri;
                                if (trackUri != null && trackUri.length() > 0) {
                                    if (NetworkPolicy.isStorageAvailable()) {
                                        cacheService.setPosition(item.uri, getSeekProgress());
                                        boolean result = cacheService.downloadFile(trackUri, true);
                                        if (!result) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Remote items need the bound cache service.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private int getSeekProgress() {
        // Position in milliseconds, or 0 when there is no seek bar, so PLAY intents then start
        // from the beginning.
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void pausePlayback() {
        // Pauses only when the service is on this exact playlist and track. The cache status is
        // set to PAUSED before the PAUSE intent goes out.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Makes the time blink, as a paused track shows it.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible; the tick timing
     * belongs to BlinkScheduler.
     */
    private BlinkScheduler statusBlinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up.
            if(currentTimeText != null){
                currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Ends the blinking and leaves the time visible, as a playing, preparing or stopped track
     * shows it.
     */
    private void startStatusBlink() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            // Forces the label visible, since stopping may happen during an invisible phase.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second while it plays. The bar is updated only when the
     * service's track is the shown one, but the loop keeps rescheduling as long as playback
     * continues.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == trackIndex;
                if (isCurrentTrack) {
                    int progress = audioService.getCurrentPosition();
                    // A position of 65000 ms sets the bar to 65000 and formats the label from it;
                    // zero or negative positions show "0:00".
                    if (progress > 0){
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    }else{
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // continue running loop
                if (audioService.isPlaying()) {
                    // A paused service ends the loop; updateSeekBar posts it again once playback
                    // is seen to be running.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Reflects downloader progress for the shown uri only; events for other uris or with an empty
     * uri are ignored, and an empty current uri therefore never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String downloadUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("teldedor.hausaradio.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("teldedor.hausaradio.extra.TOTAL_BYTES", 0);
                    // With a known total the label shows "x of y", and the progress bar runs on
                    // toProgressValue of both sizes; the bar hides once scaled progress reaches
                    // the scaled total.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int scaledProgress = TimeFormatter.toProgressValue(progress);
                        int scaledTotal = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(scaledTotal);
                            downloadProgress.setProgress(scaledProgress);
                            downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // A total of 0 means the size is unknown, so only the bytes received so
                        // far are shown.
                        setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String downloadUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("teldedor.hausaradio.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String downloadUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A message from the downloader is shown in preference to the generic
                        // ERROR label.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Mirrors playback state, position and track changes from the audio service onto the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                int playerType = intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("teldedor.hausaradio.extra.CURRENT_ITEM");

                // Only events from player type 2 that carry an item are considered; they count for
                // this screen when the playlist's current index is trackIndex and the item matches
                // the playlist's current item.
                if (playerType == 2 && playlist != null && item != null) {
                    boolean isCurrentItemPlaying =
                            playlist.getCurrentIndex() == trackIndex &&
                                    item.isSameAs(playlist.getCurrentItem());

                    if (isCurrentItemPlaying) {
                        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                        // for anything else.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                        if (playbackState == AudioService.PlaybackState.Playing) {
                            updateSeekBar();
                            startStatusBlink();
                            // A known cache status wins; with NONE the label falls back to
                            // PLAYING.
                            updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                        } else if (playbackState == AudioService.PlaybackState.Paused) {
                            stopStatusBlink();
                            updateStatusText(CacheItem.CacheState.PAUSED);
                        } else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            startStatusBlink();
                            updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                        } else if (playbackState == AudioService.PlaybackState.Preparing) {
                            startStatusBlink();
                            if (playlist != null) {
                                AudioItem playbackItem = playlist.getItem(trackIndex);
                                if (playbackItem != null && playbackItem.isRemote()) {
                                    // The buffering message is shown only for remote items without
                                    // a cached copy.
                                    if (cacheService == null || !cacheService.hasCachedFile(playbackItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            updateGotoMenuItem();
                        }
                        return;
                    }
                }

                // Any state event for another item or player type, or with no playlist, shows the
                // stopped look: zeroed seek bar, play button and steady time label.
                resetSeekBar();
                updatePlayPauseButtons(false);
                startStatusBlink();
            } else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(intentAction)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILE");
                // Positions for other files are ignored; accepted ones are also stored in the
                // cache so the next visit restores them.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setPosition(filename, position);
                    }
                }
            } else if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Now-playing text is not shown on this screen
            } else if ("teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(intentAction)) {
                int newIndex = intent.getIntExtra("teldedor.hausaradio.extra.TRACK_INDEX", -1);
                // A track change in the service moves this screen to the new track; an index
                // without an item leaves it unchanged.
                if (newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            } else if ("teldedor.hausaradio.broadcast.ERROR".equals(intentAction)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * These action names must match the ones added to the filter in onStart, or the receiver
         * never sees them.
         */
        private static final String ACTION_DOWNLOADED = "teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED";
        private static final String ACTION_CANCELLED = "teldedor.hausaradio.AudioCache.broadcast.CANCELLED";
        private static final String ACTION_LOADED = "teldedor.hausaradio.AudioCache.broadcast.LOADED";
        private static final String ACTION_DOWNLOADING = "teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING";
        private static final String ACTION_STATUS_CHANGE = "teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE";

        private static final String ACTION_ALREADY_IN_CACHE = "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE";
        private static final String ACTION_DELETED = "teldedor.hausaradio.AudioCache.broadcast.DELETED";
        private static final String ACTION_ERROR = "teldedor.hausaradio.AudioCache.broadcast.ERROR";

        @Override
        public void onReceive(final Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (ACTION_LOADED.equals(intentAction)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                // A loaded cache file counts only if it is one of the two files this screen opens.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast13427_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if (ACTION_DOWNLOADING.equals(intentAction)) {
                String downloadUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if (ACTION_DOWNLOADED.equals(intentAction) || ACTION_ALREADY_IN_CACHE.equals(intentAction)) {
                // A finished or already-present download hides the progress bar and marks the uri
                // DOWNLOADED. With the audio service bound its current position is stored along
                // with the status; otherwise -1 signals that no position is known and only the
                // status is set.
                String downloadUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        int position;
                        if (audioService != null) {
                            position = audioService.getCurrentPosition();
                        } else {
                            position = -1;
                        }
                        if (position != -1) {
                            cacheService.setPositionAndStatus(downloadUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(downloadUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if (AudioCacheServiceReceiver.ACTION_DELETED.equals(intentAction)) {
                String downloadUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms, after which the label returns to the
                    // playback state, or to the cache status when nothing is playing or paused.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast13427_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if (AudioCacheServiceReceiver.ACTION_CANCELLED.equals(intentAction)) {
                String downloadUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
                    // A cancelled cache download updates the label and menu items but leaves the
                    // progress bar to the downloader's own CANCELLED event.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if (AudioCacheServiceReceiver.ACTION_ERROR.equals(intentAction)) {
                String downloadUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if (ACTION_STATUS_CHANGE.equals(intentAction)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String newStatus = intent.getStringExtra("teldedor.hausaradio.extra.STATUS");
                    if (newStatus != null) {
                        // The STATUS extra must name a CacheState constant, as Enum.valueOf throws
                        // otherwise.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(newStatus);
                        updateStatusText(cacheState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    private boolean isQueuedOrDownloading(String currentUri) {
        // False without a cache service; true for QUEUED or DOWNLOADING.
        if (cacheService == null) return false;

        CacheItem.CacheState state = cacheService.getStatus(currentUri);
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean canDownload(String currentUri) {
        // False without a cache service; otherwise true unless queued, downloading, downloaded or
        // playing. For example NONE, CANCELLED or ERROR allow a new download.
        if (cacheService == null) return false;

        CacheItem.CacheState state = cacheService.getStatus(currentUri);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String uri) {
        // Narrower than isQueuedOrDownloading: a QUEUED uri returns false.
        if (cacheService == null) return false;

        return cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    private String getCurrentUri() {
        // Empty string when there is no playlist or no item at trackIndex; the broadcast checks
        // reject empty uris, so it never matches an event.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isPlayingCurrentTrack() {
        // True only when the service holds this playlist and its own track index equals
        // trackIndex.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    private boolean isPlaylistActive() {
        // A playlist match only, whichever track the service is on.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's current index with trackIndex without consulting the service.
        return playlist != null &&
                playlist.getCurrentIndex() == trackIndex;
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        // NONE stands for unknown while the cache service is unbound.
        return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
        // For example NONE with default PLAYING yields PLAYING, while DOWNLOADED stays DOWNLOADED.
        CacheItem.CacheState status = getCacheStatus(uri);
        if (status == CacheItem.CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    private boolean isCurrentFile(String filename) {
        // Null or empty names never match.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    private void showTrack(final int newIndex) {
        // Makes newIndex the shown track and fills every view from its item. An index with no item
        // leaves trackIndex and the views untouched.
        if (playlist != null) {
            AudioItem item = playlist.getItem(newIndex);
            if (item != null) {
                trackIndex = newIndex;

                String title = item.title;
                String description = item.description;
                String date = "";
                String artist = "";

                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // A parseable date becomes an abbreviated span relative to now with a
                        // minimum resolution of one minute; a date that does not parse is shown
                        // raw.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.SECOND_IN_MILLIS * 60, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView label = (TextView) findViewById(R.id.title_text);
                if (label != null) {
                    label.setText(title);
                }
                label = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: index 0 in a playlist of 12 items gives 1 and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (label != null) {
                        label.setText(trackText);   
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                label = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (label != null) {
                        label.setText(date);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                label = (TextView) findViewById(R.id.description_text);
                if (label != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // is.
                    label.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView typeLabel = (TextView) findViewById(R.id.artist_heading);
                View typeDetail = findViewById(R.id.artist_line);
                label = (TextView) findViewById(R.id.artist_text);

                // The artist heading, line and text are shown together or hidden together.
                if (artist.length() > 0) {
                    if (typeLabel != null) {
                        typeLabel.setVisibility(View.VISIBLE);
                    }
                    if (typeDetail != null) {
                        typeDetail.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(artist);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (typeLabel != null) {
                        typeLabel.setVisibility(View.GONE);
                    }
                    if (typeDetail != null) {
                        typeDetail.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }

                // Status text first comes from the cache; syncWithService later overwrites it with
                // the playback state when the service is bound.
                refreshStatus(item.uri);

                CacheItem.CacheState downloadStatus = getCacheStatus(item.uri);
                // The progress bar stays only while this uri is still downloading.
                if (downloadStatus != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Restore playback position
                restoreSeekProgress(item.uri);

                // If we know the duration, set it
                if (item.duration > 0) {
                    // item.duration is in seconds and positions in milliseconds, so a duration of
                    // 90 gives a seek bar max of 90000.
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The go-to and download items depend on the new trackIndex, so both are
                // refreshed.
                updateGotoMenuItem();

                updateDownloadMenuItems();

                // Runs last so the playback state overrides the cache status set above.
                syncWithService();

                getActivityTitleForAnalytics();
                // Logged on every showTrack call, including re-shows from onStart.
                Analytics.logEvent("Podcast (" + AppIdentity.getActivityName(this, episodeId) + ")", "Show Track", title);
            }
        }
    }

    private void hideDownloadProgress() {
        // Looked up once and kept, as it is not cleared in onStop.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreSeekProgress(String uri) {
        if (cacheService != null) {
            int position = cacheService.getPosition(uri);
            // A stored position of 0 or less leaves the seek bar where it was.
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean goToItemVisible = gotoCurrentItem.isVisible();
            // Visible when the service holds this playlist and the playlist's current index
            // differs from trackIndex; the menu is invalidated only on an actual change.
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (goToItemVisible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void refreshStatus(String uri) {
        // Does nothing while the cache service is unbound.
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the label; every other state shows its own label text.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        // Shows free text such as byte counts or error messages in place of a state label.
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void updateDownloadMenuItems() {
        // Same rules as onPrepareOptionsMenu except cancel, which here needs DOWNLOADING. The menu
        // is invalidated only when some item's visibility actually changed.
        boolean dirty = false;
        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem track = playlist.getItem(trackIndex);
            boolean canDownload = track != null && track.isRemote() && !cacheService.hasCachedFile(currentUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && canDownload(currentUri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canDownload && isDownloading(currentUri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = track != null && track.isRemote() && cacheService.hasCachedFile(currentUri);
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    dirty = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }

        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    private SeekBar getSeekBar() {
        // Looks the seek bar up once and keeps it until onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void updateSeekBar() {
        // Always looked up again, unlike getSeekBar; without a bound audio service nothing else
        // happens.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == trackIndex;

            // When the service is not prepared or is on another track, the position stored in the
            // cache for the shown uri is displayed; otherwise the service's live position and
            // duration.
            if (!audioService.isPrepared() || !isCurrentTrack) {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (cacheService != null && item != null) {
                    int progress = cacheService.getPosition(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache service or item the bar goes to zero but the time label is
                    // left as is.
                    seekBar.setProgress(0);
                }
            } else {
                // The service duration in milliseconds becomes the bar maximum, replacing the one
                // showTrack derived from the item.
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getCurrentPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                // A duration of 0 or less shows "0:00".
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second loop in progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

            // handle progress updates
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Reacts only to user drags. The service seeks only when it is on this track;
                    // otherwise the position is just stored in the cache and later sent as SEEK_TO
                    // by playTrack.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setPosition(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only when the service plays and is on this track.
            boolean isPlaying= audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void resetSeekBar() {
        // Zeroes the bar and the time label, looking the bar up if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void syncWithService() {
        // Applies the service's current playback state to buttons, seek bar, blink and status the
        // same way the STATE_CHANGED broadcast does; without a bound service the screen is left as
        // it is.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startStatusBlink();
                updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startStatusBlink();
                updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem playbackItem = playlist.getItem(trackIndex);
                    if (playbackItem != null && playbackItem.isRemote()) {
                        if (cacheService == null || !cacheService.hasCachedFile(playbackItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and kept; the blink runnable also uses this field.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily; shows either the item duration or the service duration.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }
}
