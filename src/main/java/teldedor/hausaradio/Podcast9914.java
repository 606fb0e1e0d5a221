/*
 * Runs a podcast episode list screen. It gets a playlist, shows it in a RecyclerView through
 * EpisodeAdapter, controls playback through a bound AudioService and manages downloads through a
 * bound AudioCacheService. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves state, unbinds and unregisters them, so service references and
 * receivers are only live between those two calls. Playlists arrive asynchronously as
 * Podcast9914_PlaylistManager broadcasts, which replace the playlist field, pass it to the service
 * and refresh the list. Per-row context menus put the action in the group id and the row in the
 * item id, and a background CacheSyncTask matches cache entries against files on disk and against
 * what the service is playing.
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
 * The activity is its own list listener: refreshList passes it three times to the EpisodeAdapter
 * constructor, once for each listener role it fills there, so row clicks and context-menu requests
 * come back to onEpisodeClick and onCreateEpisodeContextMenu.
 */
public class Podcast9914 extends AndromoActivity
        implements View.OnClickListener, EpisodeListCallbacks.EpisodeClickListener, EpisodeListCallbacks.ContextMenuListener,
        EpisodeAdapter.AdapterPlaylistListener, EpisodeAdapter.AdapterCacheListener {
    /**
     * Gates the download and download-and-play entries in onCreateEpisodeContextMenu. Being
     * static, one value is shared by every instance of this screen.
     */
    private static boolean canCacheDownloads;
    /**
     * Static helper whose isReachable result is returned by isParentReachable for the "material"
     * key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate. onStart registers all four receivers through it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle. It is written to the saved instance state and reapplied
     * to the title view in onCreate, so an error message survives recreation.
     */
    private String statusText;

    /**
     * Playlist shown by the adapter. It is replaced by manager broadcasts, and onServiceConnected
     * swaps in the service's own instance when isSamePlaylist matches, so both then share one
     * current index and playback state.
     */
    private Playlist playlist;
    private CacheListTask cacheItems;
    /**
     * Most recently started sync task. Each new start overwrites it, and onStop cancels whatever
     * it holds then.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh action item, set in onCreateOptionsMenu only while needRefreshAction is true. While
     * it is null, showRefreshSpinner can only record the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly every
     * use checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * cacheBound and cacheConnecting together track the cache binding: onStart binds only when
     * both are false, and onStop unbinds when either is true, which also releases a bind still in
     * progress.
     */
    private boolean cacheConnecting;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources need expansion by the playlist manager. It chooses the
     * load-or-build path in onCreate, the reload in onRestart and the save in onStop, and is kept
     * in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to play track 0 once a playlist and the service are
     * both present. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean resumingFromRetain;

    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * shows the spinner once the item exists, and hideRefreshSpinner clears the flag.
     */
    private boolean progressWhenReady;

    private Toast toast = null;

    /**
     * True while the track info dialog (id 2) is open. Its buttons clear it, and onCreate uses the
     * saved value to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Uri that isNewBadHtml compares against. Declared volatile, so any thread reading it sees the
     * latest write.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. It is saved as a parcelable, so after recreation
     * onCreate knows a fetch or dialog was under way.
     */
    AudioItem pendingAudioItem;
    /**
     * Task fetching track info. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo and stopTrackInfoFetch.
     */
    TrackInfoTask pendingTrackTask;
    // Track info strings, kept so the track info dialog can be filled again after a restart.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the scroll view,
     * and onPrepareDialog reapplies it with a posted scroll.
     */
    int trackInfoScrollY;
    private int lastSeekTarget = -536870913;
    private int lastBufferTarget = -536870913;

    private boolean serviceBound = false;
    /**
     * serviceBound and serviceBinding stop a second bind while one is pending or held. onStop
     * unbinds when either is set, so a bind that has not connected yet is also released.
     */
    private boolean serviceBinding = false;

    /**
     * Ringtone request type (1, 2 or 3) kept across the explanation dialog, the system settings
     * screen and the permission callback. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * List position for the pending ringtone request, or -1. It is cleared together with
     * pendingPermissionType on every path that finishes or abandons the request.
     */
    private int pendingPermissionItem = -1;

    /**
     * canSetRingtone, canSetNotification and canSetAlarm gate context menu groups 1, 2 and 3 in
     * onContextItemSelected. While false, those groups are handled without doing anything.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates the share entry added by onCreateEpisodeContextMenu and the share branch of
     * onContextItemSelected.
     */
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; otherwise the share
     * item is removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * String id of the app name. It is resolved in onCreate when still -1 and used in the fallback
     * share message.
     */
    int appNameId = -1;
    /**
     * Display rotation read in onCreate. It stays -1 if the default display is null.
     */
    private int rotation = -1;
    // Track index to start playing once the audio service is bound.
    private int autoPlayTrack = -1;

    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"teldedor.hausaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "teldedor.hausaradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles cache service broadcasts. A status change or a load of one of this screen's cache
     * files redraws the list, a deletion of a file belonging to this playlist shows a toast, and a
     * non-empty error message is shown as a toast.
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
            } else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // indexOfUri returns -1 for a uri that is not in this playlist, so deletions
                    // made for other screens stay silent.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast9914.this,
                                teldedor.hausaradio.R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                // Only loads of the two file names that onStart and cacheServiceConnection pass to
                // switchTo and loadAndMerge cause a resync; loads of other cache files are
                // ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast9914_cache.dat"))) {
                    // The sync task matches the freshly read entries against files on disk. The
                    // list is also redrawn at once, before the task's own redraw in onPostExecute.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("teldedor.hausaradio.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                // Null or empty error messages are dropped instead of showing an empty toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast9914.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Everything is ignored unless the service's playlist isSamePlaylist-matches this
            // screen's, so playback started from another screen does not move this seek bar or
            // replace this title.
            if (! Podcast9914.this.isPlayingOurPlaylist()) {
                return;
            }

            if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                // Refresh list, because tracks may be in a different state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while seekBar is set, and onStop clears it. The time
                // label is looked up on first use and cached in currentTimeView.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(teldedor.hausaradio.R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("teldedor.hausaradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // setTrackTitle also stores the message in statusText, so it is saved with the
                    // instance state and shown again after recreation.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles Podcast9914_PlaylistManager results. A loaded or expanded playlist replaces this
     * screen's list and is passed to the service, a missing saved list starts an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced, since isSamePlaylist
                // compares against the old list. A service that has no playlist yet also counts as
                // playing this screen's playlist.
                boolean wasPlayingOurPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat carries over from the current playlist, and shuffle comes from
                // currentShuffleMode, on every playlist the manager delivers.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands the list over through its static current playlist, not inside
                // the broadcast intent.
                Playlist newList = Podcast9914_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Repeat and shuffle were captured from the old list before this assignment;
                    // setting them afterwards overrides whatever the manager's list carried.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may move the new list's current index to the track the
                    // service is playing, so it runs before refreshList gives the list to the
                    // adapter.
                    syncServicePlaylist(playlist);
                    Podcast9914.this.refreshList();

                    // Only the loaded branch saves here. The expanded branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends, which asks the manager
                    // to save after expanding.
                    Podcast9914.this.savePlaylist();
                    // When the service played the old list or had none, it is given the new list
                    // again with player type 2, so it follows the replacement rather than keeping
                    // the old instance.
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so onPrepareOptionsMenu re-checks whether the
                    // go-to-current-track item should be visible.
                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it instead.
                expandPlaylist();
            } else if ("teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same capture as in the loaded branch: it must run before the playlist field is
                // overwritten, because isSamePlaylist compares against the old list.
                boolean wasPlayingOurPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Podcast9914_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    Podcast9914.this.refreshList();

                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs whether or not the manager had a list, so an expansion that delivered
                // nothing still stops the spinner.
                hideRefreshSpinner();
            } else if (!"teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the extra is not
                    // the name of one of its constants.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only ERROR_EXPANDING stops the spinner. Any other error status leaves it
                        // running.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the "listening to" share text from an item. A non-empty title is followed by the
     * non-empty artist, album and date in parentheses and then the uri; for example title "Ep 1",
     * artist "Ann" and album "Show" with no date give "Ep 1 (Ann, Show) " and the uri. Without a
     * title only the uri is used. With no item, or neither a title nor a uri, the resource is
     * formatted with an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackFile = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                // The parentheses are added only when at least one detail exists, and each detail
                // is joined with ", " only after the one before it.
                if (haveArtist || haveAlbum || haveDate) {
                    String details = " (";
                    Date parsedDate;
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveDate) {
                            // The date text goes through DateParser and is rendered as an
                            // abbreviated, locale-formatted date by DateUtils.formatDateTime.
                            parsedDate = DateParser.parse(date);
                            details += ", " +
                                    DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveDate) {
                            parsedDate = DateParser.parse(date);
                            details += ", " +
                                    DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDate) {
                        parsedDate = DateParser.parse(date);
                        details +=
                                DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    details += ")";
                    title += details;
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
                trackFile = title;
            } else {
                String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    trackFile = audioItem.uri;
                }
            }
        }
        return getString(teldedor.hausaradio.R.string.listening_to, trackFile);
    }

    /**
     * Continues a ringtone request once write-settings access is available. The request is stored
     * first, because the explanation dialog and the permission callback finish later and read it
     * back. When storage permission is already granted, it calls setAsRingtone at once and clears
     * the pending state.
     */
    private void requestRingtoneSet(int ringtoneType, int filePos) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = filePos;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The explanation dialog is shown only when the platform advises a rationale.
            // Otherwise the system permission prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(teldedor.hausaradio.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the pending ringtone
                                        // type, so onRequestPermissionsResult's cases 1 to 3 line
                                        // up with the context menu groups that started the
                                        // request.
                                        ActivityCompat.requestPermissions(Podcast9914.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button, and any other button id, abandon
                                        // the request so a later permission result finds nothing
                                        // pending.
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Request type 3 maps to ringtone type 4. ringtoneTypeName names 1 as the ringtone, 2
            // as the notification sound and 4 as the alarm sound.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(filePos, 1);
                    break;
                case 2:
                    setAsRingtone(filePos, 2);
                    break;
                case 3:
                    setAsRingtone(filePos, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Applies a repeat mode to the bound service and to the playlist, saves it under REPEAT_MODE
     * in a private preferences file, and shows msgText when it is non-empty. The options menu
     * passes null, so it changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("teldedor.hausaradio.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before this method returns.
                editor.commit();
            }
        }

        if (msgText != null && msgText.length() > 0) {
            if (msgText != null && msgText.length() > 0) {
                // One Toast is created lazily and then reused, so quick repeated taps replace its
                // text instead of queueing a new toast each time.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msgText);
                    toast.show();
                }
           }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The age
     * limit is passed through unchanged; onCreate and onRestart use 24*60*60*1000 = 86,400,000 ms,
     * one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("teldedor.hausaradio.Podcast9914.PlaylistManager.action.LOAD", null, this,
                Podcast9914_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast9914_playlist.json");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Below API 23 (M) this returns true without asking; from M on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        return
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Asks the user to allow writing system settings, then opens the system screen for this
     * package. Its result comes back to onActivityResult with request code 50, which resumes the
     * stored request through requestRingtoneSet.
     */
    private void requestWriteSettings(int ringtoneType, int filePos) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = filePos;

        showConfirmDialog(getString(teldedor.hausaradio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:teldedor.hausaradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Makes filePos the playlist's current index, gives the playlist to the service and starts
     * playback of that row. The row's item comes from the adapter, and nothing is sent when the
     * item or the service is missing. A non-negative position stored in the cache is sent as
     * SEEK_TO, so a partly heard episode resumes.
     */
    private void playTrackAt(int filePos) {
        if (playlist != null) {
            playlist.setCurrentIndex(filePos);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(filePos);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", filePos);
            if (audioCacheService != null) {
                int seekTarget = audioCacheService.getPosition(audioItem.uri);
                if (seekTarget >= 0) {
                    intent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTarget);
                }
            }
            startService(intent);
            // Clearing titleView makes setTrackTitle look the view up again.
            titleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                // The same play intent is used to bind when no binding is held, so audioService is
                // set once the connection arrives.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets a playlist item as a ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the type. Each precondition that
     * fails (external storage, playlist, valid index, not a live stream, telephony for type 1)
     * gives its own toast.
     */
    private void setAsRingtone(int filePos, int ringtoneType) {
        // Make sure that there IS external storage... If not, we can't do this.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackFile = null;
                if (playlist.isValidIndex(filePos)) {
                    trackFile = playlist.getItem(filePos);
                }
                if (trackFile != null) {
                    if (trackFile.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(teldedor.hausaradio.R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 (ringtone) needs a device with a phone radio; the notification
                        // and alarm types do not.
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(Podcast9914.this,
                                    SetRingtoneService.class);
                            intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM", trackFile);
                            intent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, teldedor.hausaradio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, teldedor.hausaradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, teldedor.hausaradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(teldedor.hausaradio.R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a ringtone type into its display name for toasts. Only 1, 2 and 4 are accepted, and
     * anything else throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = teldedor.hausaradio.R.string.ringtone;
                break;
            case 2:
                nameId = teldedor.hausaradio.R.string.notification_sound;
                break;
            case 4:
                nameId = teldedor.hausaradio.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Builds "podcast_event" from the lower-cased activity type.
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * If the access is now granted and a request is pending, it re-enters requestRingtoneSet,
     * which then deals with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        requestRingtoneSet(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the shuffle and repeat indicators, dispatching on the
     * view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The service gets this playlist before the play intent, so the TRACK_INDEX extra
            // refers to it. Without a playlist the index sent is 0.
            if (id == teldedor.hausaradio.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast9914");
                }
            } else if (id == teldedor.hausaradio.R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == teldedor.hausaradio.R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == teldedor.hausaradio.R.id.prev) {
                // When the service is playing this list, previous and next go to the service.
                // Otherwise only the local list's current index moves, and the list is redrawn to
                // show the new selection.
                if (isPlayingOurPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, teldedor.hausaradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == teldedor.hausaradio.R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, teldedor.hausaradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == teldedor.hausaradio.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int messageId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? teldedor.hausaradio.R.string.audio_shuffle_is_on
                        : teldedor.hausaradio.R.string.audio_shuffle_is_off;
                CharSequence messageText = getString(messageId);
            } else if (id == teldedor.hausaradio.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or a null mode
                // counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(teldedor.hausaradio.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(teldedor.hausaradio.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(teldedor.hausaradio.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position and the group id carries the action. Both are set
        // by menu.add in onCreateEpisodeContextMenu. Id -1 and unknown groups go to the superclass.
        int filePos = menuItem.getItemId();
        if (filePos != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 are the ringtone actions. Write-settings access is asked for first
                // when missing; otherwise requestRingtoneSet deals with the storage permission.
                case 1:
                    if (canSetRingtone) {
                        if (! canWriteSettings()) {
                            requestWriteSettings(1, filePos);
                        } else {
                            requestRingtoneSet(1, filePos);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, filePos);
                        } else {
                            requestRingtoneSet(2, filePos);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, filePos);
                        } else {
                            requestRingtoneSet(3, filePos);
                        }
                    }
                    break;
                case 4:
                    // Shares plain text describing the selected item through an ACTION_SEND
                    // chooser, falling back to the app name. A missing item or playlist shows a
                    // toast instead, and no intent is started.
                    if (canShare) {
                        String message = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackFile = playlist.getItem(filePos);
                            if (trackFile != null) {
                                message = describeTrack(trackFile);
                                if (message.length() == 0) {
                                    message = getString(teldedor.hausaradio.R.string.listening_to, AppIdentity.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, teldedor.hausaradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, teldedor.hausaradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(filePos);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play applies only to remote items that are not live streams. A
                // PendingIntent that plays this row is passed to the cache, either through the
                // bound service or, when unbound, in a DOWNLOAD intent with AUTOPLAY set. The
                // request code from IdGenerator.next helps keep PendingIntents apart, because
                // intents that differ only in extras are otherwise matched as one.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(filePos);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int startRequestCode = IdGenerator.next();
                            String title = audioItem.title;
                            PendingIntent playIntent =
                                    createPlayPendingIntent(Podcast9914.this, playlist,
                                            filePos, title, startRequestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("teldedor.hausaradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                                    intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast9914");
                            } else {
                                Toast.makeText(Podcast9914.this, teldedor.hausaradio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // Download without autoplay, under the same remote and not-live checks as group
                // 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(filePos);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.hausaradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service. With no binding, this group does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(filePos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                // Stream (14) and play (15) share the same path through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(filePos);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast9914");
                    break;
                // Pause is sent only when this row is the current item of the list the service is
                // playing, so a stale menu for another row cannot pause unrelated playback.
                case 16: {
                    if (audioService != null) {
                        boolean stopAndResume =
                                playlist != null &&
                                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                        playlist.isCurrentIndex(filePos);
                        if (stopAndResume) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    }
                case 17: {
                    if (audioService != null) {
                        boolean stopAndResume =
                                playlist != null &&
                                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                        playlist.isCurrentIndex(filePos);
                        if (stopAndResume) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewind on the current track seeks the service to 0 and resets the stored cache
                // position. On other rows only the cache position is reset, so playTrackAt later
                // sends no non-zero SEEK_TO. The list is redrawn only when something changed.
                case 18: {
                    boolean updateList = false;
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(filePos);
                        if (current) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(filePos), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(filePos), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or by a DELETE intent when
                // unbound. The service answers with a DELETED broadcast, which shows a toast.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(filePos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.hausaradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Unknown groups go to the superclass, which decides whether the selection was
                // consumed.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the list, restores saved state, reads the autoplay index and then gets a playlist.
     * When the manager is already loading or expanding, it waits for the manager's broadcast. An
     * expandable list is loaded from the saved file, and a non-expandable one is built directly
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(teldedor.hausaradio.R.string.Podcast9914_activity_title);

        // Get the view
        recyclerView = (RecyclerView) findViewById(teldedor.hausaradio.R.id.recycler);

        // Set layout
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppIdentity.getAppNameId(this);
        }
        // True when the track info dialog was showing or a fetch was pending, both read from the
        // saved state.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly,
            // "LastBad7Html" included, or the values come back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoredTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index to play once the service is bound, or -1 for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is idle, so this instance starts the work itself.
        if (! Podcast9914_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, teldedor.hausaradio.R.array.Podcast9914_track_types,
                            teldedor.hausaradio.R.array.Podcast9914_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The usual limit is one day (86,400,000 ms). 0 is passed when the track info
                // dialog was showing or pending.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, and
                // refreshList creates the adapter with it straight away.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = "Podcast9914/podcast_playlist_6";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        teldedor.hausaradio.R.array.Podcast9914_track_files,
                        teldedor.hausaradio.R.array.Podcast9914_track_titles,
                        teldedor.hausaradio.R.array.Podcast9914_track_descriptions,
                        teldedor.hausaradio.R.array.Podcast9914_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = "teldedor.hausaradio.Podcast9914_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, only a first creation recomputes expandability; a
            // recreation keeps the restored flags. The spinner is shown when that work is an
            // expansion.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, teldedor.hausaradio.R.array.Podcast9914_track_types,
                                teldedor.hausaradio.R.array.Podcast9914_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast9914_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(teldedor.hausaradio.R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)  {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children. Id 3 is an
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(teldedor.hausaradio.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // reopen the dialog after recreation.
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
            }
            break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(teldedor.hausaradio.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and removes the managed dialog. It
                                // acts only when a task is pending.
                                if (pendingTrackTask != null) {
                                    pendingTrackTask.cancel(true);
                                    pendingTrackTask = null;
                                    pendingAudioItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned as an action or removed depending on
     * shareMenuVisible. Refresh is kept and remembered only when needRefreshAction is true, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(teldedor.hausaradio.R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(teldedor.hausaradio.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(teldedor.hausaradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(teldedor.hausaradio.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(teldedor.hausaradio.R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(teldedor.hausaradio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the superclass triggers a delayed ad load.
        AdManager.loadAd(this, (LinearLayout)findViewById(teldedor.hausaradio.R.id.contentAdLayout));
    }

    /**
     * Cancels a pending track info fetch and drops the service reference. Unbinding and
     * unregistering have already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        // Make sure we don't have a reference to the service
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Opens the episode detail screen for a row. Only the index goes in the intent, so the
     * playlist is handed to the manager's static holder first. The start may wait behind an
     * interstitial ad through ActivityStarter.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) return;

        Intent intent = new Intent(this,  Podcast9914_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing detail screen back to the front by closing
        // the activities above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast9914_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));

    }

    /**
     * Builds a row's context menu. Each entry's group id is the action that onContextItemSelected
     * switches on, and its item id is the row position. Without a bound cache service only the
     * share entry can be added.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(teldedor.hausaradio.R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // The first branch covers remote, non-local items with no cached file. The second
            // covers local items and items already in the cache.
            boolean addDownloadAndPlay = (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.hasCachedFile(audioItem.uri));
            if (addDownloadAndPlay) {
                if (canCacheDownloads) {
                    CacheItem.CacheState downloadStatus = audioCacheService.getStatus(audioItem.uri);
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is also left out while it is
                    // streaming.
                    boolean canDownload = downloadStatus != CacheItem.CacheState.QUEUED
                            && downloadStatus != CacheItem.CacheState.DOWNLOADING
                            && downloadStatus != CacheItem.CacheState.DOWNLOADED
                            && downloadStatus != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) !=
                                CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0,
                                    teldedor.hausaradio.R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0,
                                teldedor.hausaradio.R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(audioItem.uri) ==
                        CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0,
                            teldedor.hausaradio.R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamStatus = audioCacheService.getStatus(audioItem.uri);
                // Stream is left out while the item is streaming, downloading, downloaded or
                // playing.
                boolean canStream = streamStatus != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0,
                            teldedor.hausaradio.R.string.audio_context_menu_stream);
                }

                // True when this row is the current item of the list the service is playing.
                boolean playingThisTrack = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position);
                if (playingThisTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0,
                            teldedor.hausaradio.R.string.audio_context_menu_pause);
                }
                // Stop is offered while playing or paused, and rewind when the service's position
                // is past 0. For other rows, rewind depends on the position stored in the cache.
                if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0,
                            teldedor.hausaradio.R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0,
                                teldedor.hausaradio.R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(audioItem.uri) > 0) {
                    menu.add(18, position, 0,
                            teldedor.hausaradio.R.string.audio_context_menu_rewind);
                }
            } else {
                boolean playingThisTrack = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position);
                // This branch reads the playback state stored on the playlist instead of querying
                // the service. Play appears unless this row is the one playing.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (! playingThisTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0,
                            teldedor.hausaradio.R.string.audio_context_menu_play);
                }
                if (playingThisTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0,
                                teldedor.hausaradio.R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0,
                                teldedor.hausaradio.R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0,
                                teldedor.hausaradio.R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(audioItem.uri) > 0) {
                    menu.add(18, position, 0,
                            teldedor.hausaradio.R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when a cached file exists for the item.
                if (audioItem != null && audioCacheService.hasCachedFile(audioItem.uri)) {
                    menu.add(19, position, 0,
                            teldedor.hausaradio.R.string.audio_context_menu_delete);
                }
            }
        }
        if (canShare) {
            menu.add(4, position, 0, teldedor.hausaradio.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(teldedor.hausaradio.R.string.Podcast9914_activity_title);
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
        // Reads the possible parent activity class names from a string array resource.
        return getResources().getStringArray(teldedor.hausaradio.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the toolbar menu. Anything not handled here, including both shuffle items, goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // Opens the detail screen for the service's current track when the service plays this
            // list and a current index is set. The break inside the check skips the "no current
            // track" toast.
            case teldedor.hausaradio.R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isPlayingOurPlaylist && currentIndex != -1) {
                        intent =
                                new Intent(this, Podcast9914_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast9914_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(Podcast9914.this, teldedor.hausaradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case teldedor.hausaradio.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case teldedor.hausaradio.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case teldedor.hausaradio.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case teldedor.hausaradio.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case teldedor.hausaradio.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            // Prefers the service's now-playing text when the service is prepared, skipping the
            // no_track placeholder, and then appends the current item's uri. Without a prepared
            // service it describes the playlist's current item, and with nothing found it falls
            // back to the app name.
            case teldedor.hausaradio.R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(teldedor.hausaradio.R.string.no_track))) {
                        message = getString(teldedor.hausaradio.R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(teldedor.hausaradio.R.string.listening_to, AppIdentity.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case teldedor.hausaradio.R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            case teldedor.hausaradio.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast9914");
                break;

            case teldedor.hausaradio.R.id.stop:
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }
        if (handled) {
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The scroll position, playback state and current track are saved on every pause, so they
     * survive even if the process is killed afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        resumingFromRetain = false;
    }

    /**
     * Fills the dialogs before they are shown. Dialog 2 gets the stored track info strings, and
     * dialog 3 starts the fetch that will later produce them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section (artist, album, year, shoutcast, description) has a
                // heading, a line and a text view. All three are shown when the text is non-empty
                // and set to GONE otherwise, so empty sections leave no gap.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(
                            teldedor.hausaradio.R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(teldedor.hausaradio.R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(teldedor.hausaradio.R.id.artist_heading);
                    View bar = trackInfoView.findViewById(teldedor.hausaradio.R.id.artist_line);
                    TextView contentText = (TextView)trackInfoView.findViewById(teldedor.hausaradio.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoArtist);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (contentText != null) contentText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(teldedor.hausaradio.R.id.album_heading);
                    bar = trackInfoView.findViewById(teldedor.hausaradio.R.id.album_line);
                    contentText = (TextView)trackInfoView.findViewById(teldedor.hausaradio.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoAlbum);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (contentText != null) contentText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(teldedor.hausaradio.R.id.year_heading);
                    bar = trackInfoView.findViewById(teldedor.hausaradio.R.id.year_line);
                    contentText = (TextView)trackInfoView.findViewById(teldedor.hausaradio.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoYear);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (contentText != null) contentText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(teldedor.hausaradio.R.id.shoutcast_heading);
                    bar = trackInfoView.findViewById(teldedor.hausaradio.R.id.shoutcast_line);
                    contentText = (TextView)trackInfoView.findViewById(teldedor.hausaradio.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoShoutcast);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (contentText != null) contentText.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(teldedor.hausaradio.R.id.description_heading);
                    bar = trackInfoView.findViewById(teldedor.hausaradio.R.id.description_line);
                    contentText = (TextView)trackInfoView.findViewById(teldedor.hausaradio.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoDescription);
                            contentText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    teldedor.hausaradio.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout.
                                // ScrollView.scrollTo clamps to the content size, so an immediate
                                // call before measuring could lose the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (contentText != null) contentText.setVisibility(View.GONE);
                    }
                }
                break;
            // The fetch depends on the item type. A live stream gets a BadHtmlTask when its uri
            // differs from lastBadHtml and otherwise shows info with an empty result. An asset
            // gets an AssetInfoTask on an opened descriptor, and any other item gets an
            // AudioInfoTask on its uri.
            case 3:
                if (pendingAudioItem != null) {
                    final AudioItem audioItem = pendingAudioItem;
                    if (audioItem.type.isLiveStream()) {
                        final boolean newBadHtml = isNewBadHtml(audioItem.uri);
                        if (newBadHtml) {
                            pendingAudioItem = audioItem;
                            // The task's callback is built with this screen and the item, and the
                            // task is stored so cancelling the dialog or destroying the screen can
                            // stop it.
                            BadHtmlTask task = new BadHtmlTask(new Podcast9914$15(this, audioItem));
                            pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, FetchResult.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        TrackInfoCallback callback = new Podcast9914$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTrackTask = task;
                            try {
                                String fileLocation = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder joined to the item uri.
                                // For example, folder "media" and uri "a.mp3" give "media/a.mp3",
                                // while a null or empty folder leaves "a.mp3".
                                String filePath = assetFolder != null && !"".equals(assetFolder) ?
                                        assetFolder + "/" + fileLocation : fileLocation;
                                AssetFileDescriptor desc = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{desc});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast9914$17(this, audioItem));
                                }
                            }
                        } else {
                            AudioInfoTask task = new AudioInfoTask(callback);
                            pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted call,
                    // after this prepare call has returned, and a toast says there is no info.
                    if (handler != null) {
                        handler.post(new Podcast9914$18(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(teldedor.hausaradio.R.id.goto_current_track);
        if (item != null) {
            boolean isPlayingOurPlaylist =
                    playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean expectedState;
            if (isPlayingOurPlaylist) {
                int currentIndex = playlist.getCurrentIndex();
                expectedState = (currentIndex != -1);
            } else {
                expectedState = false;
            }
            item.setVisible(expectedState);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtoneSet and map to ringtone types 1, 2 and 4. The
     * pending request is cleared afterwards whether the permission was granted, denied or the code
     * was unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    setAsRingtone(pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    setAsRingtone(pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    setAsRingtone(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For expandable lists, a restart picks up work the manager finished while the screen was
     * stopped. EXPANDED starts another expansion, and SAVED reloads the file with a one-day age
     * limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast9914_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Marks that this instance is being retained across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * it is showing and its view exists, so otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(teldedor.hausaradio.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE and starts and binds the cache service, then
     * registers the four local receivers. Every step is guarded, so a second onStart without an
     * onStop between them does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType =
                PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("teldedor.hausaradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can continue with the screen stopped.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast9914_cache.dat");
        }


        // onStop unregisters each receiver and sets it to null, so the next onStart creates and
        // registers a new one.
        if (audioCacheServiceReceiver == null) {
            // Set up local broadcast manager receiver to receive broadcasts from the AudioCacheService
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            // Set up local broadcast manager receiver to receive broadcasts from the AudioService
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.hausaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.hausaradio.Podcast9914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Releases what onStart acquired. The playlist is saved unless the manager is already saving
     * or expanding, sync is cancelled and the audio service is unbound. The adapter is detached
     * from the cache before the cache binding is released, and then receivers and cached views are
     * dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                ! Podcast9914_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheListTask) null);
        }
        // Asks the cache to persist its state while the reference is still held; the field is
        // cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheConnecting) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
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

        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch color, so the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(teldedor.hausaradio.R.layout.audio_main);
    }

    /**
     * Starts a manager expansion of the track resources into a playlist. The manager's current
     * playlist is first set to one built with this screen's name and modes. The manager saves
     * after expanding and answers with PLAYLIST_EXPANDED or ERROR, and either ends the spinner
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("teldedor.hausaradio.Podcast9914.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast9914_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Podcast9914/podcast_playlist_6";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "teldedor.hausaradio.Podcast9914_Episode";
        Podcast9914_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID",
                teldedor.hausaradio.R.array.Podcast9914_track_files);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID",
                teldedor.hausaradio.R.array.Podcast9914_track_titles);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                teldedor.hausaradio.R.array.Podcast9914_track_descriptions);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                teldedor.hausaradio.R.array.Podcast9914_track_types);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast9914_playlist.json");
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the saved position. Then, if a playlist and the service are both present, it handles a
     * pending autoplay. Playback starts only when the service is stopped or paused on another
     * list, so running playback is not interrupted, and the request is cleared either way so it
     * acts once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this,
                    this, playlist, audioCacheService, teldedor.hausaradio.R.layout.podcast_list_row_podcast9914));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingOurPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingOurPlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode for every playlist this screen builds or receives. The local is
     * initialised to SEQUENTIAL, and that is the value returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * On connection, it takes the service reference from the binder and makes the service and this
     * screen agree on a playlist, then syncs the cache and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;
            if (Podcast9914.this.playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                // If the service already has a non-empty list matching this one, the screen adopts
                // the service's instance so both share its current index and state. With an empty
                // or missing list, the service takes this screen's list. A different list in the
                // service is left alone.
                if (playerList != null && playerList.size() != 0) {
                    if (Podcast9914.this.playlist.isSamePlaylist(playerList)) {
                        Podcast9914.this.playlist = playerList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                } else {
                    audioService.setPlaylist(Podcast9914.this.playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // The sync task depends on what the service is playing, so it runs again once the
                // service is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // Unlike refreshList, this starts the autoplay track without first checking
                // whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost. Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    /**
     * On connection, it switches the cache to the shared file and merges this screen's file into
     * it, then hands the service to the adapter and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast9914_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter stops reading the cache once the connection is gone.
            cacheBound = false;
            cacheItems = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheListTask) null);
            }
        }
    };

    /**
     * Scrolls to the row index stored by saveListPosition in this activity's private preferences.
     * The default is row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible
     * (RecyclerView.NO_POSITION). It also stores the playlist's playback state name and current
     * index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            // No list?
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with no flags. The caller's request code
     * keeps it apart from other play PendingIntents.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int filePos, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, filePos, trackTitle);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id, the manager's action prefix and the title when non-empty. It also carries a nested
     * PendingIntent that starts the manager's load of the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                                         int filePos, String trackTitle) {
        Intent intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", filePos);
        intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast9914_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("teldedor.hausaradio.extra.TITLE", trackTitle);
        }
        Intent loadIntent =
                Podcast9914_PlaylistManager.createLoadIntent(context, "Podcast9914_playlist.json");
        int requestCode = IdGenerator.next();
        PendingIntent tickAction =
                PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT", tickAction);
        return intent;
    }
    /**
     * The manager saves its static current playlist, so this screen's list is put there before the
     * SAVE intent goes out. The result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.hausaradio.Podcast9914.PlaylistManager.action.SAVE", null, this,
                Podcast9914_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", "Podcast9914_playlist.json");
        Podcast9914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingOurPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reports telephony as present unless the TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }
    /**
     * Only MEDIA_MOUNTED counts. Read-only or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the spinner on the refresh item. If the menu has not been created yet, the request is
     * recorded in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        progressWhenReady = (refreshMenuItem == null);
        if (! progressWhenReady) {
            MenuItemCompat.setActionView(refreshMenuItem, teldedor.hausaradio.R.layout.refresh_progress);
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Each run flips the time label between visible and invisible; BlinkScheduler decides when
     * runs happen.
     */
    private BlinkScheduler blinkRunnable =
            new BlinkScheduler(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });

    private boolean blinkState = false;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread, and posted work can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position to the seek bar and time label. -1 shows "0:00", and it
     * reschedules itself every 1000 ms only while the service is playing, so the updates stop on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition == -1) {
                seekBar.setProgress(seekPosition);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(teldedor.hausaradio.R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(teldedor.hausaradio.R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Called by the fetch callbacks to show a result. Pending state is cleared at once, and the
     * dialog work is posted to the main-thread handler. The stored strings are rebuilt so a
     * recreation can fill the dialog again.
     */
    void showTrackInfo(final AudioItem audioItem, final FetchResult fetchResult) {
        pendingTrackTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Comparing with FetchResult.empty() by reference treats that shared empty
                    // result as "no data", so only the title is shown and the shoutcast section is
                    // hidden.
                    if (fetchResult != null && fetchResult != FetchResult.empty()) {
                        String lineFeed = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line; for
                        // example "Show", a blank line, then "Live Song".
                        String title = fetchResult.getSongTitle().length() > 0 ?
                                audioItem.title + lineFeed + lineFeed + fetchResult.getSongTitle() :
                                audioItem.title;
                        trackInfoTitle = title;
                        // Status lines are online or offline (status non-zero is online), then
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        String statusText = getString(fetchResult.status != 0 ?
                                teldedor.hausaradio.R.string.metadata_status_online : teldedor.hausaradio.R.string.metadata_status_offline) +
                                lineFeed +
                                getString(teldedor.hausaradio.R.string.metadata_current_listeners,
                                        fetchResult.currentListeners, fetchResult.uniqueListeners) +
                                lineFeed +
                                getString(teldedor.hausaradio.R.string.metadata_peak_listeners,
                                        fetchResult.peakListeners) +
                                lineFeed +
                                getString(teldedor.hausaradio.R.string.metadata_max_listeners,
                                        fetchResult.maxListeners) +
                                lineFeed +
                                getString(teldedor.hausaradio.R.string.metadata_bitrate, fetchResult.bitrate);
                        trackInfoShoutcast = statusText;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends a track-info fetch: no task and no item is pending any more. */
    static void stopTrackInfoFetch(Podcast9914 screen) {
        screen.pendingTrackTask = null;
        screen.pendingAudioItem = null;
    }

    /** The track-info fields are set: the dialog opens scrolled to the top. */
    static void updateTrackInfo(Podcast9914 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** Nothing is prepared before this screen's track-info dialog. */
    static void prepareTrackInfoDialog(Podcast9914 screen) {
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping the track that is
    // currently playing selected when the service plays a matching playlist.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.checkConsistency();
                // When the service's list matches this screen's list, the index is left unchanged.
                // When it is not even the same playlist as the new one, the method returns without
                // giving the service the new list.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The old index is kept when the service's list still points at the item being
                    // played. Otherwise the current item is looked up in the new list. For
                    // example, an old index of -1 with the current item found at 4 in the new list
                    // makes 4 current there.
                    int currentIndex = currentList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentList.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        // Look the current track up in the new list, first by item, then by uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the adapter draws the new list's rows
                // with the right play state.
                newList.playbackState = audioService.getPlaybackState();
            }
            // The service also receives the new list when it had no list of its own.
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * True only when the name is non-empty and the path given by the cache service exists on disk.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the text for instance state and shows it in the title view, which is looked up on
     * first use.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(teldedor.hausaradio.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The same listener handles both buttons, and callers switch on the button id. Back or tapping
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    /**
     * Views looked up on first use and cleared in onStop, so they are found again in the current
     * layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private int toolbarColor;

    /**
     * Background pass over the playlist that matches cache entries with files on disk and, when
     * the service is bound, with what it is playing. It returns whether anything changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast9914.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {

                // Storage availability and download permission are read once per run, so every
                // item in one pass uses the same answer.
                boolean cacheUsable = NetworkPolicy.isStorageAvailable();

                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingOurPlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int playlistCount = playlist.size();
                    changed = false;
                    for (int index = 0; index < playlistCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean itemIsCurrentTrack = audioItem.isSameAs(currentTrack);

                        boolean isDownloaded = audioCacheService.isDownloaded(uri);
                        if (isDownloaded) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            // A flagged entry is unflagged when storage is unusable or its file is
                            // gone. An unflagged DOWNLOADED entry is flagged when its file exists,
                            // and otherwise reset to NONE.
                            if (cacheItem.flagged) {
                                if (!(cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlagged(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued remote, non-live items resume downloading when downloads are
                            // allowed.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingOurPlaylist || !itemIsCurrentTrack)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Other states leave it unchanged.
                        if (playingOurPlaylist && itemIsCurrentTrack) {
                            CacheItem.CacheState cacheState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                                audioCacheService.setStatus(uri, cacheState);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks run. The continue statements
                    // skip marking a change for entries already consistent.
                    int playlistCount = playlist.size();
                    changed = false;
                    for (int index = 0; index < playlistCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;

                        boolean isDownloaded = audioCacheService.isDownloaded(uri);
                        if (isDownloaded) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            if (cacheItem.flagged) {
                                if (cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setFlagged(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlagged(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object cacheUpdated) {
            Boolean updated = (Boolean)cacheUpdated;
            // doInBackground always returns an autoboxed boolean, so the unboxing here cannot meet
            // null.
            if (! isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
