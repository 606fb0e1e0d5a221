/*
 * Lists the episodes of one podcast playlist and drives their playback, download caching, sharing,
 * ringtone setting and track-info dialogs. In onStart it binds to an audio playback service and an
 * audio cache service and registers four local broadcast receivers, and onStop undoes all of it.
 * The receivers refresh the episode adapter, seek bar and title whenever those services or the
 * playlist manager report a change. The playlist is built straight from resource arrays when it is
 * not expandable, otherwise it is loaded and refreshed through intents to the playlist manager
 * service, which answers with PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. The playlist field
 * is shared by the adapter, the playback service and the background CacheSyncTask, so several
 * paths hand the same object to the service. Ringtone, notification and alarm requests pass
 * through write-settings and storage permission steps and are parked in pendingPermissionType and
 * pendingItemIndex until a result comes back.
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
import android.support.v4.content.ContextCompat;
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
import java.util.Date;

/**
 * Takes the episode list's click and context-menu callbacks and the adapter's playlist and cache
 * listener roles; updateRecyclerAdapter passes this activity three times as those listeners when
 * it builds the EpisodeAdapter.
 */
public class Podcast9915 extends AndromoActivity implements View.OnClickListener,
        EpisodeListCallbacks.EpisodeClickListener,
        EpisodeListCallbacks.ContextMenuListener,
        EpisodeAdapter.AdapterPlaylistListener,
        EpisodeAdapter.AdapterCacheListener
{
    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them. They live in a different namespace from the permission request codes below,
     * so the shared value 2 does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission;
     * onActivityResult reacts only to this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values are the type argument of setRingtoneWithPermission and also the runtime
     * permission request codes, so onRequestPermissionsResult can map a request code straight back
     * to a RingtoneManager type.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Static and read in onCreateEpisodeContextMenu; the download and download-and-play entries
     * are offered only while it is true.
     */
    private static boolean cacheMenuEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    /**
     * Wraps the play intent in a service PendingIntent whose request code is anInt. Android treats
     * two PendingIntents with equal intents and the same request code as one and, with flags 0,
     * keeps the old extras, so callers pass IdGenerator.next() to get a separate PendingIntent per
     * download-and-play request.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int selectedTrack, String title, int anInt) {
        return PendingIntent.getService(context, anInt, createPlayIntent(context, playlist, selectedTrack, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService that names the track index, player type 2, the
     * playlist id and the playlist manager's action prefix. It also carries a PendingIntent which,
     * when sent, starts a load of Podcast9915_playlist.json by the playlist manager.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int selectedTrack, String title) {
        Intent intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", selectedTrack);
        intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
        // Without a playlist no PLAYLIST_ID extra is added, and the intent holds only the track
        // index.
        if (playlist != null) {
            intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_MANAGER_PREFIX", Podcast9915_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("teldedor.hausaradio.extra.TITLE", title);
        }
        final Intent managerIntent = Podcast9915_PlaylistManager.newLoadIntent(context, "Podcast9915_playlist.json");
        // The nested PendingIntent takes its request code from IdGenerator.next(), so it is not
        // merged with an earlier load PendingIntent that has the same intent.
        final PendingIntent managerPendingIntent = PendingIntent.getService(context, IdGenerator.next(), managerIntent, 0);
        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);
        return intent;
    }

    /**
     * -1 means not resolved yet; onCreate resolves it through AppIdentity, and the share fallbacks
     * pass it to AppIdentity.getAppName.
     */
    int appNameId = -1;
    /**
     * Ringtone type and track index parked while a permission dialog, system settings screen or
     * permission request is open; -1 means nothing is pending. Every dialog outcome and permission
     * result resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Last text put in the track title view; it is saved under "StatusText" and restored in
     * onCreate.
     */
    private String statusText;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private int lastPlayPosition = -536870913;
    private int lastPosition = -536870913;

    /**
     * Each service has a Binding flag, true from the bindService call until connection, and a
     * Bound flag, true once connected. onStop unbinds when either is set, because a bind still in
     * progress must be released too.
     */
    private boolean cacheBinding;
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;
    /**
     * The most recent CacheSyncTask; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private CacheListTask cacheData;
    /**
     * Gate the ringtone, notification and alarm cases in onContextItemSelected; a case whose flag
     * is false does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * showShareAction decides whether the toolbar share item stays in the options menu;
     * shareEnabled decides whether the per-episode share entry is added and handled.
     */
    private boolean showShareAction = true;
    private boolean shareEnabled = true;
    /**
     * Flipped on every run of the blinkHelper runnable to alternate the current-time view between
     * visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Stores the toolbar swatch colour delivered to onToolbarSwatchReady.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * updateRecyclerAdapter or the audio service connection handles it first resets it to -1, so
     * it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog should be on screen; saved in the instance state so a
     * recreated activity can show it again, and cleared by the dialog's OK button and cancel
     * listener.
     */
    boolean showingTrackInfo;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Handles playback broadcasts from the audio service. Each broadcast is ignored unless the
     * service holds this screen's playlist, so playback started from another screen does not move
     * this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);

                // Rebinds every row so the list shows the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is attached; onStop clears it.
                if(seekBar != null) {
                    final int currentPosition = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    // The SEEK_POSITION extra is passed to TimeFormatter.formatMillis, so it is
                    // handled as milliseconds, the same unit the seek bar progress uses.
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                }
            } else
            if ("teldedor.hausaradio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                if(error != null) {
                    // An error message replaces the track title and is also kept in statusText, so
                    // it survives recreation.
                    setTrackTitle(error);
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Handles the cache service's broadcasts: status changes refresh the rows, deletions and
     * errors raise toasts, and a reload of this screen's cache files starts a new sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else
            if ("teldedor.hausaradio.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only when the deleted file's URI belongs to this playlist;
                    // indexOfUri gives -1 for a URI it does not hold.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast9915.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if ("teldedor.hausaradio.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if (fileName != null) {
                    // check for our cache file
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast9915_cache.dat")) {
                        // recheck cache
                        startCacheSync();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else
            if ("teldedor.hausaradio.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                // Null or empty messages raise no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast9915.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"teldedor.hausaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "teldedor.hausaradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is handed to the service, a failed load starts an expansion from resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards the comparison
                // would be against the new object. It is true when a service is bound and either
                // holds no playlist or holds the one this screen showed.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is captured from the outgoing playlist; OFF when there is none.
                final Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager publishes its result through getCurrentPlaylist; a null result
                // leaves the screen unchanged and the broadcast has no effect.
                Playlist newPlaylist = Podcast9915_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Whatever repeat and shuffle modes the loaded file carried are overwritten.
                    // Repeat carries over from the current playlist and shuffle comes from
                    // getShuffleMode().
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Run before the adapter update, so the new playlist already carries the
                    // service's current index and playback state when its rows are bound.
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    // Writes the playlist, now with the overwritten modes, back to
                    // Podcast9915_playlist.json through the manager.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Makes onPrepareOptionsMenu recompute whether "go to current track" is
                    // visible for the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else
            if ("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the playlist is expanded from the
                // resource arrays instead, which leads to a PLAYLIST_EXPANDED or ERROR broadcast.
                refreshPlaylist();
            } else
            if ("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here: the EXPAND
                // intent from refreshPlaylist already asks the manager to save after expanding.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Podcast9915_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when no playlist came back.
                stopRefreshProgress();
            } else
            if ("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that
                    // names no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        // Only ERROR_EXPANDING stops the spinner; other error statuses leave it
                        // running.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Counts the device as having telephony when no TelephonyManager is returned or its phone type
     * is anything other than PHONE_TYPE_NONE, so only a device that reports PHONE_TYPE_NONE fails.
     * setRingtone uses this to refuse ringtones on such devices.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or removed storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The request is parked first so the rationale dialog and onRequestPermissionsResult can find
     * it. Without storage permission it either shows a rationale dialog, whose OK asks for the
     * permission, or asks straight away, using the type as the request code both times. With
     * permission it sets the sound now. Example: type 3 with permission already granted calls
     * setRingtone(itemIndex, TYPE_ALARM) and clears the parked values.
     */
    private void setRingtoneWithPermission(int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the parked type, so
                                        // onRequestPermissionsResult picks the matching ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Podcast9915.this, permissions,
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the parked request, so
                                        // a later result cannot act on a stale track.
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // Storage write permission has NOT been granted.
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
        }
        // An unknown type sets nothing, but the parked values are still cleared below.
        switch(type) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case STORAGE_PERMISSION_REQUEST_ALARM:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart through its which argument; the cancel
     * listener covers dismissal with back or a touch outside the dialog.
     */
    private void showPermissionDialog(
                                          String message,
                                          DialogInterface.OnClickListener buttonListener,
                                          DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API level 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        // Changing notification and alarm requires write settings permission (on Marshmallow+).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Parks the request, then offers the system write-settings screen for this package. Its result
     * arrives in onActivityResult, which re-checks canWriteSettings and resumes through
     * setRingtoneWithPermission, where storage permission may still be requested.
     */
    private void requestWriteSettingsPermission(int type, int selectedTrack) {
        pendingPermissionType = type;
        pendingItemIndex = selectedTrack;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:teldedor.hausaradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                 });
    }

    /**
     * Called from the fetch callbacks, and the work is posted to uiHandler so dialog and view
     * changes run on the main thread. The fetch state is cleared at once, the posted step fills
     * the trackInfo fields, and onPrepareDialog reads those fields when DIALOG_TRACK_INFO is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // showDialog builds a new one through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcastInfo;
                    // Compared by reference with FetchResult.empty(); a null result or that
                    // instance gives only the item's title and no stream statistics.
                    if(result != null && result != FetchResult.empty()) {
                        final String lineFeed = System.getProperty("line.separator");
                        // Example: item title "Morning Show" and song title "Track A" give
                        // "Morning Show", two line separators, then "Track A"; an empty song title
                        // leaves just "Morning Show".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title +
                                lineFeed + lineFeed + result.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status gives the online text, zero the offline text.
                        // Listener, peak, max and bitrate lines follow, separated by the platform
                        // line separator.
                        sb.append(getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        shoutcastInfo = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values from an earlier dialog cannot
                    // show; onPrepareDialog hides each empty section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info fetch: no task and no item pending. */
    static void stopTrackInfoFetch(Podcast9915 screen) {
        screen.trackInfoTask = null;
        screen.gettingTrackItem = null;
    }

    /** Called once the track info fields are set: the dialog opens scrolled to the top. */
    static void updateTrackInfo(Podcast9915 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** Called before the track info dialog is shown; onPrepareDialog fills it. */
    static void prepareTrackInfoDialog(Podcast9915 screen) {
    }

    /**
     * True for a non-null string that differs from lastBadHtml, false for null. onPrepareDialog
     * calls it with a live stream's URI to decide whether to run a BadHtmlTask. Example:
     * lastBadHtml null and URI "a" gives true; lastBadHtml "a" gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False for a null service or a null or empty name; otherwise checks that the file at the
     * service's path for that name exists.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist just receives newPlaylist below, with no index or state
            // carried over.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The index search runs only when the service's playlist does not match this
                // screen's current one, and ends the method without handing anything over when the
                // service holds a different playlist from newPlaylist.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when its item is the item the service
                    // is on; otherwise that item is searched for in newPlaylist, first as an item
                    // and then by URI, and a null current item gives -1.
                    int matchIndex = servicePlaylist.getCurrentIndex();
                    if (matchIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            matchIndex = newPlaylist.indexOf(trackItem);
                            if (matchIndex == -1) {
                                matchIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves newPlaylist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }
                // Copies the service's playback state so the rows and the context menu show the
                // real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the text in statusText even when no view is found, so it survives recreation. The
     * view is looked up once and cached; onStop and playTrack clear the cache so the next call
     * looks it up again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, for the current-time view.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a new background pass over the cache entries and keeps it in cacheTask so onStop can
     * cancel it.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if(cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Marks the track as current, reads its item from the adapter, hands the playlist to the
     * service and sends it a play intent for that index. Nothing plays while the adapter or the
     * service is missing, for example before the audio connection completes.
     */
    private void playTrack(int selectedTrack) {
        if(playlist != null) {
            playlist.setCurrentIndex(selectedTrack);
        }

        final EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(episodeAdapter != null) {
            item = (AudioItem) episodeAdapter.getItem(selectedTrack);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Podcast9915.this, audioService.getClass());
            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", selectedTrack);
            if(audioCacheService != null) {
                // Resumes from the cache service's stored position for the URI: 42000 adds SEEK_TO
                // 42000, and a negative value adds no SEEK_TO extra.
                int position = audioCacheService.getPosition(item.uri);
                if(position >= 0) {
                    intent.putExtra("teldedor.hausaradio.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            titleView = null;

            // Binds with the same play intent if the service is not bound; audioBinding marks the
            // bind as pending so onStart does not bind twice and onStop still unbinds.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Volatile, so a write from another thread is seen by the next read on any thread. Saved and
     * restored under "LastBad7Html" and compared by isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * The item whose information is being fetched, non-null while the progress dialog is pending.
     * It is saved as a parcelable so a recreated activity reopens the progress dialog and fetches
     * again.
     */
    AudioItem gettingTrackItem;

    /**
     * Checks, in this order, mounted storage, a playlist, a valid index with a non-null item, not
     * a live stream, and telephony for TYPE_RINGTONE only; each failure shows a long toast. When
     * all pass it starts SetRingtoneService with the item, the playlist folder and the type.
     * Example: TYPE_NOTIFICATION on a device without telephony passes, because that check applies
     * only to ringtones.
     */
    private void setRingtone(int itemIndex, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        CharSequence text = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException, so the toast paths in setRingtone expect only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeLabelId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeLabelId);
    }

    /**
     * Created with the activity and bound to the main thread's looper, so runnables posted from
     * fetch callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set in onCreate; receivers, onStop and the service connections dereference recyclerView
     * without a null check, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase().concat("_event");
    }

    /**
     * Refresh item from the options menu, or null when the menu is not created yet or the item was
     * removed; spinner calls made while it is null are deferred through progressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * playlistExpandable says the playlist comes through the playlist manager; needRefreshAction
     * decides whether the refresh item stays in the menu. Both are saved in the instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * Seeds the manager's current playlist from an expander that carries only the name, modes and
     * episode class, then starts an EXPAND with the four resource arrays and the JSON file name
     * and asks the manager to save afterwards. The result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and both stop the spinner shown here.
     */
    private void refreshPlaylist() {
        final Intent expandIntent = new Intent("teldedor.hausaradio.Podcast9915.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast9915_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast9915/podcast_playlist_7";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "teldedor.hausaradio.Podcast9915_Episode";
        Podcast9915_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast9915_track_files);
        expandIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast9915_track_titles);
        expandIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast9915_track_descriptions);
        expandIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast9915_track_types);
        expandIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast9915_playlist.json");
        expandIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the spinner now, or defers it until onCreateOptionsMenu if the menu does not exist
        // yet.
        updateRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing freshness as its maximum age in
     * milliseconds. onCreate passes 86400000 (24 hours) normally and 0 when a track info dialog is
     * showing or pending; onRestart passes 86400000.
     */
    private void loadPlaylist(long freshness) {
        Intent loadIntent = new Intent("teldedor.hausaradio.Podcast9915.PlaylistManager.action.LOAD", null,
                Podcast9915.this, Podcast9915_PlaylistManager.class);
        loadIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast9915_playlist.json");
        loadIntent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(loadIntent);
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout, or sets progressPending when no menu
     * item exists yet so onCreateOptionsMenu applies it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Builds the adapter the first time, otherwise points it at the current playlist, then
     * restores the saved scroll row. A pending autoplay starts only when the service is stopped,
     * or paused on another playlist. Example: service paused on this same playlist with
     * autoPlayTrack 3 plays nothing, and autoPlayTrack still becomes -1.
     */
    private void updateRecyclerAdapter() {
        if(recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The cache service may still be null here; cacheConnection passes it to the adapter
            // once connected.
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast9915));
        } else {
            final EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if(episodeAdapter != null) {
                episodeAdapter.setPlaylist(playlist);
                // A null cache service leaves the adapter's existing cache source in place.
                if (audioCacheService != null) {
                    episodeAdapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Every adapter update returns the list to the row saved under "listIndex" by
        // saveScrollState.
        restoreScrollPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, track 0 plays only when autoPlayFirst was requested,
                // under the same stopped or paused-elsewhere rule.
                if(!autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Gives SEQUENTIAL, the value the local starts with; callers use it for new and reloaded
     * playlists and to choose the next shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffle == null) {
            if(playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The mode goes to the service and the playlist, and is written synchronously to the
     * "teldedor.hausaradio.SoundBoardActivity" preferences under REPEAT_MODE. A single Toast is
     * reused, so quick repeated changes replace its text instead of queueing toasts. A null or
     * empty message changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getSharedPreferences("teldedor.hausaradio.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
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

    @Override
    public void onEpisodeClick(final int selectedTrack) {
        if(selectedTrack < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast9915_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", selectedTrack);
        Podcast9915_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(Podcast9915.this, new ActivityStarter(Podcast9915.this, intent));

    }

    /**
     * Context menu group ids. The item id of every entry is the track index, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     */
    private abstract class MenuIdentifier {
        private static final int RINGTONE_GROUP = 1;
        private static final int NOTIFICATION_GROUP = 2;
        private static final int ALARM_GROUP = 3;
        private static final int SHARE_GROUP = 4;
        private static final int INFO_GROUP = 6;
        private static final int DOWNLOAD_AND_PLAY = 11;
        private static final int DOWNLOAD = 12;
        private static final int CANCEL = 13;
        private static final int STREAM = 14;
        private static final int PLAY = 15;
        private static final int PAUSE = 16;
        private static final int STOP = 17;
        private static final int REWIND = 18;
        private static final int DELETE = 19;
    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, final int selectedTrack) {
        if (playlist != null && playlist.isValidIndex(selectedTrack)) {
            AudioItem trackItem = playlist.getItem(selectedTrack);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                if ( trackItem != null
                        && trackItem.isRemote()
                        && !trackItem.isLocal()
                        && !audioCacheService.hasCachedFile(trackItem.uri)) {
                    if(cacheMenuEnabled) {
                        CacheItem.CacheState state = audioCacheService.getStatus(trackItem.uri);
                        // Downloading is offered unless the entry is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Example: NONE offers both download entries, while
                        // DOWNLOADING offers only cancel.
                        boolean downloadable = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            // Download-and-play is left out while the track is STREAMING; plain
                            // download is still offered.
                            if (audioCacheService.getStatus(trackItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MenuIdentifier.DOWNLOAD_AND_PLAY, selectedTrack, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MenuIdentifier.DOWNLOAD, selectedTrack, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(trackItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MenuIdentifier.CANCEL, selectedTrack, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getStatus(trackItem.uri);
                    // Streaming is offered unless the entry is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING.
                    boolean streamable = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (streamable) {
                        menu.add(MenuIdentifier.STREAM, selectedTrack, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // A track is current only when the service holds this playlist and the index
                    // is the playlist's current one.
                    final boolean isPlaylistPlaying = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!isPlaylistPlaying || !playlist.isCurrentIndex(selectedTrack)) {
                        isCurrentTrack = false;
                    }
                    // isCurrentTrack can stay true only when isPlaylistPlaying found a service, so
                    // audioService is non-null in these checks.
                    if(isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MenuIdentifier.PAUSE, selectedTrack, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MenuIdentifier.STOP, selectedTrack, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        // Rewind needs a position past zero, from the service for the current
                        // track or from the cache service's stored position for any other track.
                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MenuIdentifier.REWIND, selectedTrack, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(trackItem.uri) > 0) {
                        menu.add(MenuIdentifier.REWIND, selectedTrack, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean isPlaylistPlaying = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!isPlaylistPlaying || !playlist.isCurrentIndex(selectedTrack)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the state from the playlist, which syncServicePlaylist
                    // copies from the service.
                    final AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this track is current and Playing. Example: the
                    // current track while Paused gets Play and Stop, with Rewind if its position
                    // is past zero, but no Pause, because Pause needs Playing or Preparing.
                    if(!isCurrentTrack
                            || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MenuIdentifier.PLAY, selectedTrack, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if(playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MenuIdentifier.PAUSE, selectedTrack, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in any state other than Stopped, including Preparing.
                        if(playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MenuIdentifier.STOP, selectedTrack, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MenuIdentifier.REWIND, selectedTrack, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(trackItem.uri) > 0) {
                        menu.add(MenuIdentifier.REWIND, selectedTrack, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    if (trackItem != null && audioCacheService.hasCachedFile(trackItem.uri)) {
                        menu.add(MenuIdentifier.DELETE, selectedTrack, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MenuIdentifier.SHARE_GROUP, selectedTrack, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text "title (album, artist, date) uri" wrapped in the listening_to string.
     * Example: title "Ep 1", artist "Host", no album and a date give "Ep 1 (Host, <formatted
     * date>) <uri>". An empty title leaves only the URI, and a null item leaves an empty text
     * inside the wrapper.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackInfo = "";
        if(trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.date;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parentheses appear only when at least one of album, artist or date is present,
                // in that order, joined by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackTitle + " (";
                    if (hasAlbum) {
                        details += trackAlbum;
                        if (hasArtist) {
                            details += ", " + trackArtist;
                        }
                        if (hasYear) {
                            // The date string goes through DateParser and is shown as an
                            // abbreviated date with DateUtils.
                            final Date date = DateParser.parse(trackYear);
                            details += ", " + DateUtils.formatDateTime(Podcast9915.this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        details += trackArtist;
                        if (hasYear) {
                            final Date date = DateParser.parse(trackYear);
                            details += ", " + DateUtils.formatDateTime(Podcast9915.this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        final Date date = DateParser.parse(trackYear);
                        details += DateUtils.formatDateTime(Podcast9915.this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle = details + ")";
                }
                // The title, with any details, is followed by a space and the URI.
                trackInfo = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + trackItem.uri;
            } else if(trackItem.uri != null && trackItem.uri.length() > 0) {
                trackInfo = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Publishes this screen's playlist through setCurrentPlaylist, then sends the manager a SAVE
     * for Podcast9915_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.hausaradio.Podcast9915.PlaylistManager.action.SAVE", null,
                Podcast9915.this, Podcast9915_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast9915_playlist.json");
        Podcast9915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Clears the spinner from the refresh item and drops any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private SeekBar seekBar;
    private TextView currentTimeView;

    private boolean autoPlayFirst;
    /**
     * True when a service is bound and holds the same playlist, whether or not audio is currently
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Reads "listIndex" from this activity's private preferences, 0 when absent, and scrolls to
     * it.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playlist's
     * playback state and current index. Runs on every onPause and before a refresh; nothing is
     * saved without a layout manager, and commit writes synchronously.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(teldedor.hausaradio.R.string.Podcast9915_activity_title);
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
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Podcast9915.this, audioService.getClass());
                // Without a playlist the play intent asks for index 0.
                intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9915");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Podcast9915.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Podcast9915.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, Podcast9915.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, Podcast9915.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                playlist.next(reason);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast. Without
            // a playlist the mode is taken as OFF, so the press sets ONE_TRACK in the service and
            // preferences.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int selectedTrack = item.getItemId();
        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        if (group == MenuIdentifier.INFO_GROUP) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(selectedTrack);
                if(trackItem != null) {
                    gettingTrackItem = trackItem;
                    // showDialog builds the progress dialog on first use, and onPrepareDialog,
                    // which runs on every show, starts the fetch for gettingTrackItem.
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (group) {
            case MenuIdentifier.RINGTONE_GROUP: {
                // Each sound type is gated by its flag and checks write-settings permission before
                // storage permission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, selectedTrack);
                    }
                }
                break;
            }
            case MenuIdentifier.NOTIFICATION_GROUP: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, selectedTrack);
                    }
                }
                break;
            }
            case MenuIdentifier.ALARM_GROUP: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_ALARM, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, selectedTrack);
                    }
                }
                break;
            }
            case MenuIdentifier.SHARE_GROUP: {
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedTrack);
                    if (trackItem != null) {
                        // Falls back to the app name when the track description comes back empty.
                        String message = describeTrack(trackItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(Podcast9915.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast9915.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case MenuIdentifier.DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(selectedTrack);
                // Only remote items that are not live streams can be downloaded.
                if (trackItem == null
                        || !trackItem.isRemote()
                        || trackItem.type.isLiveStream()) {
                    break;
                }
                // A fresh request code from IdGenerator.next() keeps this PendingIntent separate
                // from earlier ones with an equal intent.
                final PendingIntent playPendingIntent = createPlayPendingIntent(Podcast9915.this,
                        playlist, selectedTrack, trackItem.title, IdGenerator.next());
                if(playPendingIntent != null) {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                    // the cache service with the URI, AUTOPLAY true and the play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("teldedor.hausaradio.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                        intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast9915");
                } else {
                    Toast.makeText(Podcast9915.this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MenuIdentifier.DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(selectedTrack);
                if (trackItem == null
                        || !trackItem.isRemote()
                        || trackItem.type.isLiveStream()) {
                    break;
                }
                // Same two routes as download-and-play, with AUTOPLAY false and no play
                // PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(trackItem.uri, false);
                } else {
                    Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.hausaradio.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case MenuIdentifier.CANCEL: {
                // Cancelling needs a bound cache service; there is no intent route.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(selectedTrack);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            }
            case MenuIdentifier.STREAM:
                // Intentional fall through.
            case MenuIdentifier.PLAY: {
                // Stream and play both go through playTrack, which resumes from the cached
                // position when one is stored.
                playTrack(selectedTrack);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9915");
                break;
            }
            case MenuIdentifier.PAUSE: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // Pause and stop act only on the track that is current in the service's playlist;
                // any other track is ignored.
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack);
                if (!isCurrentTrack) {
                    break;
                }
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getPauseAction(), null,
                        Podcast9915.this, audioService.getClass()));
                break;
            }
            case MenuIdentifier.STOP: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack);
                if (!isCurrentTrack) {
                    break;
                }
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getStopAction(), null,
                        Podcast9915.this, audioService.getClass()));
                break;
            }
            case MenuIdentifier.REWIND: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // For the current track the service seeks to 0 and the stored position is reset;
                // for another track only the stored position is reset, so playTrack starts it from
                // the beginning. With neither possible the rows are not refreshed.
                boolean serviceSeeked = false;
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack);
                if(isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(selectedTrack), 0);
                    }
                    serviceSeeked = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getUri(selectedTrack), 0);
                    serviceSeeked = true;
                }

                if(serviceSeeked) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case MenuIdentifier.DELETE: {
                if (playlist == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(selectedTrack);
                if (trackItem == null) {
                    break;
                }
                // Without a bound cache service, deletion goes through a DELETE intent to the
                // cache service.
                if (audioCacheService == null) {
                    Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.hausaradio.extra.FROM_URI", trackItem.uri);
                    startService(intent);
                } else {
                    audioCacheService.deleteCache(trackItem.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast9915_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Podcast9915.this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameId == -1) {
            appNameId = AppIdentity.getAppNameId(this);
        }

        boolean showTrackInfoPending;
        if (savedInstanceState != null) {
            // A fetch is pending when the dialog was showing or an item was still being fetched.
            showTrackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackItem != null) {
                showTrackInfoPending = true;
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
                // Puts the restored status text back into the title view.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfoPending = false;
        }
        final Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        if(!Podcast9915_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Podcast9915.this,
                    R.array.Podcast9915_track_types, R.array.Podcast9915_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 ms (24 hours); with a track info dialog
                // showing or pending it passes 0.
                loadPlaylist(!showingTrackInfo && !showTrackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast9915/podcast_playlist_7";
                Playlist.PlaylistExpander expanded = expander.fromResources(Podcast9915.this,
                        R.array.Podcast9915_track_files,
                        R.array.Podcast9915_track_titles, R.array.Podcast9915_track_descriptions,
                        R.array.Podcast9915_track_types);
                expanded.expandMode = Playlist.ExpandMode.MANUAL;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.className = "teldedor.hausaradio.Podcast9915_Episode";

                // Built synchronously with no manager round trip, so the adapter can be filled
                // right away.
                playlist = expanded.build();

                updateRecyclerAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Podcast9915.this,
                        R.array.Podcast9915_track_types, R.array.Podcast9915_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion that is already running.
            if(Podcast9915_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContentLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(Podcast9915.this, adContentLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing when no task is running.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Podcast9915.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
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
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;
        boolean handled = false;
        Intent intent;
        switch(item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(Podcast9915.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                saveScrollState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast9915");
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Podcast9915.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Same condition onPrepareOptionsMenu uses for visibility; otherwise a "no current
                // track" toast appears.
                if (playlist != null && audioService != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();
                    if (samePlaylist && current != -1) {
                        intent = new Intent(this, Podcast9915_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast9915_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String message = "";
                // A prepared service supplies the now-playing text and current URI; otherwise the
                // playlist's current item is described, and an empty result falls back to the app
                // name.
                if(audioService != null && audioService.isPrepared())  {
                    final String nowPlaying = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is not used.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null) {
                        if (message.length() > 0) {
                            // A space separates the now-playing text from the URI when both are
                            // present.
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    // Menu changes pass a null message, so no toast appears, and they apply only
                    // when a playlist exists.
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Filled by showTrackInfo, read by onPrepareDialog, and saved and restored across recreation
     * so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to show and its view has been inflated.
            if(showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(trackTitle != null) {
                    // A null or empty title shows track_has_no_title.
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitle.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(trackArtist != null) {
                        trackArtist.setText(trackInfoArtist);
                        trackArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(trackArtist != null) {
                        trackArtist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(trackAlbum != null) {
                        trackAlbum.setText(trackInfoAlbum);
                        trackAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(trackAlbum != null) {
                        trackAlbum.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(trackYear != null) {
                        trackYear.setText(trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(trackYear != null) {
                        trackYear.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(trackShoutcast != null) {
                        trackShoutcast.setText(trackInfoShoutcast);
                        trackShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(trackShoutcast != null) {
                        trackShoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(trackDescription != null) {
                        trackDescription.setText(trackInfoDescription);
                        trackDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting delays the scroll until after layout, when the text height
                            // is known; only the description section restores the scroll offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(trackDescription != null) {
                        trackDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = gettingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // Live streams whose URI passes isNewHtml run a BadHtmlTask; a URI equal to
                    // lastBadHtml goes straight to the dialog with the empty result.
                    if(isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        BadHtmlTask badHtmlTask = new BadHtmlTask(new Podcast9915$15(this, item));
                        trackInfoTask = badHtmlTask;
                        badHtmlTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, FetchResult.empty());
                    return;
                }
                gettingTrackItem = item;
                TrackInfoCallback callback = new Podcast9915$16(this, item);
                if(item.isAsset()) {
                    // Get metadata for bundled audio
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a null
                        // or empty folder leaves the URI as it is.
                        if(folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws IOException when the asset can't be opened as a file
                        // descriptor; the catch clears the fetch state and posts a runnable built
                        // from the item.
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if(uiHandler != null) {
                            uiHandler.post(new Podcast9915$17(this, item));
                        }
                    }
                    return;
                }
                // Get metadata for audio from URL
                AudioInfoTask audioTask = new AudioInfoTask(callback);
                trackInfoTask = audioTask;
                audioTask.execute(new String[]{item.uri});
            } else {
                // With nothing to fetch, the progress dialog is removed, with a toast that no info
                // came.
                if(uiHandler != null) {
                    uiHandler.post(new Podcast9915$18(this));
                }
            }
        }
    }

    /**
     * The running fetch, or null; cleared by showTrackInfo, the progress dialog's cancel listener
     * and onDestroy.
     */
    TrackInfoTask trackInfoTask;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if(menuItem != null) {
            boolean visible = false;
            if(playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if(samePlaylist && current != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast9915_PlaylistManager.readStatus(Podcast9915.this);
            if(status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        if(gettingTrackItem != null) {
            out.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // Captures the current scroll so the rebuilt dialog returns to the same spot.
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(Podcast9915.this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("teldedor.hausaradio.audio.action.START", null,
                    Podcast9915.this, AudioService.class);
            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
            // The audio service is bound but not started, so BIND_AUTO_CREATE creates it for the
            // binding.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound && audioCacheService != null) {
            // Same file order as in cacheConnection: switch to the shared cache file, then merge
            // this screen's own.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast9915_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.hausaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.hausaradio.Podcast9915.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Podcast9915_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBinding) {
            // Unbinding also covers a bind still in progress, so the connection is not leaked.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        final EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if(episodeAdapter != null) {
            // The cast chooses the setCacheSource overload that takes a CacheListTask.
            episodeAdapter.setCacheSource((CacheListTask) null);
        }
        AudioCacheService.requestSave(this, audioCacheService);

        if(cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // Dropped views are looked up again by the lazy setters after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    // Reconciles cache entries with the files on storage and with the current playback state.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            final AudioCacheService syncCache = audioCacheService;
            if(playlist != null && syncCache != null) {
                final boolean filesAllowed = NetworkPolicy.isStorageAvailable();
                final boolean queuedAllowed = NetworkPolicy.isDownloadAllowed();
                if(audioService != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty().
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for(int trackIndex = 0; trackIndex < playlistSize; ++trackIndex) {
                        // Cancellation is checked on every item, so onStop's cancel ends the loop
                        // early.
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(trackIndex);
                        if(item != null) {
                            final String fromUri = item.uri;
                            final boolean currentTrack = item.isSameAs(currentItem);
                            if (syncCache.isDownloaded(fromUri)) {
                                CacheItem cacheItem = syncCache.getCacheItem(fromUri);
                                // Example: an entry that is flagged but whose file is gone, or
                                // whose storage is unavailable, is unflagged and the rows are
                                // marked for refresh.
                                if (cacheItem.flagged) {
                                    if (!(filesAllowed && cachedFileExists(syncCache, cacheItem.fileName))) {
                                        syncCache.setFlagged(fromUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (filesAllowed && cachedFileExists(syncCache, cacheItem.fileName)) {
                                        syncCache.setFlagged(fromUri, true);
                                    } else {
                                        syncCache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is remote and not a live stream.
                                if (queuedAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        syncCache.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentTrack)) {
                                    syncCache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            if (samePlaylist
                                    && currentTrack) {
                                CacheItem.CacheState state = null;
                                // Playing while streaming gives STREAMING, playing otherwise gives
                                // PLAYING, paused gives PAUSED, and any other service state leaves
                                // the entry unchanged.
                                if (audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    syncCache.setStatus(fromUri, state);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file and flag reconciliation runs.
                    int playlistSize = playlist.size();
                    for(int trackIndex = 0; trackIndex < playlistSize; ++trackIndex) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(trackIndex);
                        if(item != null) {
                            final String fromUri = item.uri;
                            if (syncCache.isDownloaded(fromUri)) {
                                CacheItem cacheItem = syncCache.getCacheItem(fromUri);
                                if (cacheItem.flagged) {
                                    // Entries already in agreement continue without setting
                                    // update.
                                    if (filesAllowed && cachedFileExists(syncCache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    syncCache.setFlagged(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (filesAllowed && cachedFileExists(syncCache, cacheItem.fileName)) {
                                        syncCache.setFlagged(fromUri, true);
                                    } else {
                                        syncCache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                final AudioCacheService cacheService = audioCacheService;
            }
            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // Runs on the main thread and refreshes the rows only when the pass was not cancelled
            // and changed something.
            Boolean didUpdate = (Boolean) resultObject;
            if (!isCancelled()
                    && didUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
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
     * Set when the audio connection completes and cleared in onDestroy; binding is asynchronous,
     * so every use checks for null.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read through the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // If the service already holds this same, non-empty playlist, its object is adopted so
            // screen and service share one playlist; a service with no playlist or an empty one
            // receives this screen's. A service holding a different non-empty playlist is left as
            // it is.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // After adopting, the adapter is pointed at the service's object so rows
                        // show its index and state.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (episodeAdapter != null) {
                            episodeAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheSync();

                // Handles autoplay when the playlist already exists at connect time;
                // updateRecyclerAdapter handles a playlist that arrives after the connection.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Loads the cache files, reactivates playback if the service holds this playlist,
            // hands the cache to the adapter and starts a sync. A LOADED broadcast for these files
            // later starts another sync through the receiver.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast9915_cache.dat");

            // Restart with new cache
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            final EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if(episodeAdapter != null) {
                episodeAdapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On disconnect the adapter's cache source is cleared through the CacheListTask
            // overload.
            cacheData = null;
            final EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if(episodeAdapter != null) {
                episodeAdapter.setCacheSource((CacheListTask) null);
            }
        }
    };

    /**
     * Null until the cache connection completes and again after onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * Shared by the adapter, the audio service and CacheSyncTask; replaced on loads and expansions
     * and when the service's copy is adopted.
     */
    private Playlist playlist;
    /**
     * Each run flips the current-time view between visible and invisible. Example: visible now
     * becomes invisible, and the next run shows it again.
     */
    private BlinkScheduler blinkHelper = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and time text, then reposts itself on the seek
     * bar every 1000 ms while the service is playing; once playback stops it is not reposted. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if(audioService != null) {
                        if(seekBar != null) {
                            final int currentPosition = audioService.getCurrentPosition();
                            if (currentPosition != -1) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                            } else {
                                seekBar.setProgress(currentPosition);
                                setCurrentTimeText("0:00");
                            }

                            if(audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Cached title view, looked up lazily by setTrackTitle and cleared in onStop and playTrack.
     */
    private TextView titleView;
}
