/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback and offline caching
 * through two bound services, an audio service and a download cache service. onCreate builds the
 * playlist in one of two ways. It is made directly from resource arrays, or, when those arrays
 * mark it as expandable, it is loaded or expanded by a separate playlist manager service that
 * reports back through local broadcasts. Each playlist that arrives is reconciled with the one the
 * audio service already holds and then pushed into the adapter. onStart binds both services and
 * registers four local receivers, and onStop unbinds them, unregisters the receivers and cancels
 * the background cache sync. Context menus, toolbar items and transport buttons all become intents
 * or direct calls on those services, and setting a track as a system sound first passes through
 * the write-settings and storage permission requests.
 */
package teldedor.hausaradio;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the adapter's click and context-menu callback, so the episode rows never talk to the
 * services themselves. Every row action comes back through onEpisodeClick,
 * onCreateEpisodeContextMenu or onContextItemSelected, and this class turns it into service work.
 */
public class Podcast5377 extends AndromoActivity
        implements View.OnClickListener, EpisodeListCallbacks.EpisodeClickListener,
        EpisodeListCallbacks.ContextMenuListener, EpisodeAdapter.AdapterPlaylistListener,
        EpisodeAdapter.AdapterCacheListener {
    /**
     * Static, so it is shared by every instance of the screen. It gates the Download and
     * Download-and-play entries that onCreateEpisodeContextMenu offers for remote tracks that are
     * not yet cached.
     */
    private static boolean cacheMenuEnabled;
    /**
     * One helper shared by all instances. isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the app name resource has not been resolved yet. onCreate resolves it once, and
     * both share paths use it for the fallback text when nothing better is known.
     */
    int appNameId = -1;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Keeps the last text given to setTrackTitle even when the view is missing, so
     * onSaveInstanceState can store it under StatusText and onCreate can put it back.
     */
    private String statusText;

    /**
     * Remembers which sound request (1 ringtone, 2 notification, 3 alarm) and which track are
     * waiting on a permission dialog, the system settings screen or the permission callback. -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by setRepeatMode, so quick repeated presses update the text on screen
     * instead of queueing a new toast for each press.
     */
    private Toast toast = null;

    /**
     * Both views are looked up lazily with findViewById. onStop and playTrack drop trackTitleView
     * so that the next lookup finds the current view.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * progressUpdater and the position broadcast both skip their updates while this is null, and
     * onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is reset to 0 for each new result, saved across
     * recreation, and applied in a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * True while the refresh spinner should run but no menu item exists yet to show it.
     * onCreateOptionsMenu starts it later, and the flag is saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Computed from the track type and file arrays. When true, the playlist comes through the
     * manager service's load and expand steps instead of being built in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * Whether the toolbar keeps the refresh item. onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel. It is saved so the
     * dialog's contents are prepared again after recreation, and onCreate uses it to force a fresh
     * playlist load.
     */
    boolean showingTrackInfo;
    private int toolbarColor;

    /**
     * Text shown in the sections of dialog 2. An empty or null field hides its heading, divider
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value means a fetch is pending; it is
     * stored as a Parcelable so that onCreate knows a fetch was running.
     */
    AudioItem gettingTrackItem;
    /**
     * The fetch in flight. Cancelling the spinner or destroying the activity cancels it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so that a write from another thread is seen by the UI thread. isNewHtml
     * compares a live stream's URI with it before starting a fetch.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, either in
     * refreshList or when the audio service connects, whichever runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start when no explicit autoPlayTrack is set. onCreate clears it, and
     * both autoplay paths reset it after use.
     */
    private boolean pendingAutoPlay;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListTask listSource;
    private Playlist playlist;

    private int defaultTrackIndex = -536870913;
    private int defaultSeekPosition = -536870913;
    /**
     * Started means a bind has been requested; bound means the connection callback has arrived.
     * onStart binds only when both are false, and onStop unbinds when either is true, so each bind
     * is matched by one unbind.
     */
    private boolean playbackServiceStarted = false;
    private boolean playbackServiceBound = false;
    private AudioService audioService;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service returns a ServiceBinder, and the service instance is taken from its
            // serviceReference.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.serviceReference.get());
            playbackServiceBound = true;

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or absent service playlist is replaced by this screen's list. A
                // matching playlist wins over the local copy, so the index and playback state come
                // from the service. A different playlist is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service's own object replaces the local one and the adapter is
                    // repointed, so the list and the player share a single Playlist from here on.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A new sync pass runs once the service is known, because CacheSyncTask needs it
                // to mark the current track as playing, streaming or paused.
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // An explicit track index takes precedence over the generic request for track 0.
                // Both are reset after use so that reconnecting later does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so that goto_current_track can reflect the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            playbackServiceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) (binder.serviceReference.get());
            cacheBound = true;

            // The shared cache file is selected before this podcast's own cache file is merged in.
            // onStart repeats the same pair of calls when the service is already bound.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast5377_cache.dat");

            // Reactivates the audio service only when it is playing this screen's playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter, if it exists yet, reads cache states from the service from now on.
            // refreshList also passes the service to a newly created adapter.
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache source here, so the rows stop reading from a
            // service that has gone.
            cacheBound = false;
            listSource = null;

            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSource((CacheListTask) null);
            }
        }
    };

    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;

    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view. blinkVisible starts false, so the first tick hides
     * the view and the second shows it again.
     */
    private BlinkScheduler blinker = new BlinkScheduler(() -> {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                    : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int rotation = -1;

    /**
     * Updates the seek bar and elapsed time from the service's position in milliseconds, and
     * reposts itself every 1000 ms while playing. Once playback stops, the chain ends until
     * something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService == null || seekBar == null) {
                return;
            }

            final int position = audioService.getCurrentPosition();

            // A position of -1 means the service has none, so the bar gets -1 and the label reads
            // "0:00". For example, 83000 ms is formatted by TimeFormatter for the other branch.
            if (position == -1) {
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            } else {
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }

            // The repost depends on isPlaying being checked after the update, so the final
            // position is still shown when playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Each caller passes a fresh id from IdGenerator as the request code. PendingIntents that
     * differ only in extras are treated as equal by the platform, so distinct request codes keep
     * one track's play intent from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(final Context context,
                                                 final Playlist playlist, final int trackIndex, final String title,
                                                 final int id) {
        return PendingIntent.getService(context, id, createPlayIntent(context, playlist, trackIndex, title),
                0);
    }

    /**
     * Builds the PLAY intent for the audio service with track index, player type 2, playlist id
     * and manager prefix. The title is added only when it is non-empty, and the playlist id only
     * for a non-null playlist.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist,
                                           final int trackIndex, final String title) {
        final Intent intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast5377_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("teldedor.hausaradio.extra.TITLE", title);
        }

        // A second PendingIntent is embedded that starts the manager's load of this screen's
        // playlist file. Whoever fires the play intent can hand it on to trigger that load.
        final Intent load = Podcast5377_PlaylistManager.createLoadIntent(context, "Podcast5377_playlist.json");

        {
            final int id = IdGenerator.next();
            final PendingIntent loadIntent =
                    PendingIntent.getService(context, id, load, 0);
            intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        }

        return intent;
    }

    // Builds the share text: title with artist, album and date, followed by the track location.
    private String buildTrackTitle(final AudioItem item) {
        // The result always passes through the listening_to format, even for a null item, in which
        // case the inserted text is empty. For example, title "Ep1" with album "B" and no artist
        // or date gives "Ep1 (B)", then a space, then the item's URI.
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;

                // The parentheses are added only when at least one detail exists. Within them, the
                // artist comes first, the album follows with ", " only when an artist precedes it,
                // and the date is formatted by DateUtils after parsing.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasDate) {
                            final Date parsed = DateParser.parse(date);
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            final Date parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
                        }
                    } else {
                        details = details + album;

                        if (hasDate) {
                            final Date parsed = DateParser.parse(date);
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
                        }
                    }

                    title = details + ")";
                }

                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // With no title, only the URI is used, and only when it is non-empty; otherwise
                // the text stays "".
                final String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The pending fields are written before any dialog or request. The permission result arrives
     * later, in onRequestPermissionsResult, which reads pendingTrackIndex. The request code
     * doubles as the sound type: 1, 2 or 3.
     */
    private void requestStorageAndSetSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the explanation dialog is shown first.
            // Only its OK button sends the request; Cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast5377.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No rationale is needed, so the request goes straight out. The pending pair stays set
            // until the result callback clears it.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Reached only when the permission is already granted. Codes 1 to 3 map to ringtone,
        // notification and alarm, and any other code does nothing before the pending pair is
        // cleared.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file. onCreate passes 86400000 ms (24 ×
     * 60 × 60 × 1000, one day), or 0 while track info is pending, and onRestart passes one day.
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("teldedor.hausaradio.Podcast5377.PlaylistManager.action.LOAD", null, this,
                Podcast5377_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast5377_playlist.json");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fetch callbacks may run off the UI thread, so the pending state is cleared at once and the
     * dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            // Removes spinner dialog 3, fills the fields, resets the scroll to the top and sets
            // showingTrackInfo before showDialog(2), because onPrepareDialog fills the sections
            // only while that flag is true.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends a track-info fetch: no task and no item pending. */
    static void stopTrackInfoFetch(Podcast5377 screen) {
        screen.trackInfoTask = null;
        screen.gettingTrackItem = null;
    }

    /** After the info fields are set: the dialog opens scrolled to the top. */
    static void updateTrackInfo(Podcast5377 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** Nothing to prepare before the info dialog is shown. */
    static void prepareTrackInfoDialog(Podcast5377 screen) {
    }

    /**
     * Applies the mode to the service and to the playlist. It is then kept under REPEAT_MODE in
     * the "teldedor.hausaradio.SoundBoardActivity" preferences file, written synchronously with
     * commit().
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

        // Both the service and the local playlist get the new mode, so the player and a later save
        // agree even when the service holds another Playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = getSharedPreferences("teldedor.hausaradio.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // The repeat button passes a message for the toast, while the menu items pass null and
        // change the mode silently.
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

    /**
     * When the result is present and not FetchResult.empty(), the song title is added under the
     * item title after a blank line. A status other than 0 reads as online, and four listener and
     * bitrate lines follow. Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void applyTrackInfo(final AudioItem item, final FetchResult result) {
        String shoutcastText;

        if (result != null && result != FetchResult.empty()) {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // Each piece is joined by the system line separator, giving a six-line block: status,
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, so each caller switches on the button constant. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the service, a non-empty name and a file at the service's path for that name
     * all exist. CacheSyncTask uses it to decide whether a downloaded entry keeps its flag.
     */
    private boolean hasCacheFile(final AudioCacheService cacheService, final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml. A null URI is false.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Always shows the explanation first. Its OK button opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues the flow from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the settings screen open on this app's own
                                // switch.
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:teldedor.hausaradio"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Carries the current track position and state of the service's playlist over to the new one.
    private void syncWithService(final Playlist newPlaylist) {

        // Does nothing unless both the service and the new playlist exist. When the service holds
        // no playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service still holds the playlist this screen already shows, the current
                // index needs no transfer. A service playing an unrelated playlist makes the
                // method return without touching it.
                if (!servicePlaylist.matches((Object) playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only when it points at the item the
                    // service is really playing. Otherwise the new list is searched for that item,
                    // first by identity and then by URI. For example, a track at index 3 in the
                    // old list but at index 5 in the new one ends at 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so that the rows and menus show the service's real
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText before touching the view, so the text survives even when the
     * view cannot be found.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist index moves first, even when nothing can start. Playback needs both an adapter
     * item at that index and a bound service.
     */
    private void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        final AudioItem item;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);

            // A saved cache position of 0 or more goes along as SEEK_TO, so a partly heard episode
            // resumes where it stopped. A negative value means no saved position, and playback
            // starts from the beginning.
            if (audioCacheService != null) {
                final int position = audioCacheService.getPosition(item.uri);

                if (position >= 0) {
                    intent.putExtra("teldedor.hausaradio.extra.SEEK_TO", position);
                }
            }

            startService(intent);
            // Forces the next setTrackTitle to find the view again.
            trackTitleView = null;

            // Binds with the same intent when not yet bound, and sets playbackServiceStarted so
            // that onStop pairs this bind with an unbind.
            if (!playbackServiceBound) {
                playbackServiceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order and the first failing one shows a toast and returns: no mounted
     * external storage, no playlist, a bad index, a live stream, and a ringtone on a device
     * without telephony. The item, the playlist folder and the type then go to SetRingtoneService.
     */
    private void setAsSound(final int trackIndex, final int soundType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item;

        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The telephony check applies only to ringtones. Notification and alarm sounds pass even
        // on devices without a phone radio.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps the RingtoneManager type to its display name for the error toasts. Any type other than
     * alarm, ringtone or notification throws IllegalArgumentException with the number in the
     * message, for example "Invalid type: 7".
     */
    private String getSoundTypeName(final int soundType) {
        final int nameId;

        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsCategory() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Installs a fresh, empty playlist with this screen's modes as the manager's current playlist.
     * The manager then fills it from the four resource arrays and saves it afterwards. The result
     * arrives as PLAYLIST_EXPANDED, which stops the spinner started at the end of this method.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("teldedor.hausaradio.Podcast5377.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast5377_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast5377/podcast_playlist_4";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "teldedor.hausaradio.Podcast5377_Episode";
        Podcast5377_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast5377_track_files);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast5377_track_titles);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast5377_track_descriptions);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast5377_track_types);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast5377_playlist.json");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist and cache
     * source. The list then scrolls to the saved position before any autoplay is considered.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast5377));
        } else {
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            // Autoplay starts only when the service is stopped, or paused while holding a
            // different playlist. A service paused on this same list keeps its place, yet the
            // request is still consumed.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {

                // Returns early without clearing pendingAutoPlay, but only when no request exists,
                // so there is nothing to clear.
                if (!pendingAutoPlay) {
                    return;
                }

                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Falls back to OFF until a playlist exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0. savePlaybackState
     * writes that value in onPause and before each refresh.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playback state name and current index
     * when a playlist exists. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example while a tall row fills the screen, so
            // 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            final SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this screen. The transport buttons and
     * AudioServiceReceiver rely on it to decide whether the service is acting on this list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no special grant exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. A read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Without a menu item yet, the spinner is started once the options menu is created.
    private void startRefreshAnimation() {
        final boolean startWhenReady;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        refreshSpinning = startWhenReady;
    }

    /**
     * Also clears refreshSpinning, so a menu created later does not restart a spinner that has
     * already finished.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshSpinning = false;
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("teldedor.hausaradio.Podcast5377.PlaylistManager.action.SAVE", null, this,
                Podcast5377_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast5377_playlist.json");
        Podcast5377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative ids are ignored. CLEAR_TOP brings an existing episode screen forward instead of
     * stacking a new one, and the playlist is shared through the manager before launch.
     */
    @Override
    public final void onEpisodeClick(final int episodeID) {

        if (episodeID < 0) {
            return;
        }

        final Intent episodeIntent = new Intent(this, Podcast5377_Episode.class);

        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        episodeIntent.putExtra("TRACK_INDEX", episodeID);

        Podcast5377_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen is started by the starter handed to AdManager.showInterstitial.
        final ActivityStarter starter = new ActivityStarter(this, episodeIntent);
        AdManager.showInterstitial(this, starter);
    }

    /**
     * Each entry's item id is the track index and its group id is the action, which
     * onContextItemSelected decodes. Groups 15 to 19 cover play, pause, stop, rewind and delete,
     * groups 11 to 14 cover download-and-play, download, cancel and stream, and group 4 is share.
     */
    @Override
    public final void onCreateEpisodeContextMenu(final ContextMenu contextMenu, final int trackIndex) {

        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        final AudioItem trackItem = playlist.getItem(trackIndex);

        if (trackItem != null) {
            contextMenu.setHeaderTitle(trackItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        {
            if (audioCacheService != null) {

                // The first branch covers tracks that can play without a download: non-remote,
                // local or already cached. The second branch covers remote tracks that are not yet
                // cached.
                if (trackItem == null || !trackItem.isRemote() ||
                        trackItem.isLocal() ||
                        audioCacheService.hasCachedFile(trackItem.uri)) {
                    final boolean current =
                            audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    final AudioService.PlaybackState state = playlist.playbackState;

                    // Play is hidden only while this very track is the one playing. A paused or
                    // stopped current track still offers it.
                    if (!current || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, trackIndex, 0,
                                R.string.audio_context_menu_play);
                    }

                    // Pause appears while playing or preparing, and Stop in any state except
                    // Stopped. Rewind appears once the service position is past 0.
                    if (current) {

                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(trackItem.uri) > 0) {
                        // For a track that is not current, Rewind depends on a saved cache
                        // position greater than 0.
                        contextMenu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when a cached file exists, so local tracks never get it.
                    if (trackItem != null &&
                            audioCacheService.hasCachedFile(trackItem.uri)) {
                        contextMenu.add(19, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                } else {
                    if (cacheMenuEnabled) {
                        CacheItem.CacheState status;
                        // The download entries are offered only when the cache is not already
                        // queued, downloading, finished or playing for this URI. Download-and-play
                        // is also withheld while the URI is streaming.
                        final boolean downloadNotActive =
                                audioCacheService != null &&
                                        (status = audioCacheService.getStatus(trackItem.uri)) !=
                                                CacheItem.CacheState.QUEUED &&
                                        status != CacheItem.CacheState.DOWNLOADING &&
                                        status != CacheItem.CacheState.DOWNLOADED &&
                                        status != CacheItem.CacheState.PLAYING;

                        if (downloadNotActive) {

                            if (audioCacheService.getStatus(trackItem.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11,
                                        trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(12, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download. A queued download does not
                    // offer it.
                    final boolean downloadIsActive =
                            audioCacheService != null &&
                                    audioCacheService.getStatus(trackItem.uri) ==
                                            CacheItem.CacheState.DOWNLOADING;
                    if (downloadIsActive) {
                        contextMenu.add(13, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Stream is offered unless the URI is already streaming, downloading,
                    // downloaded or playing.
                    final boolean streamNotActive =
                            audioCacheService != null &&
                                    (streamStatus = audioCacheService.getStatus(trackItem.uri)) !=
                                            CacheItem.CacheState.STREAMING &&
                                    streamStatus != CacheItem.CacheState.DOWNLOADING &&
                                    streamStatus != CacheItem.CacheState.DOWNLOADED &&
                                    streamStatus != CacheItem.CacheState.PLAYING;
                    if (streamNotActive) {
                        contextMenu.add(14, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // For remote tracks, Pause and Stop come from the service's isPlaying and
                    // isPaused calls, not from the playlist's stored state.
                    final boolean current =
                            audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);

                    if (current && audioService.isPlaying()) {
                        contextMenu.add(16, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, trackIndex, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(trackItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }
        }

        // Share is added last, for every valid track, regardless of the cache branches above.
        if (shareEnabled) {
            contextMenu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5377_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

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

    /**
     * Uses the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request code 50, from the write-settings screen, is handled here. The grant is checked
     * again, since the user may return without changing it, and the stored request moves on to the
     * storage step.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {

                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The call to super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null view is ignored. The other ids map to service intents, local playlist moves or a
     * repeat-mode change.
     */
    @Override
    public void onClick(final View v) {

        if (v == null) {
            return;
        }

        final int vid = v.getId();

        // Play hands the service the current list and starts at its current index, or at 0 when no
        // playlist exists.
        if (vid == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                startService(intent);

                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast5377");
            }
        } else if (vid == R.id.pause) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {

            // When the service plays this list, prev and next go to the service. Otherwise only
            // the local index moves and the rows are redrawn, with nothing sent to the player.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (vid == R.id.next) {

            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (vid == R.id.indicator_shuffle) {

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (vid == R.id.indicator_repeat) {

            // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast for the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item ids carry the track index and group ids carry the action, as set up in
     * onCreateEpisodeContextMenu. An id of -1 and any unknown group go to the superclass, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int menuId = menuItem.getGroupId();

        switch (menuId) {
            // Track info: remembers the item and shows spinner dialog 3. onPrepareDialog starts
            // the actual fetch for gettingTrackItem.
            case 6:

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        gettingTrackItem = item;
                        showDialog(3);
                    }
                }

                break;

            // Groups 1 to 3 check for write-settings access first. Without it, the settings screen
            // comes first, and the storage permission follows on return.
            case 1:

                if (canSetRingtone) {

                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;

            case 2:

                if (canSetNotification) {

                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;

            case 3:

                if (canSetAlarm) {

                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;

            // Share builds text for the chosen track. When that text is empty, the app name goes
            // into listening_to instead, and a missing item or playlist gives a toast with no
            // share.
            case 4:

                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String shareText = buildTrackTitle(item);

                            if (shareText.length() == 0) {
                                shareText =
                                        getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Download-and-play applies only to remote tracks that are not live streams. The play
            // PendingIntent built from a fresh id goes with the download, so playback can be
            // started by whoever completes it.
            case 11:

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        final int id = IdGenerator.next();
                        final PendingIntent playIntent =
                                createPlayPendingIntent(this, playlist, trackIndex, item.title, id);

                        if (playIntent != null) {

                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY true, which also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false,
                                        true, playIntent);
                            } else {
                                final Intent intent =
                                        new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.hausaradio.extra.FROM_URI", item.uri);
                                intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                                intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getAnalyticsCategory();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast5377");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Plain download uses the same two routes as group 11 but with AUTOPLAY false and no
            // play intent.
            case 12:

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {

                        if (audioCacheService == null) {
                            final Intent intent =
                                    new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.hausaradio.extra.FROM_URI", item.uri);
                            intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri, false);
                        }
                    }
                }

                break;

            // Cancel needs a bound cache service and is ignored otherwise.
            case 13:

                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;

            // Stream and Play share one path: playTrack, then the analytics event.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast5377");
                break;

            // Pause and Stop act only when the chosen row is the service's current track in this
            // playlist. Taps on other rows do nothing.
            case 16:

                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case 17:

                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                break;

            // Rewind resets to 0. A current track is also sought to 0 in the player, while any
            // other track only has its cache position cleared, and the rows are redrawn when
            // something changed.
            case 18:

                if (audioService != null && playlist != null) {
                    final boolean wasPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    boolean refresh = false;

                    if (wasPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Delete goes straight to the bound cache service, or through a DELETE intent when it
            // is not bound.
            case 19:

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {

                        if (audioCacheService == null) {
                            final Intent intent =
                                    new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.hausaradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The order matters. Views and the layout manager come first, because refreshList and
     * setTrackTitle need them; then saved state is restored, then the autoplay intent is read, and
     * only then is the playlist loaded or built.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5377_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppIdentity.getAppNameId(this);
        }

        boolean runningTask = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was running before recreation. runningTask then
            // forces the playlist load below to ignore the day-old cache.
            gettingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null) {
                runningTask = true;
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

            // The spinner, refresh action and expandable flags come back from saved state, so the
            // menu matches the list from before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            // Reads the AutoPlayTrack extra, where -1 means no request.
            final Intent intent = getIntent();

            if (intent != null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        pendingAutoPlay = false;

        // While an earlier load or expansion is still running in the manager, no new one is
        // started and the result arrives by broadcast. The expandable flags are recomputed only on
        // a fresh start, since saved state already holds them otherwise.
        if (Podcast5377_PlaylistManager.isBusyLoading(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast5377_track_types, R.array.Podcast5377_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Podcast5377_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable lists go through the manager. Fixed lists are built here from the four
            // resource arrays and shown at once.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast5377_track_types,
                    R.array.Podcast5377_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // a cached playlist younger than a day is reused unless track info is pending
                loadPlaylist(!(showingTrackInfo || runningTask) ? 86400000L : 0L);
            } else {
                {
                    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                    builder.name = "Podcast5377/podcast_playlist_4";
                    final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                            R.array.Podcast5377_track_files,
                            R.array.Podcast5377_track_titles, R.array.Podcast5377_track_descriptions,
                            R.array.Podcast5377_track_types);
                    resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                    resourceBuilder.shuffleMode = getShuffleMode();
                    resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                    resourceBuilder.className = "teldedor.hausaradio.Podcast5377_Episode";
                    playlist = resourceBuilder.build();
                }

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            final LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, bannerAdLayout);
        }

        {
            // Stores the display rotation once, at creation.
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();

            if (display != null) {
                rotation = display.getRotation();
            }
        }
    }

    /**
     * Dialog 3 is the fetch spinner and dialog 2 the track info view; any other id goes to the
     * superclass. Both dialogs are filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog spinner;
                spinner = new ProgressDialog(this);
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);

                // Cancelling the spinner also cancels the running fetch and removes the dialog so
                // that it is created afresh next time. With no task running, the cancel leaves
                // everything as it is.
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = spinner;
                break;

            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not filled
                // again after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is true. A deferred spinner is started
     * here once the item exists, and when share is turned off its item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument onCreateOptionsMenu with the inflater and true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        {
            LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, bannerAdLayout);
        }
    }

    /**
     * Cancels any fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Any case that sets handled to false falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            // The list position is saved before expanding, so that the new list can scroll back to
            // it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast5377");
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;

            // Opens the episode screen only when the service plays this list and a current index
            // exists; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean opened = false;

                if (playlist != null && audioService != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int index = playlist.getCurrentIndex();

                    if (samePlaylist && index != -1) {
                        final Intent episodeIntent = new Intent(this, Podcast5377_Episode.class);

                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        episodeIntent.putExtra("TRACK_INDEX", index);
                        Podcast5377_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        opened = true;
                    }
                }

                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }

                break;

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            // The three repeat items need a playlist and are passed on to the superclass
            // otherwise.
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            // While the service has prepared a track, its now-playing text is used unless it
            // equals the no_track string, and the item's URI is appended after a space. Otherwise
            // the playlist's current item is described by buildTrackTitle.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {

                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else {

                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackTitle(playlist.getCurrentItem());
                    }
                }

                // The final fallback puts the app name into listening_to, so the share text is
                // never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state on every pause, so that they survive the process
     * being killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Dialog 2 is filled only while showingTrackInfo is set. Each section is hidden with its
     * heading and divider when its text is null or empty. Dialog 3 starts the fetch that fits the
     * item's type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleText.setText(title);
                }

                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView text = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView text =
                            trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text =
                            trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView text =
                            trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        // The scroll restore is posted, so it runs after the text has been laid
                        // out; an earlier scrollTo would be clamped to the old height.
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // With nothing to fetch, the else branch below handles it.
            final AudioItem requestedItem = gettingTrackItem;

            if (requestedItem != null) {
                // Live streams use BadHtmlTask. A URI equal to lastBadHtml skips the fetch and
                // shows the item with an empty result.
                if (requestedItem.type.isLiveStream()) {
                    if (isNewHtml(requestedItem.uri)) {
                        gettingTrackItem = requestedItem;

                        final TrackInfoTask.Listener callback = new Podcast5377$15(this, requestedItem);

                        final BadHtmlTask task = new BadHtmlTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{requestedItem.uri});
                    } else {
                        showTrackInfo(requestedItem, FetchResult.empty());
                    }
                } else {
                    // Files take one of two routes: assets are read through an
                    // AssetFileDescriptor, and anything else is fetched by URI with AudioInfoTask.
                    gettingTrackItem = requestedItem;
                    final TrackInfoCallback callback = new Podcast5377$16(this, requestedItem);

                    if (requestedItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". openFd
                        // throws an IOException for compressed assets, which clears the state and
                        // shows the item's own title and description.
                        try {
                            final String fromUri = requestedItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fromUri : fromUri;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Podcast5377$17(this, requestedItem));
                            }
                        }
                    } else {
                        // The task is stored before it starts, so that a cancel of the spinner
                        // reaches it.
                        final AudioInfoTask trackTask = new AudioInfoTask(callback);
                        trackInfoTask = trackTask;
                        trackTask.execute(new String[]{requestedItem.uri});
                    }
                }
            } else {

                // With nothing to fetch, the spinner is removed in a posted Runnable after this
                // call returns, and a toast says that there is no track info.
                if (handler != null) {
                    handler.post(new Podcast5377$18(this));
                }
            }
        }
    }

    /**
     * goto_current_track is visible only when the service plays this list and a current index
     * exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            int index = -1;
            boolean sameList = false;

            if (playlist != null && audioService != null) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            }

            boolean menuVisible = sameList && index != -1;

            item.setVisible(menuVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type code from requestStorageAndSetSound. A denial or an empty
     * result array sets nothing, and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared for every code, including unknown and denied ones.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, the manager's last status decides what happens on return. EXPANDED
     * expands again, and SAVED loads the saved file if it is younger than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.onActivityRestart();

            final PlaylistStatus status = Podcast5377_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets configChanging before the superclass returns the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the dialog shows. Otherwise the last
     * stored value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service without starting it; playTrack's startService is what keeps it
     * running. The cache service is both started and bound, so it outlives the unbind in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped when already bound or when playTrack already requested a bind.
        if (!playbackServiceBound && !playbackServiceStarted) {
            playbackServiceStarted = true;

            final Intent intent = new Intent("teldedor.hausaradio.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            final Intent intent =
                    new Intent("teldedor.hausaradio.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When the cache service is still bound, only the two cache files are selected and
            // merged again.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast5377_cache.dat");
        }

        // Receivers are registered only when their field is null. onStop nulls each one after
        // unregistering, so every receiver is registered at most once per start.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
            intentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
            intentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                        intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.hausaradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("teldedor.hausaradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running. The sync task is cancelled,
     * and both services are unbound after the adapter is detached from the cache.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Podcast5377_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playbackServiceBound || playbackServiceStarted) {
            unbindService(playbackConnection);
            playbackServiceBound = false;
            playbackServiceStarted = false;
        }

        {
            final EpisodeAdapter adapter =
                    (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSource((CacheListTask) null);
            }
        }

        // The save request gets the cache service before the field is cleared below, so any
        // unsaved cache state can still be written.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped, so the next start looks them up again. The spinner is stopped, as
        // no broadcast can arrive to stop it while unregistered.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int titleColor) {

        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles cache broadcasts on the UI thread. A status change redraws the rows, and a deletion
     * toasts only for a URI in this playlist. A load of either cache file starts a new sync and
     * redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context receiveContext, final Intent intent) {

            final String action = intent.getAction();

            if ("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri =
                        intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName =
                        intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0 && playlist != null &&
                        playlist.indexOfUri(fileName) != -1) {
                    Toast.makeText(Podcast5377.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename =
                        intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast5377_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();

                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"teldedor.hausaradio.AudioCache.broadcast.CANCELLED".equals(action)
                    && "teldedor.hausaradio.AudioCache.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message is toasted when
                // non-empty, and CANCELLED ends here with no effect.
                String errorMessage =
                        intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast5377.this, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Audio service broadcasts are ignored unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context receiveContext, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // The state and player-type extras are read, and the rows are redrawn to show the new
            // state.
            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {

                // Updates the bar and elapsed time from the broadcast position in milliseconds,
                // defaulting to 0, and only when a seek bar exists.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if (!"teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action)
                    && "teldedor.hausaradio.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, and its message replaces the track title.
                // Now-playing and track-change broadcasts change nothing in this receiver.
                String errorMessage =
                        intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        public CacheSyncTask() {
        }

        /**
         * Reads the activity's fields from the background thread and returns a Boolean saying
         * whether any cache entry changed. Cancellation is checked before each track, so onStop's
         * cancel ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService cache = audioCacheService;

            if (playlist == null || cache == null) {
                return changed;
            }

            // One flag says whether storage is available for cached files, the other whether
            // downloads may run now.
            boolean onWifi = NetworkPolicy.isStorageAvailable();
            boolean online = NetworkPolicy.isDownloadAllowed();

            if (audioService != null) {
                boolean playingCurrentList =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another list, the comparison is made against an empty
                // item, so no track here counts as current.
                AudioItem currentItem =
                        playingCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem trackItem = playlist.getItem(i);

                    if (trackItem == null) {
                        continue;
                    }

                    String fileName = trackItem.uri;
                    boolean isCurrentTrackItem = trackItem.isSameAs(currentItem);

                    if (cache.isDownloaded(fileName)) {
                        CacheItem cacheItem =
                                cache.getCacheItem(fileName);

                        // A flagged entry loses its flag when storage is unavailable or its file
                        // is gone. An unflagged DOWNLOADED entry gains the flag when the file
                        // exists and is reset to NONE when it does not.
                        if (cacheItem.flagged) {

                            if (!(onWifi && hasCacheFile(cache, cacheItem.fileName))) {
                                cache.setFlagged(fileName, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            if (onWifi && hasCacheFile(cache, cacheItem.fileName)) {
                                cache.setFlagged(fileName, true);
                            } else {
                                cache.setStatus(fileName, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        final CacheItem.CacheState status = cacheItem.state;

                        // Queued downloads start here once downloads are allowed, but only for
                        // remote tracks that are not live streams. Playing or streaming marks left
                        // on tracks that are not current are turned into STOPPED.
                        if (online && status == CacheItem.CacheState.QUEUED) {

                            if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                cache.downloadFile(trackItem.uri, false);
                            }
                        } else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) &&
                                (!playingCurrentList || !isCurrentTrackItem)) {
                            cache.setStatus(fileName, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track takes its state from the service: streaming or playing, or
                    // paused. A stopped service skips it with continue.
                    if (playingCurrentList && isCurrentTrackItem) {
                        CacheItem.CacheState state;

                        if (audioService.isPlaying()) {
                            state = audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        } else {

                            if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                        }

                        cache.setStatus(fileName, state);
                        changed = true;
                    }
                }
            } else {
                // Without a service, only the flag pass runs. Each downloaded entry is unflagged,
                // flagged or reset to NONE as above, and a flagged entry whose file is still
                // present changes nothing.
                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem trackItem = playlist.getItem(i);

                    if (trackItem != null) {
                        String fileName = trackItem.uri;

                        if (cache.isDownloaded(fileName)) {
                            CacheItem cacheItem =
                                    cache.getCacheItem(fileName);

                            if (cacheItem.flagged) {

                                if (onWifi && hasCacheFile(cache, cacheItem.fileName)) {
                                    continue;
                                }

                                cache.setFlagged(fileName, false);
                            } else {

                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (onWifi && hasCacheFile(cache, cacheItem.fileName)) {
                                    cache.setFlagged(fileName, true);
                                } else {
                                    cache.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            boolean changed = (Boolean) result;

            if (isCancelled() || !changed) {
                return;
            }

            if (recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Results from the playlist manager. A loaded or expanded playlist takes over the old one's
     * repeat and shuffle modes, is reconciled with the service and fills the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context receiveContext, final Intent intent) {
            final String action = intent.getAction();

            if ("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist. The new list is handed to
                // the service only when the service held nothing or that old list.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                        Podcast5377_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    // A loaded list is saved again at once. The expanded case needs no save, since
                    // the expand request already asked for one after expanding.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                        Podcast5377_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after every expansion broadcast, even when no playlist came
                // back.
                stopRefreshAnimation();
            } else if (!"teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "teldedor.hausaradio.Podcast5377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String informationMessage =
                        intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS");

                if (informationMessage != null) {
                    // The status extra is parsed with valueOf, which throws
                    // IllegalArgumentException for an unknown name. Only ERROR_EXPANDING has an
                    // effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(informationMessage);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set and error broadcasts; onReceive reads the action and
     * changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            String action = intent.getAction();

            if (!"teldedor.hausaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "teldedor.hausaradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
