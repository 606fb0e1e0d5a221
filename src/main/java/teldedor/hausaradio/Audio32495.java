/*
 * Runs an audio-list screen on Android. It shows a playlist of tracks in a RecyclerView, binds to
 * AudioService for playback and uses AudioCacheService for downloads, and keeps the play controls,
 * seek bar, title and list rows in step with both. The playlist comes from
 * Audio32495_PlaylistManager, which this screen drives with LOAD, EXPAND and SAVE intents and
 * which answers through local broadcasts handled by PlaylistManagerReceiver; otherwise the
 * playlist is built at once from resource arrays. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters. Shuffle and repeat modes persist in shared
 * preferences.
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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
import android.support.v7.widget.RecyclerView.Adapter;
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

import teldedor.hausaradio.AudioService.PlaybackState;
import teldedor.hausaradio.CacheItem.CacheState;
import teldedor.hausaradio.Playlist.AdvanceReason;
import teldedor.hausaradio.Playlist.ExpandMode;
import teldedor.hausaradio.Playlist.PlaylistExpander;
import teldedor.hausaradio.Playlist.RepeatMode;
import teldedor.hausaradio.Playlist.ShuffleMode;

/**
 * The activity is the click, context-menu and adapter listener for its own rows, so EpisodeAdapter
 * gets this activity in all three listener slots. Most state sits in fields shared by the
 * lifecycle callbacks, the two service connections and the local broadcast receivers. All of those
 * run on the main thread; the exception is ActivityStateTask.doInBackground, which reads the same
 * fields from a worker thread.
 */
public class Audio32495 extends AndromoActivity implements View.OnClickListener, EpisodeListCallbacks.EpisodeClickListener, EpisodeListCallbacks.ContextMenuListener, EpisodeAdapter.AdapterPlaylistListener, EpisodeAdapter.AdapterCacheListener {
    /**
     * Reconciles the cache service's per-track records with the files on disk and with what
     * AudioService is playing, then redraws the list if anything changed. Its activity field must
     * point at this screen before execute, because doInBackground reads it straight away. The
     * loops stop early once the task is cancelled.
     */
    final class ActivityStateTask extends AsyncTask {
        Audio32495 activity;

        /**
         * Returns a Boolean. It is true when at least one flag or status was written, and false
         * when nothing changed or when the playlist or cache service is missing. With a bound
         * AudioService the first loop also writes playing, streaming and paused states; without
         * one, the second loop only checks flags against files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both policy answers are read once, so every item in this pass is judged by the
                // same storage and download rules even if the policy changes mid-loop.
                boolean canUseCachedFiles = NetworkPolicy.isStorageAvailable();
                boolean canDownload = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Checked once per pass. When the service plays another playlist, currentItem
                    // is AudioItem.empty(), so no row in this playlist counts as the current one
                    // below.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Only tracks the cache service reports as downloaded are reconciled
                            // here; other rows go straight to the current-item check further down.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A flagged record whose file can't be used is unflagged, whether
                                // storage is unavailable or the file is gone. Example: a flagged
                                // track whose cached file was deleted gets setFlagged(url, false)
                                // and marks the pass changed.
                                if (cacheItem.flagged) {
                                    if (!(canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the record fetched before the writes
                                // above.
                                CacheState status = cacheItem.state;
                                // Queued tracks start downloading only when downloads are allowed
                                // and the item is a remote file, not a live stream. Starting a
                                // download does not mark the pass changed, so it alone never
                                // redraws the list.
                                if (canDownload && status == CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is overwritten with the live service
                            // state. When the service is neither playing nor paused, continue
                            // leaves the status as it is and records no change.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheState playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    // A playing service is split into STREAMING or PLAYING by
                                    // isStreaming.
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheState.STREAMING;
                                    } else {
                                        playingStatus = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without AudioService only file consistency is checked: no downloads start
                    // and no playing states are touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A flagged record with a usable file is already correct, so
                                // continue skips it without marking a change; one with a missing
                                // file is unflagged.
                                if (cacheItem.flagged) {
                                    if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlagged(url, false);
                                } else {
                                    // Records in any state other than DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                }
                                // This line is reached only after one of the writes above, because
                                // every branch that writes nothing ends in continue.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is autoboxed, and onPostExecute casts it back to Boolean.
            return changed;
        }

        /**
         * Nothing is undone on cancel, so writes already made to the cache service remain.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only for a finished, uncancelled pass that
         * changed something, and only while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * onReceive is empty, so no broadcast delivered to this receiver changes the screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart through LocalBroadcastManager for five playback broadcasts and
     * unregistered in onStop, so it updates the screen only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The empty branch is the filter. A service holding another screen's playlist must not
            // overwrite this screen's title, seek bar or buttons.
            if(!Audio32495.this.isCurrentPlaylistPlaying()) {
            } else if("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries a PlaybackState constant name, which valueOf turns back
                // into the enum for the switch.
                String state = intent.getStringExtra("teldedor.hausaradio.extra.STATE");
                intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference.
                        if(Audio32495.this.seekBar == null) {
                            Audio32495.this.seekBar = (SeekBar)Audio32495.this.findViewById(teldedor.hausaradio.R.id.seekbar);
                        }

                        if(Audio32495.this.seekBar != null) {
                            Audio32495.this.seekBar.setProgress(0);
                        }

                        Audio32495.this.setCurrentTime("0:00");
                        Audio32495.this.updatePlayPauseButtons(false);
                        Audio32495.this.hideBlink();
                        // A stop blanks the title, but a title that already shows the no-track
                        // text is left as it is.
                        if(Audio32495.this.statusText != null && !Audio32495.this.statusText.equals(Audio32495.this.getString(teldedor.hausaradio.R.string.no_track))) {
                            Audio32495.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text before audio starts.
                        // Passing true to updatePlayPauseButtons shows the pause button during
                        // preparation.
                        if(Audio32495.this.audioService != null) {
                            Audio32495.this.setTrackTitle(Audio32495.this.audioService.getNowPlayingText());
                        }

                        Audio32495.this.updatePlayPauseButtons(true);
                        Audio32495.this.hideBlink();
                        if(Audio32495.this.seekBar != null) {
                            Audio32495.this.seekBar.setProgress(0);
                        }

                        Audio32495.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing makes updatePlaybackUi reset the seek bar range and times and
                        // post the one-second progressUpdater.
                        Audio32495.this.updatePlaybackUi();
                        Audio32495.this.updatePlayPauseButtons(true);
                        Audio32495.this.hideBlink();
                        break;
                    case Paused:
                        Audio32495.this.updatePlayPauseButtons(false);
                        // Paused makes the elapsed-time label blink until a later Stopped,
                        // Preparing or Playing state calls hideBlink.
                        if(Audio32495.this.blinkScheduler != null) {
                            Audio32495.this.blinkScheduler.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their icons match the new state.
                // recyclerView must already be set, which onCreate does.
                Adapter adapter = Audio32495.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries a position in milliseconds. It becomes both the
                // seek-bar progress and, formatted, the elapsed-time label. The broadcast is
                // skipped while no seek bar is cached.
                if(Audio32495.this.seekBar != null) {
                    int position = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
                    Audio32495.this.seekBar.setProgress(position);
                    Audio32495.this.setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("teldedor.hausaradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Non-empty text is blanked while
                // the service is stopped and the title isn't the no-track string, which matches
                // the Stopped branch so a stopped player keeps an empty title.
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(Audio32495.this.audioService != null && Audio32495.this.audioService.getPlaybackState() == PlaybackState.Stopped && Audio32495.this.statusText != null && !Audio32495.this.statusText.equals(Audio32495.this.getString(teldedor.hausaradio.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio32495.this.getString(teldedor.hausaradio.R.string.no_track);
                }

                Audio32495.this.setTrackTitle(nowPlayingText);
            } else if("teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if("teldedor.hausaradio.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message; a broadcast without a
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio32495.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the stored shuffle and repeat modes, hand the playlist to the service and
     * redraw the list. NOT_LOADED falls back to an expand from resources, and an expand error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlayer = false;
            if("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlayer must be computed before this.playlist is replaced. It is true when
                // the service has no playlist yet or plays the one this screen showed so far; only
                // then is the new playlist pushed to the service again below.
                samePlayer = Audio32495.this.audioService != null && (Audio32495.this.audioService.getPlaylist() == null || Audio32495.this.audioService.getPlaylist().isSamePlaylist(Audio32495.this.playlist));

                // The modes are read before the swap as well. When no preferences object is
                // available, getRepeatMode and getShuffleMode fall back to this.playlist, which
                // would otherwise already be the new, unconfigured playlist.
                RepeatMode repeatMode = Audio32495.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio32495.this.getShuffleMode();
                Playlist currentPlaylist = Audio32495_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    // From here this.playlist and currentPlaylist are the same object, so
                    // syncServicePlaylist's matches(this.playlist) check compares against the list
                    // it receives.
                    Audio32495.this.playlist = currentPlaylist;
                    Audio32495.this.playlist.repeatMode = repeatMode;
                    Audio32495.this.playlist.shuffleMode = shuffleMode;
                    Audio32495.this.syncServicePlaylist(Audio32495.this.playlist);

                    Audio32495.this.refreshPlaylistView();
                    Audio32495.this.updateShuffleIcon(Audio32495.this.getShuffleMode());
                    Audio32495.this.updateRepeatIcon(Audio32495.this.getRepeatMode());
                    // Only a loaded playlist is written back here. After an expand the manager was
                    // already told to save, through SAVE_AFTER_EXPANDING.
                    Audio32495.this.savePlaylistToFile();
                    if(samePlayer) {
                        // Pushes the playlist again after syncServicePlaylist, without that
                        // method's early return. A service that played this screen's earlier
                        // playlist therefore always ends up holding the new one, starting from
                        // index 0.
                        Audio32495.this.audioService.setPlaylist(Audio32495.this.playlist);
                        Audio32495.this.audioService.startIndex = 0;
                    }

                    Audio32495.this.updatePlaybackUi();
                    // A paused service on this playlist restarts the blinking time label, because
                    // updatePlaybackUi does not start it.
                    if(Audio32495.this.audioService != null && Audio32495.this.isCurrentPlaylistPlaying() && Audio32495.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio32495.this.blinkScheduler != null) {
                        Audio32495.this.blinkScheduler.start();
                    }
                }
            } else if("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resource arrays; the
                // result returns as PLAYLIST_EXPANDED.
                Audio32495.this.startPlaylistExpand();
            } else if("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlayer = Audio32495.this.audioService != null && (Audio32495.this.audioService.getPlaylist() == null || Audio32495.this.audioService.getPlaylist().isSamePlaylist(Audio32495.this.playlist));

                RepeatMode repeatMode = Audio32495.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio32495.this.getShuffleMode();
                Playlist currentPlaylist = Audio32495_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    Audio32495.this.playlist = currentPlaylist;
                    Audio32495.this.playlist.repeatMode = repeatMode;
                    Audio32495.this.playlist.shuffleMode = shuffleMode;
                    Audio32495.this.syncServicePlaylist(Audio32495.this.playlist);

                    Audio32495.this.refreshPlaylistView();
                    Audio32495.this.updateShuffleIcon(Audio32495.this.getShuffleMode());
                    Audio32495.this.updateRepeatIcon(Audio32495.this.getRepeatMode());
                    // Same push as in the LOADED branch, so a service that played this screen's
                    // earlier list follows the expanded one.
                    if(samePlayer) {
                        Audio32495.this.audioService.setPlaylist(Audio32495.this.playlist);
                        Audio32495.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand back.
                Audio32495.this.stopRefreshAnimation();
            } else if("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name. Only ERROR_EXPANDING does
                // anything: it stops the spinner that startPlaylistExpand started.
                String statusName = intent.getStringExtra("teldedor.hausaradio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio32495.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts. Both branches are empty,
     * so neither result gives feedback on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("teldedor.hausaradio.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Static, so one value is shared by every instance of this screen for the life of the process.
     */
    private static boolean firstRun = true;
    /**
     * -1 means the app-name resource id hasn't been looked up yet. onCreate fills it once, and the
     * share actions pass it to AppIdentity.getAppName.
     */
    int appNameId = -1;

    /**
     * One helper shared by every instance; isParentReachable asks it about the material parent.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, saved under
     * StatusText across restarts, and compared with the no-track string by the receivers and
     * updatePlaybackUi.
     */
    private String statusText;
    /**
     * Null until the first onServiceConnected, and null again after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * In-process broadcast hub used to register and unregister the three receivers. It is set in
     * onCreate before onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio32495.ActivityStateTask stateTask;
    /**
     * Inflated layout of the track-info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved on restart and reapplied by a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream statistics text built by showTrackInfo. It stays empty when no fetch result exists,
     * which hides its section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set while progress dialog 3 is up and saved as
     * GettingTrackInfo, so a recreated screen knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to later reads. isNewHtml compares a stream
     * uri against this value: an equal uri skips the fetch and shows empty info.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. Then the playlist is
     * loaded, expanded and saved through that service, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first moment with both a playlist and a service plays track 0; it is cleared
     * after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when no refresh is
     * needed. The spinner is shown as this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it. It is also saved across restarts.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept at all; it is true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be up; the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After a bind it can be the very instance the service plays,
     * when both hold the same playlist.
     */
    private Playlist playlist;
    private CacheListTask cacheListTask;
    /**
     * Cached seek bar. onStop clears it, and updatePlaybackUi looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * pendingIndex holds its track index, and both return to -1 whenever the flow ends, whichever
     * way.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart with the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyToolbarColor replaces this start value from the toolbar theme
     * or the image swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons. applyToolbarColor derives it from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Follows the connection callbacks. bindPending is set when bindService is called and cleared
     * only in onStop, so onStart doesn't bind again while a bind is in flight or connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gates the ringtone entries in the context menu and their handler. Ringtone, notification and
     * alarm start disabled; share starts enabled.
     */
    private boolean ringtoneEnabled = false;

    // Notify, Alarm, Share  related
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, share shows as an action button with its own icon; otherwise the share item is
     * removed from the options menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Direction of the next blink tick: true makes the elapsed-time label visible, false makes it
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is consumed
     * once, either on service connect or in refreshPlaylistView.
     */
    private int pendingAutoPlayTrack = -1;

    // Service connection field
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service instance from the binder, and later steps still check it for null.
        // Controls are redrawn first, then playlists are reconciled, then any pending auto-play
        // starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio32495.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio32495.this.serviceBound = true;
            Audio32495.this.updatePlaybackUi();
            if(Audio32495.this.audioService != null && Audio32495.this.isCurrentPlaylistPlaying() && Audio32495.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio32495.this.blinkScheduler != null) {
                Audio32495.this.blinkScheduler.start();
            }

            // Reconciliation needs a playlist on this screen. A screen still waiting for the
            // manager does the same work later, in PlaylistManagerReceiver.
            if(Audio32495.this.playlist != null && Audio32495.this.audioService != null) {
                Playlist servicePlaylist = Audio32495.this.audioService.getPlaylist();
                // A service already holding a non-empty copy of the same playlist wins: its
                // instance, with its current index and state, replaces this screen's, and the
                // adapter is pointed at it. A non-empty different playlist is left playing
                // untouched.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio32495.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio32495.this.playlist = servicePlaylist;
                        Audio32495.this.audioService.startIndex = 0;
                        Audio32495.this.audioService.setPlayWhenReady(false);
                        EpisodeAdapter adapter = (EpisodeAdapter)Audio32495.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, gets this screen's playlist
                    // without starting playback.
                    Audio32495.this.audioService.setPlaylist(Audio32495.this.playlist);
                    Audio32495.this.audioService.startIndex = 0;
                    Audio32495.this.audioService.setPlayWhenReady(false);
                }

                // An index from the launching intent takes precedence over autoPlayFirst. Either
                // one is consumed here, so refreshPlaylistView won't play it again.
                if(Audio32495.this.pendingAutoPlayTrack >= 0) {
                    Audio32495.this.playTrack(Audio32495.this.pendingAutoPlayTrack);
                    Audio32495.this.pendingAutoPlayTrack = -1;
                    Audio32495.this.autoPlayFirst = false;
                } else if(Audio32495.this.autoPlayFirst) {
                    Audio32495.this.playTrack(0);
                    Audio32495.this.autoPlayFirst = false;
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the service that is now bound.
            Audio32495.this.updateShuffleIcon(Audio32495.this.getShuffleMode());
            Audio32495.this.updateRepeatIcon(Audio32495.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // bindPending is left set, so onStop still calls unbindService.
            Audio32495.this.serviceBound = false;
        }
    };
    /**
     * Keeps cacheService for the state task and the context-menu cache actions. Those actions fall
     * back to intents aimed at AudioCacheService while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio32495.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio32495.this.cacheBound = true;
            // switchTo runs before loadAndMerge on every connect, so the file passed to
            // loadAndMerge is applied after the service has moved to audio_cache.dat.
            Audio32495.this.cacheService.switchTo("audio_cache.dat");
            Audio32495.this.cacheService.loadAndMerge("Audio32495_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared, so later null checks still pass; only the bound
            // flag and the list task are reset.
            Audio32495.this.cacheBound = false;
            Audio32495.this.cacheListTask = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label between VISIBLE (0) and INVISIBLE (4). Starting with
     * blinkVisible false, ticks go invisible, visible, invisible. hideBlink stops the ticks and
     * forces the label visible without resetting the flag.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if(Audio32495.this.currentTimeView != null) {
                Audio32495.this.currentTimeView.setVisibility(Audio32495.this.blinkVisible?0:4);
                Audio32495.this.blinkVisible = !Audio32495.this.blinkVisible;
            }

        }
    });

    /**
     * Polls the service once a second and reposts itself only while the service plays, so a pause
     * or stop ends the loop after one more tick. A position of -1 from the service shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio32495.this.audioService != null && Audio32495.this.seekBar != null) {
                int position = Audio32495.this.audioService.getCurrentPosition();
                if(position != -1) {
                    Audio32495.this.seekBar.setProgress(position);
                    Audio32495.this.setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    Audio32495.this.seekBar.setProgress(position);
                    Audio32495.this.setCurrentTime("0:00");
                }

                if(Audio32495.this.audioService.isPlaying()) {
                    Audio32495.this.seekBar.postDelayed(Audio32495.this.progressUpdater, 1000L);
                }

            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from only the parts present, then adds the uri for
     * shareable links. Example: title Song, artist A and year 2001 give "Song (A, 2001)"; a title
     * alone gives "Song"; no title gives the uri. The result always goes through the listening_to
     * string, so a null item still returns that string with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis opens only when at least one detail exists. Whichever detail
                // comes first has no comma before it, and later ones follow ", ".
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if(hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if(hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }

                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }

                // A shareable link adds its uri, after a space when text comes before it.
                if(item.isShareableLink()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                // Without a title the uri stands in; a null or empty uri leaves the text empty.
                title = item.uri;
                if(title != null && title.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(teldedor.hausaradio.R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of the set-sound flow. It checks WRITE_EXTERNAL_STORAGE, asks for it if needed,
     * and otherwise calls setSound at once. Types 1, 2 and 3 map to ringtone types 1, 2 and 4, so
     * an alarm request (type 3) calls setSound(index, 4).
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // 0 is PERMISSION_GRANTED, so any other result means storage access is missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says an explanation is due, the dialog comes first, and its OK
            // button makes the actual request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(teldedor.hausaradio.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // showPermissionDialog sends both buttons here. -2 is the negative
                            // button, which drops the pending action like any unknown button.
                            case -2: {
                                Audio32495.this.pendingType = -1;
                                Audio32495.this.pendingIndex = -1;
                                return;
                            }

                            case -1: {
                                // The pending type doubles as the request code.
                                // PERMISSION_REQUEST_RINGTONE, NOTIFICATION and ALARM hold the
                                // same values 1, 2 and 3, so onRequestPermissionsResult can map it
                                // back to a sound type.
                                ActivityCompat.requestPermissions(Audio32495.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio32495.this.pendingType);
                                return;
                            }

                            default: {
                                Audio32495.this.pendingType = -1;
                                Audio32495.this.pendingIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio32495.this.pendingType = -1;
                        Audio32495.this.pendingIndex = -1;
                    }
                });
            } else {
                // Without an explanation the request goes out directly, again with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission is already held, so the sound is set now and the pending pair is cleared;
            // an unknown type does nothing.
            switch(type) {
                case 1: {
                    this.setSound(index, 1);
                    break;
                }

                case 2: {
                    this.setSound(index, 2);
                    break;
                }

                case 3: {
                    this.setSound(index, 4);
                    break;
                }

                default: {
                    break;
                }
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is passed through as MAX_AGE_MILLISECS:
     * onCreate sends 0 or 86400000 ms (24 hours), and onRestart sends 86400000.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("teldedor.hausaradio.Audio32495.PlaylistManager.action.LOAD", null, this, Audio32495_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", Audio32495.PLAYLIST_FILENAME);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of an info fetch, callable from any thread. It clears the fetch fields at once,
     * then on the main thread closes progress dialog 3, fills the track-info fields and opens
     * dialog 2. Artist, album and year are blanked, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio32495.this.removeDialog(3);
                    String stateDescription = "";
                    // Without a fetch result only the item title is shown. With one, a non-empty
                    // song title is added after two line separators: item title Station and song
                    // Tune give Station, a blank line, then Tune.
                    if(result == null || result == FetchResult.empty()) {
                        Audio32495.this.trackInfoTitle = item.title;
                    } else {
                        String rn = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0) {
                            Audio32495.this.trackInfoTitle = item.title + rn + rn + result.getSongTitle();
                        } else {
                            Audio32495.this.trackInfoTitle = item.title;
                        }

                        // Statistics take one line each: online or offline from a non-zero or zero
                        // status, then listeners, peak, maximum and bitrate. The lines are joined
                        // by the system line separator, with none after the bitrate.
                        stateDescription = Audio32495.this.getString(result.status != 0?teldedor.hausaradio.R.string.metadata_status_online:teldedor.hausaradio.R.string.metadata_status_offline) + rn;
                        stateDescription = stateDescription + Audio32495.this.getString(teldedor.hausaradio.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + rn;
                        stateDescription = stateDescription + Audio32495.this.getString(teldedor.hausaradio.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + rn;
                        stateDescription = stateDescription + Audio32495.this.getString(teldedor.hausaradio.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + rn;
                        stateDescription = stateDescription + Audio32495.this.getString(teldedor.hausaradio.R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }

                    Audio32495.this.trackInfoShoutcast = stateDescription;
                    Audio32495.this.trackInfoArtist = "";
                    Audio32495.this.trackInfoAlbum = "";
                    Audio32495.this.trackInfoYear = "";
                    Audio32495.this.trackInfoDescription = item.description;
                    // Scroll resets to the top for fresh info; only a restore in onCreate keeps an
                    // earlier offset.
                    Audio32495.this.trackInfoScrollY = 0;
                    Audio32495.this.showingTrackInfo = true;
                    // showDialog reuses an already created dialog, and onPrepareDialog fills it
                    // from the fields just set.
                    Audio32495.this.showDialog(2);
                    Audio32495.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /** Ends the track info fetch: no task and no item pending. */
    static void stopTrackInfoFetch(Audio32495 screen) {
        screen.trackInfoTask = null;
        screen.pendingItem = null;
    }

    /** Called once the track info fields are set: the dialog opens scrolled to the top. */
    static void updateTrackInfo(Audio32495 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** Called before the track info dialog is shown; onPrepareDialog fills it. */
    static void prepareTrackInfoDialog(Audio32495 screen) {
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, stores it under
     * PLAYLIST_MODE, and shows a non-empty message as a toast. Turning shuffle on reshuffles the
     * screen's playlist every time.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        boolean needsShuffle;
        // The service playlist always gets the mode. When shuffling, it is reshuffled only if
        // hasSameOrder says its order differs from the screen's playlist.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Without a screen playlist to compare against, the service playlist is always
            // shuffled.
            if(mode == ShuffleMode.SHUFFLE) {
                needsShuffle = true;
                if(this.playlist != null) {
                    needsShuffle = servicePlaylist.hasSameOrder(this.playlist)?false:true;
                }

                if(needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so the next getShuffleMode already reads the new
                // mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL resets the
     * drawable and tints it with secondaryColor, and any other value gets the same look as
     * SEQUENTIAL. Nothing happens when the layout has no shuffle indicator.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(teldedor.hausaradio.R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int colorToApply;
            switch(mode) {
                case SHUFFLE:
                    colorToApply = this.primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(teldedor.hausaradio.R.drawable.ic_shuffle_black_24dp));
                    colorToApply = this.secondaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(teldedor.hausaradio.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colorToApply, Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(teldedor.hausaradio.R.id.indicator_repeat);
        if(indicator != null) {
            int colorToApply;
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(teldedor.hausaradio.R.drawable.ic_repeat_black_24dp));
                    colorToApply = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(teldedor.hausaradio.R.drawable.ic_repeat_one_black_24dp));
                    colorToApply = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(teldedor.hausaradio.R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set after the switch replaces this theme-colour filter, so
                    // ALL_TRACKS ends up tinted with primaryColor.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, teldedor.hausaradio.R.attr.colorPrimary));
                    colorToApply = this.primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(teldedor.hausaradio.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(colorToApply, Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to whichever of the service and the screen's playlist exist, updates the
     * icon, and stores REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }


    }

    /**
     * One click listener serves both buttons and tells them apart by which (-1 positive, -2
     * negative). Back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause shows only when isPlaying is true and the
     * service holds this screen's playlist. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isButtonVisible = isPlaying && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(teldedor.hausaradio.R.id.play);
        }
        if(this.playButton != null) {
            if(isButtonVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(teldedor.hausaradio.R.id.pause);
        }
        if(this.pauseButton != null) {
            if(isButtonVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only with a cache service, a non-empty file name and an existing file at the path the
     * service builds for that name. Null or empty names return false before any file check.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(this.lastBadHtml);
    }

    /**
     * First step of the set-sound flow when WRITE_SETTINGS is missing. The dialog explains; OK
     * opens the system screen with request code 50. onActivityResult then checks canWriteSettings
     * again and, if granted, continues with setSoundWithPermission using the saved type and index.
     */
    private void setSoundPermissionRequest(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showPermissionDialog(this.getString(teldedor.hausaradio.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2: {
                        Audio32495.this.pendingType = -1;
                        Audio32495.this.pendingIndex = -1;
                        return;
                    }

                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri opens this app's own entry on the write-settings
                        // screen.
                        intent.setData(Uri.parse("package:" + "teldedor.hausaradio"));
                        Audio32495.this.startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_SETTINGS);
                        return;
                    }

                    default: {
                        Audio32495.this.pendingType = -1;
                        Audio32495.this.pendingIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio32495.this.pendingType = -1;
                Audio32495.this.pendingIndex = -1;
            }
        });
    }

    // Points the loaded playlist at the service's current track and hands it over to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over without any index carried across.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist doesn't match this.playlist, its current track is
                // carried over only if the service holds the same playlist as newPlaylist.
                // Otherwise the method returns early and the service keeps its own list.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index counts only while it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist by equality,
                    // then by uri. Example: a track at index 3 in the service's list that sits at
                    // 5 in the reloaded list makes 5 the new current index.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves newPlaylist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Whenever the service has a playlist, the playback state is copied from it, so
                // the list shows the live state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the text on screen instead of queuing
     * another toast; 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means derive primaryColor from the toolbar theme's foreground colour; any other value is
     * used as given. -1 is also opaque white in ARGB, so that exact colour is always treated as
     * the derive request.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int themeRes = ThemeUtils.resolveThemeResId(this, teldedor.hausaradio.R.attr.toolbar_theme);
            // Without a toolbar theme attribute, primaryColor keeps its previous value.
            if(themeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and, when the theme exists, becomes the
        // theme's secondary text colour derived from it.
        this.secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveThemeResId(this, teldedor.hausaradio.R.attr.toolbar_theme);
        if(themeRes != 0) {
            color = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
            this.secondaryColor = color;
        }

        // Playback buttons, title and times get primaryColor, and the shuffle and repeat
        // indicators get secondaryColor. updateShuffleIcon and updateRepeatIcon retint the active
        // indicator later.
        ImageView play = (ImageView) this.findViewById(teldedor.hausaradio.R.id.play);
        if(play != null) {
            play.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(teldedor.hausaradio.R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(teldedor.hausaradio.R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentPosition = (TextView) this.findViewById(teldedor.hausaradio.R.id.time_current);
        if(currentPosition != null) {
            currentPosition.setTextColor(this.primaryColor);
        }

        ImageView prev = (ImageView) this.findViewById(teldedor.hausaradio.R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }

        ImageView next = (ImageView) this.findViewById(teldedor.hausaradio.R.id.next);
        if(next != null) {
            next.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) this.findViewById(teldedor.hausaradio.R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) this.findViewById(teldedor.hausaradio.R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.secondaryColor, Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(teldedor.hausaradio.R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    /**
     * Starts SetRingtoneService for one track after a series of checks, each ending in a long
     * toast on failure: storage mounted, a playlist, a valid index, not a live stream, and a phone
     * radio for ringtones. Types are 1 ringtone, 2 notification and 4 alarm, the values
     * getSoundName accepts.
     */
    private void setSound(int position, int setRingtoneType) {
        AudioItem selectedTrack;
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedTrack = playlist.getItem(position);
                } else {
                    selectedTrack = null;
                }
                if (selectedTrack != null) {
                    if (!selectedTrack.type.isLiveStream()) {
                        // Only ringtones need telephony; notification and alarm sounds go ahead on
                        // devices without it.
                        if (!this.isPhoneCapable() && setRingtoneType == 1) {
                            Toast.makeText(this, teldedor.hausaradio.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        } else {
                            Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                            setSoundIntent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                            // The playlist folder travels with the item; onPrepareDialog prefixes
                            // asset uris with the same folder.
                            setSoundIntent.putExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setSoundIntent.putExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", setRingtoneType);
                            this.startService(setSoundIntent);
                        }
                    } else {
                        Toast.makeText(this, this.getString(teldedor.hausaradio.R.string.unable_to_set_live_stream, new Object[]{this.getSoundName(setRingtoneType)}), 1).show();
                    }
                } else {
                    Toast.makeText(this, teldedor.hausaradio.R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, teldedor.hausaradio.R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(teldedor.hausaradio.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundName(setRingtoneType)}), 1).show();
        }
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(teldedor.hausaradio.R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Moves the screen's playlist to index first, so the playlist handed to the service already
     * points at the track, then sends the service's play action with TRACK_INDEX. The item comes
     * from the adapter, so no adapter or no item means nothing plays; with no service only the
     * index moves.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
        AudioItem selectedTrack = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(selectedTrack != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setPlayWhenReady(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                this.trackTitleView = null;
                // A service reference can outlive its binding after onServiceDisconnected, so the
                // play intent is also used to bind again.
                if(!this.serviceBound) {
                    this.bindPending = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // When already bound, the controls are redrawn now instead of waiting for a
                    // connection callback.
                    this.updatePlaybackUi();
                }

            }
        }
    }

    /**
     * Same lazy lookup and cache as setTotalTime, for the elapsed-time label.
     */
    private void setCurrentTime(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(teldedor.hausaradio.R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches with this screen's,
     * whether playing, paused or stopped. It is false with no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, including 3, the alarm type
     * setSoundWithPermission uses before mapping it to 4.
     */
    private String getSoundName(int setRingtoneType) {
        int stringId;
        switch(setRingtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + setRingtoneType);
            case 1:
                stringId = teldedor.hausaradio.R.string.ringtone;
                break;
            case 2:
                stringId = teldedor.hausaradio.R.string.notification_sound;
                break;
            case 4:
                stringId = teldedor.hausaradio.R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    /**
     * statusText is recorded before the view is touched, so receivers and saved state see the text
     * even when no title view is found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(teldedor.hausaradio.R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * WRITE_SETTINGS is granted at run time only from API 23; older versions treat it as held.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if(Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Puts an empty placeholder playlist, built with this screen's name, modes and class, into the
     * manager's static current playlist. It then asks the manager to expand the four resource
     * arrays, save the result to the playlist file, and answer with PLAYLIST_EXPANDED or ERROR.
     * The spinner runs until one of those arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("teldedor.hausaradio.Audio32495.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio32495_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = Audio32495.PLAYLIST_NAME;
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio32495_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILES_RES_ID", teldedor.hausaradio.R.array.Audio32495_track_files);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TITLES_RES_ID", teldedor.hausaradio.R.array.Audio32495_track_titles);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", teldedor.hausaradio.R.array.Audio32495_track_descriptions);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", teldedor.hausaradio.R.array.Audio32495_track_types);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", Audio32495.PLAYLIST_FILENAME);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * On first use creates the adapter with this screen as click, context-menu and adapter
     * listener; later calls hand the new playlist to the existing adapter. Then it scrolls to the
     * saved row and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, teldedor.hausaradio.R.layout.audio_list_row_audio32495));
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                // The labelled block lets the case with nothing to auto-play leave early, skipping
                // the autoPlayFirst reset, which would be false there anyway.
                autoPlay: {
                    boolean isSamePlaylist;
                    if(this.pendingAutoPlayTrack >= 0) {
                        isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // && binds tighter than ||, so a track plays when the service is stopped,
                        // or paused on another playlist. Paused on this playlist plays nothing,
                        // yet the pending index is still consumed.
                        if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                            this.playTrack(this.pendingAutoPlayTrack);
                        }

                        this.pendingAutoPlayTrack = -1;
                    } else {
                        if(!this.autoPlayFirst) {
                            break autoPlay;
                        }

                        isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                            this.playTrack(0);
                        }
                    }

                    this.autoPlayFirst = false;
                }
            }

        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. The getPreferences(0) file
     * used for list position is a separate, per-activity file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("teldedor.hausaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because readRepeatPref falls back to OFF when nothing is stored,
     * the playlist and service fallbacks apply only when no preferences object comes back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = this.readRepeatPref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = this.readShufflePref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Modes are stored as enum names, so the stored text must name a RepeatMode constant for
     * valueOf.
     */
    private RepeatMode readRepeatPref() {
        SharedPreferences prefs = this.getPrefs();
        return prefs == null?null:RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private ShuffleMode readShufflePref() {
        SharedPreferences prefs = this.getPrefs();
        return prefs == null?null:ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
     * fully visible. It also stores the playlist's playback state and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int topView = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(topView == -1) {
                topView = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", topView);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A device without the telephony service counts as
     * phone capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * mounted is Environment.MEDIA_MOUNTED; read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the spinner once the item is found.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, teldedor.hausaradio.R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }

        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Redraws every playback control from the service. With no service, or one holding another
     * playlist, the seek bar is disabled and zeroed, both times read 0:00 and the title shows
     * no-track. Otherwise the seek bar is enabled, sized to the duration once the player is
     * prepared, and kept moving by progressUpdater while playing.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(teldedor.hausaradio.R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null || !this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(teldedor.hausaradio.R.string.no_track));
                this.hideBlink();
                // Rows are redrawn so none of them keeps a playing mark.
                Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown or it shows
                    // no-track, so text set by a broadcast isn't overwritten on every redraw.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(teldedor.hausaradio.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.formatMillis(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTime(timeText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1, like a position of -1, shows 0:00.
                    if(duration != -1) {
                        timeText = TimeFormatter.formatMillis(duration);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTime(timeText);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Each redraw attaches a new listener, which replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // otherwise the label follows the thumb but playback does not move.
                        if(fromUser && Audio32495.this.audioService != null) {
                            if(Audio32495.this.isCurrentPlaylistPlaying()) {
                                Audio32495.this.audioService.seekTo(progress);
                            }
                            Audio32495.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }

    }

    /**
     * Hands this playlist to the manager through its static current playlist before sending SAVE.
     * The manager's PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("teldedor.hausaradio.Audio32495.PlaylistManager.action.SAVE", null, this, Audio32495_PlaylistManager.class);
        intent.putExtra("teldedor.hausaradio.PlaylistManager.extra.FILENAME", Audio32495.PLAYLIST_FILENAME);
        Audio32495_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blink and leaves the elapsed-time label visible.
     */
    private void hideBlink() {
        if(this.blinkScheduler != null && this.currentTimeView != null) {
            this.blinkScheduler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }


    /**
     * A row tap plays that track and logs a Play event; negative positions are ignored.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio32495");
        }
    }

    /**
     * Each entry carries its action in the group id and the track index in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. An invalid index gets no entries.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, teldedor.hausaradio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(teldedor.hausaradio.R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, the same check setSound makes.
            if(this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, index, 0, teldedor.hausaradio.R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, teldedor.hausaradio.R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, teldedor.hausaradio.R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, teldedor.hausaradio.R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(teldedor.hausaradio.R.string.Audio32495_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(teldedor.hausaradio.R.array.activity_000_classes);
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
     * Handles the return from the write-settings screen. Granted continues the set-sound flow with
     * the saved type and index; refused drops them. Every request code is also passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean writeGranted;
        if(requestCode == PERMISSION_REQUEST_SYSTEM_SETTINGS) {
            writeGranted = this.canWriteSettings();
            if(writeGranted) {
                if(this.pendingType != -1 && this.pendingIndex != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Dispatches the control bar. Play, pause and stop go to the service as intents. Previous and
     * next go to the service when it holds this playlist and otherwise only move this screen's
     * selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View src) {
        if(src != null) {
            int viewId = src.getId();
            if(viewId == teldedor.hausaradio.R.id.play) {
                if(this.audioService != null) {
                    // Play sends this screen's playlist first, so the service plays this list even
                    // if it held another. The index is the playlist's current one, or 0 without a
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio32495");
                }
            } else if(viewId == teldedor.hausaradio.R.id.pause) {
                if(this.audioService != null) {
                    // Pause and stop do nothing without a service reference.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == teldedor.hausaradio.R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == teldedor.hausaradio.R.id.prev) {
                if(this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    // Without the service, previous and next only change the highlighted row;
                    // nothing starts playing.
                    this.playlist.previous();
                    Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, teldedor.hausaradio.R.string.error_no_playlist, 1).show();
                }
            } else if(viewId == teldedor.hausaradio.R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, teldedor.hausaradio.R.string.error_no_playlist, 1).show();
                }
            } else if(viewId == teldedor.hausaradio.R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(teldedor.hausaradio.R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(teldedor.hausaradio.R.string.audio_shuffle_is_off));
                }
            } else if(viewId == teldedor.hausaradio.R.id.indicator_repeat) {
                RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(teldedor.hausaradio.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(teldedor.hausaradio.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(teldedor.hausaradio.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id the action.
     * Groups 1 to 3 set sounds through the permission flow, 4 shares, 6 opens track info, and 11
     * to 19 run cache and player actions; anything else goes to super. Handled choices return true
     * even when a check stopped them from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 is not a track index, so such items go to super.
        if(index != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
                case 1: {
                    if(ringtoneEnabled) {
                        // Write-settings is checked first. Without it, setSoundPermissionRequest
                        // asks, and the flow resumes from onActivityResult.
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(1, index);
                        } else {
                            this.setSoundPermissionRequest(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if(notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(2, index);
                        } else {
                            this.setSoundPermissionRequest(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if(alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(3, index);
                        } else {
                            this.setSoundPermissionRequest(3, index);
                        }
                    }
                    break;
                }

                case 4: {
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        boolean sendIntent = true;
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(index);
                            if(track != null) {
                                // The track's now-playing text is shared; the app name stands in
                                // when that text comes out empty.
                                String nowPlayingText = this.getNowPlayingText(track);
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(teldedor.hausaradio.R.string.listening_to, AppIdentity.getAppName(this, this.appNameId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, teldedor.hausaradio.R.string.error_could_not_get_selected_item, 1).show();
                                sendIntent = false;
                            }
                        } else {
                            Toast.makeText(this, teldedor.hausaradio.R.string.error_no_playlist, 1).show();
                            sendIntent = false;
                        }

                        if(sendIntent) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog starts the fetch for it.
                            this.pendingItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    Intent intent;
                    boolean startService;
                    switch(groupId) {
                        // Downloads a remote file and plays it when done: the play intent becomes
                        // a PendingIntent handed to the cache service. Live streams and local
                        // items are skipped.
                        case 11: {
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(index);
                                if(selectedItem != null && selectedItem.isRemote()) {
                                    if(selectedItem.type.isLiveStream()) {
                                        break;
                                    }

                                    // PendingIntents that differ only in extras count as the same,
                                    // so the request code from IdGenerator.next() keeps separate
                                    // downloads' play intents apart when the codes differ.
                                    int jobId = IdGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String title = selectedItem.title;
                                    intent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", index);
                                    int cacheMode = 0;
                                    intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", cacheMode);
                                    if(playlist != null) {
                                        intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_MANAGER_PREFIX", Audio32495_PlaylistManager.getPreferencesName());
                                    if(title != null && !title.isEmpty()) {
                                        intent.putExtra("teldedor.hausaradio.extra.TITLE", title);
                                    }

                                    // The playlist-load intent rides along as a second
                                    // PendingIntent with its own request code.
                                    Intent loadIntent = Audio32495_PlaylistManager.createLoadIntent(this, Audio32495.PLAYLIST_FILENAME);
                                    intent.putExtra("teldedor.hausaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, jobId, intent, 0);
                                    if(pendingIntent != null) {
                                        // With a cache service the download starts directly;
                                        // otherwise an intent starts AudioCacheService with the
                                        // same uri and autoplay intent.
                                        if(this.cacheService != null) {
                                            this.cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                        }
                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                        Analytics.logEvent("Audio", "Play", "Audio32495");
                                    } else {
                                        Toast.makeText(this, teldedor.hausaradio.R.string.error_unable_to_start_audio_service, 1).show();
                                    }
                                    break;
                                }
                            }
                            break;
                        }

                        // Download only, with AUTOPLAY false; live streams and local items are
                        // skipped.
                        case 12: {
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(index);
                                if(selectedItem != null && selectedItem.isRemote()) {
                                    if(selectedItem.type.isLiveStream()) {
                                        break;
                                    }

                                    if(this.cacheService == null) {
                                        intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("teldedor.hausaradio.extra.FROM_URI", selectedItem.uri);
                                        startService = false;
                                        intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", startService);
                                        this.startService(intent);
                                    } else {
                                        this.cacheService.downloadFile(selectedItem.uri, false);
                                    }
                                }
                            }
                            break;
                        }

                        // Cancelling needs a cache service reference; without one nothing happens.
                        case 13: {
                            if(this.playlist != null && this.cacheService != null) {
                                AudioItem selectedItem = this.playlist.getItem(index);
                                if(selectedItem != null) {
                                    this.cacheService.cancelDownload(selectedItem.uri);
                                }
                            }
                            break;
                        }

                        // 14 and 15 both play the track and log it.
                        case 14:
                        case 15: {
                            this.playTrack(index);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio32495");
                            break;
                        }

                        // Pause applies only when the chosen row is the current track of the
                        // playlist the service holds; otherwise nothing is sent.
                        case 16: {
                            if(this.audioService != null && this.playlist != null) {
                                startService = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

                                if(startService) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setPlayWhenReady(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        }
                        case 17: {
                            if(this.audioService != null && this.playlist != null) {
                                startService = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

                                if(startService) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setPlayWhenReady(false);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        }

                        // Restarts a track's position. For the service's current track the player
                        // seeks to 0 and the cached resume position is reset; for any other track
                        // only the cached position is reset, which needs the cache service. The
                        // list is redrawn whenever something was reset.
                        case 18: {
                            if(this.audioService != null && this.playlist != null) {
                                startService = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

                                if(startService) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setPlayWhenReady(false);
                                    this.audioService.seekTo(0);
                                    if(this.cacheService != null) {
                                        this.cacheService.setPosition(this.playlist.getUri(index), 0);
                                    }

                                    startService = true;
                                } else {
                                    startService = false;
                                    if(this.cacheService != null) {
                                        this.cacheService.setPosition(this.playlist.getUri(index), 0);
                                        startService = true;
                                    }
                                }

                                if(startService) {
                                    Adapter adapter = this.recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        // Deletes the cached copy, directly when a cache service reference exists,
                        // otherwise through a DELETE intent.
                        case 19: {
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(index);
                                if(selectedItem != null) {
                                    if(this.cacheService == null) {
                                        intent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("teldedor.hausaradio.extra.FROM_URI", selectedItem.uri);
                                        this.startService(intent);
                                    } else {
                                        this.cacheService.deleteCache(selectedItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            return super.onContextItemSelected(item);
                        }
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in order: controls from a view stub, click listeners, the list with a
     * linear layout manager, state from the bundle, the auto-play index from the intent, then the
     * playlist, either requested from the manager or built from resources. Volume keys, ad,
     * rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(teldedor.hausaradio.R.string.Audio32495_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(teldedor.hausaradio.R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(teldedor.hausaradio.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if(inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(teldedor.hausaradio.R.id.play);
        }
         if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(teldedor.hausaradio.R.id.pause);
        }
         if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(teldedor.hausaradio.R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(teldedor.hausaradio.R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(teldedor.hausaradio.R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(teldedor.hausaradio.R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(teldedor.hausaradio.R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameId == -1) {
            this.appNameId = AppIdentity.getAppNameId(this);
        }
        // wasShowingTrackInfo is also true while a fetch was pending, so the playlist load below
        // treats both cases alike.
        boolean wasShowingTrackInfo = false;
        String lastBadHtml;
        if(savedInstanceState != null) {
            this.showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key text LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.lastBadHtml = lastBadHtml;
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title shows at once, before the service connects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 when the launching intent has no AutoPlayTrack.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is already loading, its broadcast will deliver the playlist, so no
        // second request is sent.
        if(!Audio32495_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, teldedor.hausaradio.R.array.Audio32495_track_types, teldedor.hausaradio.R.array.Audio32495_track_files);
            if(this.playlistExpandable) {
                long maxAgeMillis = 0;
                this.needRefresh = true;
                // A max age of 0 goes out when track info was showing or pending, and 86400000 ms
                // (24 hours) otherwise.
                if(!this.showingTrackInfo && !wasShowingTrackInfo) {
                    maxAgeMillis = 86400000;
                }

                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // Tracks that need no expanding are built synchronously from the four resource
                // arrays and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = Audio32495.PLAYLIST_NAME;
                PlaylistExpander parsedExpander = expander.fromResources(this, teldedor.hausaradio.R.array.Audio32495_track_files, teldedor.hausaradio.R.array.Audio32495_track_titles, teldedor.hausaradio.R.array.Audio32495_track_descriptions, teldedor.hausaradio.R.array.Audio32495_track_types);
                parsedExpander.expandMode = ExpandMode.AUTOMATIC;
                parsedExpander.shuffleMode = this.getShuffleMode();
                parsedExpander.repeatMode = this.getRepeatMode();
                parsedExpander.className = this.getClass().getName();
                this.playlist = parsedExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // After a restart these flags were restored from the bundle, so they are computed only
            // on a fresh start.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, teldedor.hausaradio.R.array.Audio32495_track_types, teldedor.hausaradio.R.array.Audio32495_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if(Audio32495_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);

        LinearLayout adLayout = (LinearLayout)this.findViewById(teldedor.hausaradio.R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for theme colours; an image swatch can replace them later
        // through onToolbarSwatchReady.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog on a freshly inflated layout, and 3 an
     * indeterminate progress dialog for the fetch. The platform creates each once and calls
     * onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(teldedor.hausaradio.R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio32495.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio32495.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(teldedor.hausaradio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so it
                // is created anew next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Audio32495.this.trackInfoTask != null) {
                            Audio32495.this.trackInfoTask.cancel(true);
                            Audio32495.this.trackInfoTask = null;
                            Audio32495.this.pendingItem = null;
                            Audio32495.this.removeDialog(3);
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
     * Share becomes an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or is removed. Refresh is
     * kept only while needRefresh, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(teldedor.hausaradio.R.menu.audio_list_options_menu, menu);

        if(this.shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(teldedor.hausaradio.R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(teldedor.hausaradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(teldedor.hausaradio.R.id.share);
        }

        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(teldedor.hausaradio.R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(teldedor.hausaradio.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(teldedor.hausaradio.R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancels a running info fetch and drops the pending item and service reference before super
     * runs.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for items handled here. The shuffle items, and repeat items chosen without a
     * playlist, also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        ShuffleMode shuffleMode;
        switch(item.getItemId()) {
            // goto_current_track only shows the no-current-track toast.
            case teldedor.hausaradio.R.id.goto_current_track:
                Toast.makeText(this, teldedor.hausaradio.R.string.no_current_track, 1).show();
                handled = true;
                break;
            case teldedor.hausaradio.R.id.refresh:
                // The list position is saved before the expand, so refreshPlaylistView can scroll
                // back to it once PLAYLIST_EXPANDED arrives.
                this.saveListPosition();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio32495");
                handled = true;
                break;
            case teldedor.hausaradio.R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case teldedor.hausaradio.R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case teldedor.hausaradio.R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case teldedor.hausaradio.R.id.share:
                // Share text: with a prepared service, its now-playing text inside listening_to
                // plus the item link. Otherwise the playlist's current item is used, and with
                // neither, listening_to with the app name.
                String shareContent = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingTitle = this.audioService.getNowPlayingText();
                    if(nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(this.getString(teldedor.hausaradio.R.string.no_track))) {
                        shareContent = this.getString(teldedor.hausaradio.R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareableLink()) {
                        if(shareContent.length() > 0) {
                            shareContent = shareContent + " ";
                        }

                        shareContent = shareContent + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareContent = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareContent.length() == 0) {
                    shareContent = this.getString(teldedor.hausaradio.R.string.listening_to, AppIdentity.getAppName(this, this.appNameId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareContent);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case teldedor.hausaradio.R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, (String)null);
                break;
            case teldedor.hausaradio.R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, (String)null);
                break;
            case teldedor.hausaradio.R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                // Counted as handled even without a service.
                handled = true;
        }

        return handled?true:super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields. For dialog 3 it starts the fetch that fits
     * pendingItem: stream statistics for live streams, asset metadata for packaged files, uri
     * metadata for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Each section below (artist, album, year, statistics, description) shows its
                // heading, divider and text only for non-empty text; otherwise all three are set
                // to GONE.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView = (TextView)this.trackInfoView.findViewById(teldedor.hausaradio.R.id.title_text);
                    if(titleTextView != null) {
                        titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(teldedor.hausaradio.R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.artist_line);
                    TextView artistTextView = (TextView)this.trackInfoView.findViewById(teldedor.hausaradio.R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.album_line);
                    TextView albumTextView = (TextView)this.trackInfoView.findViewById(teldedor.hausaradio.R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.year_line);
                    TextView yearTextView = (TextView)this.trackInfoView.findViewById(teldedor.hausaradio.R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(teldedor.hausaradio.R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.description_line);
                    TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(teldedor.hausaradio.R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(teldedor.hausaradio.R.id.scrollview);
                            if(scroller != null) {
                                // Posted so the scroll runs after the dialog has laid out the new
                                // description.
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, Audio32495.this.trackInfoScrollY);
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

                        if(descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                    return;
                }

                return;
            case 3:
                final AudioItem item = this.pendingItem;
                if(item != null) {
                    // A live stream is fetched only when its uri differs from lastBadHtml; an
                    // equal uri shows the dialog at once with an empty result.
                    if(item.type.isLiveStream()) {
                        if(this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            TrackInfoTask.Listener callback = new Audio32495$16(this, item);
                            BadHtmlTask task = new BadHtmlTask(callback);
                            // trackInfoTask is set before execute, so a cancel from the progress
                            // dialog can reach the task.
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, FetchResult.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoCallback callback = new Audio32495$17(this, item);
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;

                            try {
                                String url = item.uri;
                                // Asset uris are relative to a non-empty playlist folder: folder a
                                // and uri b.mp3 open a/b.mp3.
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if(folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new Audio32495$18(this, item));
                                }
                            }
                        } else {
                            AudioInfoTask task = new AudioInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if(this.handler != null) {
                    // With no item, the progress dialog is removed on the next main-loop pass, not
                    // while it is being prepared, with a toast that no info came.
                    this.handler.post(new Audio32495$19(this));
                }
        }

    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes; any other repeat
     * value checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(teldedor.hausaradio.R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                int itemId;
                itemId = this.getShuffleMode() == ShuffleMode.SEQUENTIAL?teldedor.hausaradio.R.id.shuffle_mode_off:teldedor.hausaradio.R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(itemId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        shuffleMenuItem = menu.findItem(teldedor.hausaradio.R.id.repeat_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                int itemId;
                RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        itemId = teldedor.hausaradio.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = teldedor.hausaradio.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = teldedor.hausaradio.R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = teldedor.hausaradio.R.id.repeat_mode_off;
                }

                MenuItem checkedItem = shuffleSubMenu.findItem(itemId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the storage request. The code 1, 2 or 3 picks sound type 1, 2 or 4, and a
     * grant sets that sound for pendingIndex. An empty result or a denial sets nothing, and the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // 0 is PERMISSION_GRANTED; only one permission was requested, so only the first
                // result matters.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingIndex, 1);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingIndex, 2);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen re-syncs with the manager's stored status.
     * After an expand it expands again; after a save it reloads the file with a 24-hour maximum
     * age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio32495_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if(status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and refresh state under the keys onCreate reads back. The description
     * scroll offset is read from the live dialog only while it is shown; otherwise no offset is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(teldedor.hausaradio.R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the playback service unless a bind is connected or pending, registers each of the
     * three local receivers once, then redraws the controls. The null checks keep a repeated
     * onStart from registering a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        IntentFilter filter;
        if(!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action with PLAYER_TYPE 0
            // is the intent used for binding.
            Intent startIntent = new Intent("teldedor.hausaradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.hausaradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("teldedor.hausaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.hausaradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.hausaradio.Audio32495.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the state task, unbinds, unregisters the receivers, drops the cached title and seek
     * views, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio32495_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }

        if(this.stateTask != null) {
            this.stateTask.cancel(true);
            this.stateTask = null;
        }

        // A pending bind is undone too, since bindService has already run.
        if(this.serviceBound || this.bindPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * A fromImage of -1 means no image colour, which leaves the control bar background as it was;
     * the byte -1 widens to the int -1. secondary always reaches applyToolbarColor, where -1 again
     * means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int fromImage, int secondary) {
        byte color = -1;

        if (fromImage != color) {
            this.toolbarColor = fromImage;
            LinearLayout musicControls = (LinearLayout) this.findViewById(teldedor.hausaradio.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main to the base activity; every view lookup in onCreate depends on that
     * layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(teldedor.hausaradio.R.layout.audio_main);
    }

    /**
     * Directory prefix of PLAYLIST_NAME, the name given to both the placeholder and the
     * resource-built playlist.
     */
    private static final String PLAYLIST_DIRECTORY = "Audio32495";
    private static final String PLAYLIST_NAME = PLAYLIST_DIRECTORY + "/" + "playlist_9";
    /**
     * Playlist file the manager loads and saves for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio32495_playlist.json";
    /**
     * Request codes 1 to 3 equal the set-sound types, so onRequestPermissionsResult can map them
     * back.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SYSTEM_SETTINGS = 50;



}
