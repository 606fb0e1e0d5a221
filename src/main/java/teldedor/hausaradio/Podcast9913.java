/*
 * A podcast episode list screen that shows a playlist in a RecyclerView, plays episodes through a
 * bound AudioService and downloads them through a bound AudioCacheService. The playlist is built
 * from resource arrays in onCreate, or it comes from Podcast9913_PlaylistManager, which answers
 * load, expand and save requests with local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers four local receivers, and onStop undoes all of it, so every
 * service call must allow for a null or not-yet-connected service. CacheSyncTask runs in the
 * background after each connection or cache load and reconciles each episode's cache state with
 * the files on disk and with what the service is playing. Context menu entries carry the action as
 * group id and the track index as item id. The ringtone actions pass through the write-settings
 * and storage-permission steps, and the track and action that are waiting are held in
 * pendingRequestCode and pendingTrackIndex.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Implements the adapter's callback interfaces, so the EpisodeAdapter created in refreshAdapter
 * receives this activity as its click, context-menu, playlist and cache listener.
 */
public class Podcast9913 extends AndromoActivity implements View.OnClickListener,
        EpisodeListCallbacks.EpisodeClickListener, EpisodeListCallbacks.ContextMenuListener,
        EpisodeAdapter.AdapterPlaylistListener, EpisodeAdapter.AdapterCacheListener
{
    // Context menu groups
    private static final int MENU_SET_AS_RINGTONE = 1;
    /**
     * The values from MENU_SET_AS_RINGTONE through MENU_SHOW_TRACK_INFO are used as group ids in
     * ContextMenu.add, with the track index as the item id. onContextItemSelected switches on
     * getGroupId, so each value must differ from every other MENU_ constant.
     */
    private static final int MENU_SET_AS_NOTIFICATION = 2;
    private static final int MENU_SET_AS_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;

    // Cache and playback actions
    private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    /**
     * The cache and playback groups start at 11, so they stay apart from the ringtone and share
     * groups above; the same switch in onContextItemSelected dispatches both sets.
     */
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CACHE_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Dialogs
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Dialog ids for the deprecated showDialog and removeDialog calls. onCreateDialog builds each
     * dialog once, and onPrepareDialog runs every time it is shown, which is where the track-info
     * fetch starts.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as requestPermissions codes and as the values kept in
     * pendingRequestCode; requestRingtonePermission maps them to a RingtoneManager type. Code 50
     * only tags the write-settings activity result, so it is kept apart from 1 to 3.
     */
    private static final int REQUEST_SET_AS_NOTIFICATION = 2;
    private static final int REQUEST_SET_AS_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance; isParentReachable is its only use in this class.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and the
     * share fallback text uses it.
     */
    int appNameId = -1;
    /**
     * Together with pendingTrackIndex, this remembers which set-as action and which track are
     * waiting while the rationale dialog, the system permission prompt or the write-settings
     * screen is open. -1 in either field means nothing is pending, and every cancel or result path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;

    /**
     * onStart overwrites this from PodcastPreferences.getDefaultPlayMode each time the screen
     * becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheListTask cacheSnapshot;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart checks both so it does not issue a second bind while one is in flight, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * cacheStarted is set when the cache service is started and bound, and cacheBound on
     * connection. onStop clears both and drops cacheService, so the next onStart starts the
     * binding again.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;

    /**
     * Only the most recently started sync task is kept; the connections and the LOADED broadcast
     * replace it with a new one. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it true only for
     * an expandable playlist, and it is saved in the instance state.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;
    /**
     * The trackInfo fields hold the text shown by the track-info dialog. onSaveInstanceState
     * writes them and onCreate reads them back, so an open dialog can be rebuilt after recreation
     * without fetching again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. It is captured from the live view on save and
     * applied by a posted scrollTo in onPrepareDialog, and it is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the task, and cleared when the result is shown, the fetch is
     * cancelled or the asset cannot be opened.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile because the fetch tasks may touch it off the UI thread. hasNewBadHtml compares
     * addresses against it, and it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Together with autoPlayIndex, this requests a one-time automatic start. The first of the
     * audio-service connection and refreshAdapter to find both a playlist and a service consumes
     * the request and clears it.
     */
    private boolean autoPlayFirst;

    private String statusText;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, or -1 when none is given. It takes
     * precedence over autoPlayFirst.
     */
    private int autoPlayIndex = -1;

    /**
     * Each receiver is null while it is unregistered. onStart creates and registers only the null
     * ones, and onStop unregisters each one and sets it back to null, which keeps registration
     * one-to-one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static, so it is shared by all instances. The download entries of the context menu appear
     * only while it is true.
     */
    private static boolean cacheMenuEnabled;
    /**
     * Created on first use and then reused, so a quick run of repeat-mode changes replaces the
     * visible text instead of stacking toasts.
     */
    private Toast toast = null;
    private boolean retainingInstance;

    // UI elements
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation later, and the flag is saved across recreation
     * under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int pendingSeekPosition = -536870913;
    private int lastSeekPosition = -536870913;
    /**
     * Keeps the last toolbar swatch color reported by the base activity; -1 reports are ignored.
     */
    private int toolbarColor;

    /**
     * These flags gate the set-as-ringtone, notification and alarm actions. onContextItemSelected
     * acts on one of those groups only while its flag is true.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * Controls both the Share context-menu entry and whether the Share action does anything when
     * selected.
     */
    private boolean shareEnabled = true;

    /** Whether to show the "Share" action on the action bar */
    private boolean showShareAction = true;

    /**
     * Flipped by the blink runnable on every run, so the time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Handler() binds to the Looper of the thread that builds the activity, which is the main
     * thread, so runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation time (Surface.ROTATION_* values), or -1 when no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Wraps the play intent for the cache service's autoplay path. With flags 0, an existing
     * PendingIntent with the same request code and an equal intent is reused with its old extras,
     * so callers pass a fresh IdGenerator id to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The PLAY intent carries the track index, player type 2, the playlist id when a playlist is
     * given, the manager's action prefix and a non-empty title. It also carries a PendingIntent
     * that starts a load of "Podcast9913_playlist.json" through the playlist manager.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast9913_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("teldedor.hausaradio.extra.TITLE", title);
        }

        Intent loadService = Podcast9913_PlaylistManager.createLoadIntent(context, "Podcast9913_playlist.json");
        // A fresh request code from IdGenerator keeps this load PendingIntent from matching, and
        // overwriting, an earlier one.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.next(), loadService, 0);
        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT",
                pendingLoadIntent);

        return intent;
    }

    /**
     * Builds the share text from the item's title, album, artist and date, followed by its
     * address. For example, title "Ep 1", artist "Host", no album or date and uri "e1.mp3" give
     * "Ep 1 (Host) e1.mp3", which is then inserted into listening_to. A null item inserts an empty
     * name.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String trackName = "";
        if (trackItem != null) {
            trackName = trackItem.title;
            // With no title, only the address is used, and album, artist and date are ignored; if
            // the address is also empty, the name is "".
            if (trackName == null || trackName.length() <= 0) {
                trackName = trackItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackName = trackItem.uri;
                } else {
                    trackName = "";
                }
            } else {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part joins the present fields in the order album, artist,
                // date, separated by ", ". The date string is parsed by DateParser and formatted
                // by DateUtils as an abbreviated date in the device's locale.
                if (haveAlbum || haveArtist || haveYear) {
                    trackName = trackName + " (";
                    if (haveAlbum) {
                        trackName = trackName + album;
                        if (haveArtist) {
                            trackName = trackName + ", " + artist;
                        }
                        if (haveYear) {
                            trackName = trackName + ", "
                                + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        trackName = trackName + artist;
                        if (haveYear) {
                            trackName = trackName + ", "
                                + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveYear) {
                            trackName = trackName
                                + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    trackName = trackName + ")";
                }
                // Append the track's address
                if (trackName.length() > 0) {
                    trackName = trackName + " ";
                }
                trackName = trackName + trackItem.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Step two of the set-as flow, reached once system settings may be written. Without
     * WRITE_EXTERNAL_STORAGE it asks for the permission, with a rationale dialog first when the
     * platform says one is due, and the answer comes to onRequestPermissionsResult. With the
     * permission already granted, it applies the ringtone type at once and clears the pending
     * state.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true when the user has denied the permission before without
            // choosing never to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show custom dialog to explain why we need file save permissions
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission now
                                        ActivityCompat.requestPermissions(
                                                Podcast9913.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User cancelled
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: set as selected ringtone type
            switch (requestCode) {
                case REQUEST_SET_AS_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_AS_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_AS_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Step one when WRITE_SETTINGS is not yet allowed. After the explanation dialog it opens the
     * system screen, and onActivityResult with REQUEST_WRITE_SETTINGS checks the grant again and
     * continues into requestRingtonePermission with the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user approve writing system settings
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // A "package:" data uri makes the system screen show this app's
                                // toggle directly.
                                intent.setData(Uri.parse("package:teldedor.hausaradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a saved copy no older
     * than maxPlaylistAgeMillis. The answer arrives as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which leads to a fresh expansion.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent loadIntent = new Intent("teldedor.hausaradio.Podcast9913.PlaylistManager.action.LOAD",
                null, this, Podcast9913_PlaylistManager.class);
        loadIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME",
                "Podcast9913_playlist.json");
        loadIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called with the fetch result, from a task listener or directly for an unchanged live stream.
     * The task state is cleared at once; the dialog swap is posted to the UI thread. The info
     * fields must be set before showDialog because onPrepareDialog reads them to fill the view.
     */
    void showTrackInfo(final AudioItem trackItem, final FetchResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // Show dialog indicating that we are done fetching
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog both dismisses the progress dialog and discards it, so the next
                    // showDialog for that id calls onCreateDialog and onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(trackItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /** Ends a track-info fetch: no task and no item pending. */
    static void stopTrackInfoFetch(Podcast9913 screen) {
        screen.trackInfoTask = null;
        screen.pendingTrackInfoItem = null;
    }

    /** After the info fields are set: the dialog opens scrolled to the top. */
    static void updateTrackInfo(Podcast9913 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** Nothing to prepare before the info dialog is shown. */
    static void prepareTrackInfoDialog(Podcast9913 screen) {
    }

    /**
     * A non-empty result adds the stream's current song under the item title after a blank line,
     * and builds a listener summary: status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always cleared, so onPrepareDialog hides
     * those sections.
     */
    private void setTrackInfo(AudioItem trackItem, FetchResult result) {
        String shoutcast;
        // FetchResult.empty() is compared by reference, so only that exact instance counts as an
        // empty result.
        if (result != null && result != FetchResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSep + lineSep + result.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // A nonzero status selects the online string, and zero selects offline.
            shoutcast = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers Back and taps outside the dialog, which press neither button.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the address to its cache path with getFilePath and checks that the file exists on disk.
     * A null service, or a null or empty address, gives false without asking the service.
     */
    private boolean hasCachedFileFor(AudioCacheService cacheService, String fromUri) {
        boolean hasEntry = false;
        if (cacheService != null && fromUri != null && fromUri.length() > 0) {
            String cachedName = cacheService.getFilePath(fromUri);
            if (new File(cachedName).exists()) {
                hasEntry = true;
            }
        }
        return hasEntry;
    }

    /**
     * True when the address is non-null and differs from lastBadHtml. A null address gives false,
     * and a null lastBadHtml with any non-null address gives true.
     */
    private boolean hasNewBadHtml(String fromUrl) {
        boolean newBadHtml = false;
        if (fromUrl != null) {
            if (!fromUrl.equals(lastBadHtml)) {
                newBadHtml = true;
            }
        }
        return newBadHtml;
    }

    /**
     * On connection, if the service already holds a non-empty playlist that is the same as ours,
     * this screen adopts the service's instance, so the list and the service share one current
     * index and playback state. If the service holds nothing, our playlist is installed instead. A
     * different, non-empty service playlist is left alone.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist checkPlaylist = audioService.getPlaylist();
                if (checkPlaylist != null && checkPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(checkPlaylist)) {
                        playlist = checkPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(checkPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // An AsyncTask can run only once, so a new task is created for every sync. The
                // previous task is not cancelled here.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // The auto-play request is consumed only when a playlist already exists. Otherwise
                // refreshAdapter handles it once the playlist arrives. Both flags are cleared, so
                // the start happens once.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Recomputes the goto-current-track visibility now that the service's playlist is
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service first switches to the shared "audio_cache.dat" and then
     * merges this screen's "Podcast9913_cache.dat", in that order. The adapter then gets the
     * service as its cache source, and a sync runs so the row states match the files on disk.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Podcast9913_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // recyclerView is assigned in onCreate, before onStart binds, so it is set by the time
            // a connection arrives.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the snapshot and detaching the adapter's cache source keeps the rows from
            // querying a service that is gone.
            cacheSnapshot = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run shows the time view when titleBlinkVisible is true and hides it when false, then
     * flips the flag. The flag starts false, so the first run hides the view and the second shows
     * it again.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label. It reposts itself
     * every 1000 ms through the seek bar only while the service is playing, so the loop ends on
     * its own at pause or stop, or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means there is no position; the bar receives it
                    // unchanged and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            // Looked up lazily, because the view may not exist yet when the first
                            // update runs.
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Schedule the next position update, if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast9913.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText keeps the text so onSaveInstanceState can store it and onCreate can show it
     * again; the title view is looked up on first use.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index, then needs both the adapter's item at that index and a
     * connected service. It installs the playlist in the service, sends a play intent with the
     * index and any saved resume position, and binds if not yet bound. Without an adapter or a
     * service, only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resume from the saved position, if there is one
                int position = cacheService.getPosition(audioItem.uri);
                // A saved position of 0 is sent too; only negative values mean there is nothing to
                // resume.
                if (position >= 0) {
                    intent.putExtra("teldedor.hausaradio.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Clearing the cached view makes the next setTitleText look the title view up again.
            titleView = null;
            // The bind reuses the play intent, and BIND_AUTO_CREATE creates the service if
            // startService has not done so yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid with an item, that the item is not a live stream and that ringtones are set only on
     * phone devices. Each failure shows a long toast and returns. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value, such as TYPE_ALL,
     * throws IllegalArgumentException; 7 would give "Invalid type: 7".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    // Hand the loaded playlist to the audio service, keeping its current track
    private void mergePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded playlist. If the service has no playlist, the
        // loaded one is installed directly. If the service's playlist neither matches ours nor is
        // the same playlist as the loaded one, the method returns without installing anything.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it still points at the service's
                    // current item. Otherwise the current item is searched in the loaded list,
                    // first by indexOf and then by address. For example, if the playing item moved
                    // from 3 to 5 after a reload, the search finds 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An unrecovered index (-1) or one outside the loaded list leaves the loaded
                    // playlist's own current index as it is.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's playback state keeps row indicators such as playing or
                // paused correct after the service's instance is replaced.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The mode is applied to the service and the playlist, then stored under REPEAT_MODE in the
     * "teldedor.hausaradio.SoundBoardActivity" preferences. commit writes synchronously. A null or
     * empty message applies the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("teldedor.hausaradio.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused, so each message replaces
            // the previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the mode reads as OFF, so the repeat indicator cycle starts with
        // ONE_TRACK.
        return playlist != null ? playlist.repeatMode : getRepeatModeOff();
    }

    /**
     * Runs off the UI thread and returns whether any cache entry changed; onPostExecute then
     * redraws the list. With a service connected, it also starts queued downloads, stops leftover
     * PLAYING or STREAMING entries and sets the current item's live state. Without a service, only
     * the downloaded-file checks run.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            final AudioCacheService cacheService = Podcast9913.this.cacheService;
            boolean changed = false;
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null && cacheService != null) {
                // When isStorageAvailable is false, hasFile is false for every entry below. Flagged
                // entries then get unflagged, and DOWNLOADED entries are reset to NONE.
                boolean removeUnneeded = NetworkPolicy.isStorageAvailable();
                boolean startQueued = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = playingThis
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop ends the
                    // work early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // When the service plays another playlist, items are compared with
                        // AudioItem.empty(), and the block for the current item below is skipped
                        // in any case because it needs playingThis.
                        boolean isCurrentItem = item.isSameAs(currentAudioItem);
                        if (cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = cacheService
                                    .getCacheItem(uri);
                            // For flagged entries, a missing file clears the flag. For unflagged
                            // DOWNLOADED entries, an existing file sets the flag, and a missing
                            // one resets the state to NONE. Both DOWNLOADED outcomes count as a
                            // change.
                            if (cacheItem.flagged) {
                                // In case the user has manually deleted the file
                                boolean hasFile = removeUnneeded
                                        && hasCachedFileFor(cacheService, cacheItem.fileName);
                                if (!hasFile) {
                                    cacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = removeUnneeded
                                        && hasCachedFileFor(cacheService, cacheItem.fileName);
                                if (hasFile) {
                                    cacheService.setFlagged(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the entry fetched before the flag and status
                            // updates above.
                            CacheItem.CacheState st = cacheItem.state;
                            // A queued download restarts only when policy allows downloads and the
                            // item is remote and not a live stream.
                            if (startQueued && st == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri, false);
                                }
                            } else if (st == CacheItem.CacheState.PLAYING
                                    || st == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry for an item the service is not
                                // currently playing here is set to STOPPED.
                                if (!playingThis || !isCurrentItem) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's state is set from the service even when it has no
                        // downloaded entry. Playing becomes STREAMING or PLAYING depending on
                        // isStreaming, paused becomes PAUSED, and any other service state leaves
                        // the entry unchanged.
                        if (playingThis && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service yet: only check the downloaded files
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = cacheService
                                    .getCacheItem(uri);
                            if (cacheItem.flagged) {
                                boolean hasFile = removeUnneeded
                                        && hasCachedFileFor(cacheService, cacheItem.fileName);
                                if (!hasFile) {
                                    cacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = removeUnneeded
                                        && hasCachedFileFor(cacheService, cacheItem.fileName);
                                if (hasFile) {
                                    cacheService.setFlagged(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter noAdapter = recyclerView.getAdapter();
                if (noAdapter != null) {
                    noAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles broadcasts from the cache service. STATUS_CHANGE redraws the list, and LOADED for
     * either of this screen's cache files starts a sync and redraws. DELETED shows a toast when
     * the address belongs to this playlist, and ERROR shows its message. DOWNLOADED,
     * ALREADY_IN_CACHE and CANCELLED change nothing on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                String uri = intent
                        .getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                String uri = intent
                        .getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    // Deletions of files not in this playlist stay silent.
                    if (index != -1) {
                        Toast.makeText(Podcast9913.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("teldedor.hausaradio.extra.FILENAME");
                // Loads of other cache files, such as those of other screens, are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename
                                .equals("Podcast9913_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing else to do
            } else if ("teldedor.hausaradio.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast9913.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist or is not connected.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label, and
     * ERROR shows its message as the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ourPlaylist = isPlayingThisPlaylist();
            if (!ourPlaylist) {
                // Ignore commands for a different playlist
                return;
            }
            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the extra moves the bar to 0.
                    int position = intent.getIntExtra(
                            "teldedor.hausaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Nothing to do here
            } else if ("teldedor.hausaradio.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to do here
            } else if ("teldedor.hausaradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing further to do
            } else if ("teldedor.hausaradio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing further to do
            }
        }
    }

    /**
     * Receives the playlist manager's results. The new playlist object is read from
     * Podcast9913_PlaylistManager.getCurrentPlaylist, not from the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before the field is replaced. The new playlist
                // goes to the service only if the service had no playlist or was already playing
                // this one.
                boolean ourPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded playlist carries its own modes, so the modes in use are captured
                // first and copied onto it.
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast9913_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    // After a load, the merged playlist is saved back through the manager. The
                    // expanded case below skips this step because its expand request already asks
                    // the manager to save.
                    savePlaylist();
                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy could be loaded, the playlist is rebuilt by expanding the
                // track arrays.
                loadExpandedPlaylist();
            } else if ("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ourPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast9913_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not declare.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast9913_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the system write-settings screen. If writing is now allowed
     * and an action is pending, the flow continues to the storage-permission step; otherwise the
     * pending action is dropped. The base class sees every result either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play installs this playlist in the service and plays its current
     * index. Pause and stop forward to the service. Previous and next go to the service when it
     * plays this playlist, and otherwise move the local index and redraw. The repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Without a connected service, the play, pause and stop buttons do nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9913");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                // When this playlist is not the one playing, previous and next only move the
                // highlighted row; nothing starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter noAdapter = recyclerView.getAdapter();
                    if (noAdapter != null) {
                        noAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter noAdapter = recyclerView.getAdapter();
                    if (noAdapter != null) {
                        noAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    /**
     * Menu entries are added with the track index as item id and the action as group id, so both
     * are recovered here. An id of -1 and any unknown group go to the base class. Every handled
     * group returns true, even when a precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only remote, non-live items can be downloaded. The play PendingIntent gets a fresh
            // id, so concurrent download-and-play requests keep their own track extras. A bound
            // cache service is called directly; otherwise the cache service is started with a
            // DOWNLOAD intent that carries the autoplay flag and the PendingIntent.
            case MENU_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int timestamp = IdGenerator.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title, timestamp);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                // Add to cache --> start service and autoplay
                                Intent autoplayIntent = new Intent(
                                        "teldedor.hausaradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                autoplayIntent.putExtra(
                                        "teldedor.hausaradio.extra.FROM_URI",
                                        audioItem.uri);
                                autoplayIntent.putExtra(
                                        "teldedor.hausaradio.extra.AUTOPLAY",
                                        true);
                                autoplayIntent
                                        .putExtra(
                                                "teldedor.hausaradio.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                startService(autoplayIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast9913");
                        } else {
                            Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            // Same conditions as download-and-play, but the download runs without autoplay and
            // without a PendingIntent.
            case MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null && episode.isRemote() && !episode.type.isLiveStream()) {
                        // Add to cache --> start service and do not autoplay
                        if (cacheService == null) {
                            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.hausaradio.extra.FROM_URI", episode.uri);
                            intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(episode.uri, false);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one, the entry does nothing.
            case MENU_CACHE_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        cacheService.cancelDownload(episode.uri);
                    }
                }
                break;

            // Streaming and plain play both start the track through playTrackAt with the same
            // index.
            case MENU_CACHE_STREAM:
            case MENU_PLAY:
            {
                playTrackAt(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9913");
            }
            break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds, so an old menu for another row cannot pause what is playing.
            case MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the track that is playing, this seeks to 0 and also resets its saved position.
            // For any other track, only the saved position in the cache service is reset, which
            // needs a bound cache service. The redraw updates the row, and the next menu then
            // leaves out Rewind.
            case MENU_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setPosition(uri, 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(trackIndex);
                        cacheService.setPosition(uri, 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        // Track has been rewound; refresh the list
                        RecyclerView.Adapter noAdapter = recyclerView
                                .getAdapter();
                        if (noAdapter != null) {
                            noAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_DELETE:
            {
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.hausaradio.extra.FROM_URI", episode.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(episode.uri);
                        }
                    }
                }
                break;
            }

            case MENU_SHOW_TRACK_INFO:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The progress dialog's onPrepareDialog reads this item to start the
                        // fetch, so it must be set before showDialog.
                        pendingTrackInfoItem = audioItem;
                        // Show a progress dialog; the fetch starts when it is prepared
                        //noinspection deprecation
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // The three set-as groups gate on their own flag. When settings may already be
            // written, they go straight to the storage-permission step; otherwise the
            // write-settings screen comes first, and onActivityResult continues from there.
            case MENU_SET_AS_RINGTONE:
                if (ringtonePermitted) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_AS_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_SET_AS_NOTIFICATION:
                if (notificationPermitted) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_AS_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case MENU_SET_AS_ALARM:
                if (alarmPermitted) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_AS_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_AS_ALARM, trackIndex);
                    }
                }
                break;

            // Shares buildNowPlayingText for the chosen item as plain text through the system
            // chooser. A missing playlist or item shows a toast instead.
            case MENU_SHARE: {
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String messageText = buildNowPlayingText(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        AppIdentity.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent
                                    .putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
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
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores the dialog and status state, and reads the auto-play extra. If
     * the playlist manager is idle, it either requests the saved or expanded playlist, or builds
     * the fixed playlist from the resource arrays at once. If the manager is busy, it only sets
     * flags and waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get access to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast9913_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppIdentity.getAppNameId(this);
        }

        // True when the info dialog was open or a fetch was pending at save time; it selects the
        // age limit passed to loadPlaylist below.
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Skipping the load while the manager is still loading or expanding avoids a second
        // request; the broadcast from the first one will arrive here.
        if (!Podcast9913_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist must be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast9913_track_types, R.array.Podcast9913_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist or expand it
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Set up standard playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same playlist name as loadExpandedPlaylist.
                expander.name = "Podcast9913/podcast_playlist_5";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Podcast9913_track_files,
                        R.array.Podcast9913_track_titles,
                        R.array.Podcast9913_track_descriptions,
                        R.array.Podcast9913_track_types);
                tracks.expandMode = Playlist.ExpandMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = "teldedor.hausaradio.Podcast9913_Episode";
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // On recreation these flags were restored from the bundle, so they are computed again
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9913_track_types,
                        R.array.Podcast9913_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast9913_PlaylistManager.isExpanding(this)) {
                // Shows the spinner while an expansion is still running; it starts as soon as the
                // refresh item exists.
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // WindowManager.getDefaultDisplay supplies the rotation, which is recorded only when a
        // display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The info view is inflated once and kept in trackInfoView, because onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll. OK and cancel both clear showingTrackInfo, so a
     * dismissed dialog is not rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next showDialog prepares it again. With no task running, the dialog is
                // simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The Share item is forced onto the bar with its icon, or removed when showShareAction is
     * false. The refresh item is kept and stored only for an expandable playlist, and a deferred
     * refresh animation starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);


        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Not available; hide the share action
            menu.removeItem(R.id.share);
        }


        // Save a reference to the refresh item so we can
        // control its animation state
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            // Playlist is not refreshable; hide the refresh action
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base activity's three-argument variant with the menu already inflated.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancelling the fetch stops later callbacks from reaching a finished activity. Unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        // Cancel any running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions: open the current track's episode screen, refresh, set the
     * repeat mode without a toast, stop, share and preferences. The two shuffle items leave
     * handled false, so the base class receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean isCurrentPlaylist = playlist != null && audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist != null && audioService != null ? playlist.getCurrentIndex()
                        : -1;
                // The episode screen receives the playlist through the manager's static current
                // playlist. FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task
                // instead of stacking a new one.
                if (isCurrentPlaylist && currentIndex != -1) {
                    // Go to details page for current track
                    Intent intent = new Intent(this, Podcast9913_Episode.class);
                    // Clear the back-stack if necessary
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    // Set up playlist
                    Podcast9913_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, and
                // refreshAdapter restores it afterwards.
                saveScrollState();
                // Start up IntentService to load expanded playlist
                loadExpandedPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast9913");
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String messageText = "";
                // A prepared service supplies its now-playing text, unless that text is the
                // no_track placeholder, followed by the current item's address. Otherwise the
                // playlist's current item is described locally. If everything is empty, the app
                // name fills the listening_to text.
                if (audioService != null
                        && audioService.isPrepared()) {
                    String lastSong = audioService.getNowPlayingText();
                    if (lastSong != null && lastSong.length() > 0
                            && !lastSong.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, lastSong);
                    }
                    AudioItem lastTrack = audioService.getCurrentItem();
                    if (lastTrack != null) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += lastTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlaying = playlist.getCurrentItem();
                        messageText = buildNowPlayingText(nowPlaying);
                    }
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppIdentity.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list scroll and playback state to this activity's preferences each time it leaves
     * the foreground, and clears retainingInstance, which onRetainCustomNonConfigurationInstance
     * sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, the title falls back to track_has_no_title. Each of the artist, album,
     * year, listener and description sections is shown with its text, or has its heading, divider
     * and text set to GONE when the field is null or empty. Missing views in the layout are
     * skipped.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is true, which showTrackInfo
                // sets before showDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the view has
                            // been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the content
                                // height is known and scrollTo is no longer clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing the progress dialog is what starts the fetch. For a live item, BadHtmlTask
            // runs only when hasNewBadHtml is true; otherwise the empty result is shown at once.
            // For an asset, the file is opened from the playlist folder. For anything else,
            // AudioInfoTask gets the address. With no pending item, for example after a cancelled
            // fetch, the dialog removes itself and a toast says that there is no track info.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem waitingItem = pendingTrackInfoItem;
                if (waitingItem != null) {
                    boolean isStation = waitingItem.type.isLiveStream();
                    if (isStation) {
                        if (hasNewBadHtml(waitingItem.uri)) {
                            // Stored again, so onSaveInstanceState can save the item while the
                            // task is still running.
                            pendingTrackInfoItem = waitingItem;
                            TrackInfoTask.Listener infoListener = new Podcast9913$15(this, waitingItem);
                            BadHtmlTask badHtmlTask = new BadHtmlTask(infoListener);
                            trackInfoTask = badHtmlTask;
                            badHtmlTask.execute(new String[]{waitingItem.uri});
                        } else {
                            showTrackInfo(waitingItem, FetchResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = waitingItem;
                        TrackInfoCallback infoListener = new Podcast9913$16(this, waitingItem);
                        if (waitingItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = waitingItem.uri;
                                String archiveName = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed. For example, folder
                                // "podcast" and uri "ep1.mp3" open "podcast/ep1.mp3" from the
                                // assets.
                                if (archiveName != null && !"".equals(archiveName)) {
                                    path = archiveName + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast9913$17(this, waitingItem));
                                }
                            }
                        } else {
                            AudioInfoTask audioInfoTask = new AudioInfoTask(infoListener);
                            trackInfoTask = audioInfoTask;
                            audioInfoTask.execute(new String[]{waitingItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Podcast9913$18(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index. supportInvalidateOptionsMenu, called after connection or a reload, makes
     * this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Only show the item while a track of this playlist is current
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(isCurrentPlaylist && currentIndex != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs after the system storage-permission prompt. A grant applies the matching ringtone type
     * to pendingTrackIndex. An empty grantResults, which the platform sends when the request is
     * interrupted, counts as a denial. The pending state is cleared on every path, including codes
     * handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_AS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_AS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist reloads here. EXPANDED status triggers a new expansion, and
     * SAVED reloads the saved copy with the one-day limit. Any other status waits for the
     * manager's pending broadcast.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast9913_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Set during a configuration change, when the framework asks for the retained object; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The info dialog's scroll is read from the live view
     * only while the dialog shows. Otherwise no scroll is written, and the restore falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the audio service unless a bind is done or pending, then starts and binds the cache
     * service. A bound cache service reloads its two cache files instead. Finally, each receiver
     * that is not registered is registered with LocalBroadcastManager, so only broadcasts from
     * inside this app reach it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, so a change made in PodcastPreferences applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "teldedor.hausaradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE); // Bind to audio service
        }

        // startService keeps the cache service running after onStop unbinds, and BIND_IMPORTANT
        // raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT
                    | Context.BIND_AUTO_CREATE); // Bind to cache service
        } else if (cacheBound && cacheService != null) {
            // Same switch-then-merge order as in cacheConnection, so the shared file is loaded
            // before this screen's entries are merged in.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Podcast9913_cache.dat");
        }

        if (cacheReceiver == null) {
            // set up/register the BroadcastReceiver here
            // Filter the intents this receiver will receive
            IntentFilter cacheFilter = new IntentFilter(
                    "teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
            cacheFilter
                    .addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter
                    .addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // set up/register the BroadcastReceiver here
            // Filter the intents this receiver will receive
            IntentFilter withstandardsFilter = new IntentFilter(
                    "teldedor.hausaradio.broadcast.STATE_CHANGED");
            withstandardsFilter
                    .addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            withstandardsFilter
                    .addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            withstandardsFilter
                    .addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            withstandardsFilter
                    .addAction("teldedor.hausaradio.broadcast.ERROR");
            withstandardsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        withstandardsFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // set up/register the BroadcastReceiver here
            // Filter the intents this receiver will receive
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "teldedor.hausaradio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter
                    .addAction("teldedor.hausaradio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // set up/register the BroadcastReceiver here
            // Filter the intents this receiver will receive
            IntentFilter filter = new IntentFilter(
                    "teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.hausaradio.Podcast9913.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Stops in a fixed order. The playlist is saved unless the manager is already saving or
     * expanding. The sync is cancelled and the audio service unbound. The adapter is detached from
     * the cache before the save request and unbind, so no row reads a released service. Last come
     * the receivers, the cached views and the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast9913_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            // With cacheService null, a late callback or menu finds no service until onStart binds
            // again.
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
        // -1 means no swatch color was found, so the previous color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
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
     * Negative indices are ignored. The episode screen gets the index, and the playlist through
     * the manager's static. The start goes through the ad manager, which is handed an
     * ActivityStarter for the intent, so an interstitial may show first.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast9913_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", index);

        // Set up playlist
        Podcast9913_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Adds the actions for the track at the given position to its context menu.
     *
     * @param menu
     *        Popup menu for the selected track item
     * @param index
     *        Index of the item that is about to show popup menu
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty, with no header. Without a
        // bound cache service, only Share can appear.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean playingThisPlaylist = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);
            // The playlist's copy of the service state, taken in mergePlaylist, drives the Play,
            // Pause and Stop choices for cached or local items.
            AudioService.PlaybackState playbackState = playlist.playbackState;
            // Remote items without a cached file get download, cancel and stream choices, and
            // their Pause and Stop follow the service's live isPlaying and isPaused. Cached or
            // local items get Play, Pause, Stop, Rewind and Delete, based on the stored playback
            // state.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                    && !cacheService.hasCachedFile(audioItem.uri)) {
                // Offer download or streaming actions
                if (cacheMenuEnabled) {
                    String fromUri = audioItem.uri;
                    CacheItem.CacheState downloadStatus = cacheService != null
                            ? cacheService.getStatus(fromUri) : null;
                    // Download is offered unless the entry is queued, downloading, downloaded or
                    // playing. Download-and-play is also left out while the entry is streaming.
                    boolean startDownloadAllowed = cacheService != null
                            && downloadStatus != CacheItem.CacheState.QUEUED
                            && downloadStatus != CacheItem.CacheState.DOWNLOADING
                            && downloadStatus != CacheItem.CacheState.DOWNLOADED
                            && downloadStatus != CacheItem.CacheState.PLAYING;
                    if (startDownloadAllowed) {
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_CACHE_DOWNLOAD_AND_PLAY, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_CACHE_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                String fromUri = audioItem.uri;
                boolean isDownloading = cacheService != null
                        && cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(MENU_CACHE_CANCEL_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                String streamUri = audioItem.uri;
                CacheItem.CacheState streamStatus = cacheService != null
                        ? cacheService.getStatus(streamUri) : null;
                // Streaming is offered unless the entry is already streaming, downloading,
                // downloaded or playing.
                boolean startStreamAllowed = cacheService != null
                        && streamStatus != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;
                if (startStreamAllowed) {
                    menu.add(MENU_CACHE_STREAM, index, 0,
                            R.string.audio_context_menu_stream);
                }
                boolean showResumePause = playingThisPlaylist
                        && playlist.isCurrentIndex(index);
                if (showResumePause && audioService.isPlaying()) {
                    menu.add(MENU_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                }
                if (showResumePause
                        && (audioService.isPlaying() || audioService
                                .isPaused())) {
                    menu.add(MENU_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                    // Hide the "rewind" option if this track is already rewound
                    if (audioService != null
                            && audioService.getCurrentPosition() > 0)
                        menu.add(MENU_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                } else {
                    // Show the "rewind" menu option if this track has a
                    // non-zero saved position
                    if (cacheService.getPosition(audioItem.uri) > 0) {
                        menu.add(MENU_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Start playing, or pause, stop, or rewind
                boolean showResumePause = playingThisPlaylist
                        && playlist.isCurrentIndex(index);
                // Play is left out only for the current row while it is Playing. For example, the
                // current row Paused at a position of 30000 ms gets Play, Stop and Rewind, plus
                // Delete if cached, but no Pause.
                if (!showResumePause
                        || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_PLAY, index, 0,
                            R.string.audio_context_menu_play);
                }
                if (showResumePause) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                    }
                    // Hide the "rewind" option if this track is already rewound
                    if (audioService != null
                            && audioService.getCurrentPosition() > 0)
                        menu.add(MENU_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                } else {
                    // Show the "rewind" menu option if this track has a
                    // non-zero saved position
                    if (cacheService.getPosition(audioItem.uri) > 0) {
                        menu.add(MENU_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // If the track has been downloaded allow user to delete it from
                // cache
                if (audioItem != null
                        && cacheService.hasCachedFile(audioItem.uri)) {
                    menu.add(MENU_DELETE, index, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added last, for any valid index, whether or not a cache service is bound.
        if (shareEnabled) {
            menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    // Expand the playlist from its track arrays
    private void loadExpandedPlaylist() {
        Intent loadIntent = new Intent(
                "teldedor.hausaradio.Podcast9913.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast9913_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist
                .PlaylistExpander(this);
        expander.name = "Podcast9913/podcast_playlist_5";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "teldedor.hausaradio.Podcast9913_Episode";
        Podcast9913_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra(
                "teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast9913_track_files);
        loadIntent.putExtra(
                "teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast9913_track_titles);
        loadIntent.putExtra(
                "teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast9913_track_descriptions);
        loadIntent.putExtra(
                "teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast9913_track_types);
        loadIntent.putExtra(
                "teldedor.hausaradio.PlaylistManager.extra.FILENAME",
                "Podcast9913_playlist.json");
        loadIntent.putExtra(
                "teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, with this activity as all its listeners, and later only
     * swaps in the playlist. The list then scrolls to the saved position, and any pending
     * auto-play is consumed once a service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast9913);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter noAdapter = (EpisodeAdapter) recyclerView
                    .getAdapter();
            if (noAdapter != null) {
                noAdapter.setPlaylist(playlist);
                // The cache source is replaced only when a service is bound, so a null field does
                // not detach a source that is still valid.
                if (cacheService != null) {
                    noAdapter.setCacheSource(cacheService);
                }
            }
        }

        restoreScrollPosition();
        // Start the requested track if we can
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean ourPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; anything playing, or paused on this playlist, is left as it is. The
                // request is cleared either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !ourPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                // Do not repeat
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean ourPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !ourPlaylist)) {
                    playTrackAt(0);
                }
                // Do not repeat
                autoPlayFirst = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleModePlaylist = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleModePlaylist == null) {
            if (playlist != null) {
                shuffleModePlaylist = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleModePlaylist = audioService.getShuffleMode();
            } else {
                shuffleModePlaylist = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleModePlaylist;
    }

    /**
     * getPreferences uses a file private to this activity, and a missing "listIndex" scrolls to
     * the top.
     */
    private void restoreScrollPosition() {
        // Set up saved scroll position (not player state)
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, for example with an empty list or no row
     * fully visible, is stored as 0. It also stores the playlist's playback state and current
     * index, and commit writes them synchronously.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * False when the service is not connected or there is no playlist, so callers can use
     * audioService right after a true result.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API level 23 the WRITE_SETTINGS grant is a user toggle checked at run time; below that
     * it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        // As of API level 23 writing system settings needs a run-time check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            } else {
                canWrite = true;
            }
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device without
     * telephony, such as a Wi-Fi-only tablet.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only devices without phone (0) are assumed to be wifi-only tablets
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media (MEDIA_MOUNTED_READ_ONLY) returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item's view with the progress layout. Before the menu exists, the
     * request is stored in refreshInProgress instead, and onCreateOptionsMenu calls this again.
     * The flag is then cleared so the animation is not started twice.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // Start the animation once the refresh item exists
            refreshInProgress = true;
        }
    }

    /**
     * A null action view brings back the plain refresh icon, and clearing the flag cancels any
     * deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist goes to the manager through its static current playlist before the SAVE
     * request, using the same JSON filename that loads read. The resulting PLAYLIST_SAVED
     * broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "teldedor.hausaradio.Podcast9913.PlaylistManager.action.SAVE",
                null, this, Podcast9913_PlaylistManager.class);
        saveIntent.putExtra(
                "teldedor.hausaradio.PlaylistManager.extra.FILENAME",
                "Podcast9913_playlist.json");
        Podcast9913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
