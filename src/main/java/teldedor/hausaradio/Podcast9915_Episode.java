/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * status line, and menu actions to download, cancel, delete or rewind. In onStart the activity
 * binds to AudioService, which plays audio, and to AudioCacheService, which holds download status
 * and saved positions. It also registers three local broadcast receivers, and onStop undoes all of
 * this. Because both connections arrive asynchronously, almost every method checks audioService,
 * cacheService and playlist for null first. showTrack is the central refresh: it points trackIndex
 * at an item and updates the text views, cache status, seek bar and menu visibility. Every play or
 * start intent sent to the service carries player type 2.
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

import teldedor.hausaradio.CacheItem.CacheState;

import java.util.Date;

public class Podcast9915_Episode extends AndromoActivity {
	/**
	 * Shared helper that isParentReachable queries to decide whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Stays -1 until onCreate resolves it from AppIdentity; showTrack uses it to build the
	 * analytics category name.
	 */
	int podcastId = -1;
	/**
	 * Static flag that gates the download entries in both the context menu and the options menu;
	 * when false, those entries are hidden.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown; onSaveInstanceState
	 * saves it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar; when false, it removes
	 * the share action.
	 */
	private boolean showShareItem = true;
	private LocalBroadcastManager broadcastManager;

	// UI Elements
	private MenuItem gotoTrackItem;
	/**
	 * These menu references stay null until onCreateOptionsMenu runs, so every visibility update
	 * guards them.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * View references are looked up lazily on first use; onStop clears statusText and seekBar so
	 * they are found again after a restart.
	 */
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Audio Service
	private boolean serviceConnected;
	private boolean serviceBindRequested;
	private AudioService audioService;
	/**
	 * The playlist is taken from Podcast9915_PlaylistManager, or adopted from the service when
	 * this screen has none of its own.
	 */
	private Playlist playlist;
	/**
	 * Default playback mode; onStart replaces it on every start with the user's preference.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	// Cache Service
	private boolean cacheServiceConnected;
	/**
	 * Same pair of flags as for the audio service, guarding the bind to AudioCacheService.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	// Receivers
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Single listener instances, so setControlsPlaying can swap them on buttonsView without
	 * creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast9915_activity_title);

		// Inflates the episode controls into the ViewStub; View.NO_ID lets the inflated layout
		// keep its own id, and the stub is hidden if inflation returns null.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated, and registering them for context
		// menus makes a long-press open the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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

		// Resolves this podcast's activity index only once, because it starts at -1 and is never
		// reset.
		if (podcastId == -1) {
			podcastId = AppIdentity.getActivityIndex(this, "teldedor.hausaradio.Podcast9915");
		}

		// On recreation, Bundle.getInt returns 0 when "Track" is missing; onStart then shows the
		// restored index once a playlist is available.
		if (bundle != null) {
			trackIndex = bundle.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast9915_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// Passing -1, which equals 0xffffffff, makes applyTextColor take its theme-color branch
		// instead of using an explicit color.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTextColor(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// activity launched with singleTop is reused
		if (intent != null) {
			// Replacing the stored intent means later getIntent calls, such as the one in onStart,
			// see the new TRACK_INDEX extra.
			setIntent(intent);
			final Playlist newPlaylist = Podcast9915_PlaylistManager.getCurrentPlaylist();
			// The old playlist is kept when the manager has none, so a null result does not blank
			// the screen.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing extra reads as -1, which leaves the episode already on screen unchanged.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}


	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Plays using the preference-based mode loaded in onStart; the analytics title call on
			// the next line has its return value ignored.
			playWithMode(playMode);

			// Track Play action
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast9915");
		}
	}

	/**
	 * Does nothing without a playlist or with an out-of-range index. Local files and assets play
	 * at once. Cached files play from disk. Uncached web files stream or download, depending on
	 * playerType.
	 */
	private void playWithMode(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Before any play intent, the service is given this playlist as player type 2, so the
		// index sent as TRACK_INDEX refers to the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		// Local files and bundled assets need no cache lookup, so they go straight to the PLAY
		// intent.
		if (item.isLocal() || item.isAsset()) {
			// Local file or bundled asset - simply start
			final Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
			// Playback resumes from the seek bar's progress, which is in milliseconds because
			// showTrack sets the maximum to duration * 1000.
			int seekToMillis = getSeekPosition();
			serviceIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekToMillis);
			// The start position is also saved in the cache, so restoreProgress and setupSeekBar
			// can show it on a later visit.
			if (cacheService != null) {
				cacheService.setPosition(item.uri, seekToMillis);
			}
			setStatus(CacheState.PLAYING);
			startAndBind(serviceIntent);
		} else if (item.isLiveStream() || !item.isRemote()) {
			// Not a web file that we can cache
		} else {
			// A web file that we can cache/download
			if (cacheService != null) {
				// A file already on disk plays through the same PLAY intent; the only difference
				// is the status label chosen below.
				if (cacheService.hasCachedFile(item.uri)) {
					// Confirmed cache file present on disk
					final Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
					int seekToMillis = getSeekPosition();
					serviceIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekToMillis);
					cacheService.setPosition(item.uri, seekToMillis);
					CacheState newState = CacheState.PLAYING;
					// The label becomes STREAMING only when the service is already on this very
					// file and still streaming it; otherwise it stays PLAYING.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
						if (audioService.isStreaming()) {
							newState = CacheState.STREAMING;
						}
					}
					setStatus(newState);
					startAndBind(serviceIntent);
				} else {
					// Not in cache - stream or download (depending on PlayerType)
					if (playerType == PlayerType.STREAM) {
						final Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
						int seekToMillis = getSeekPosition();
						serviceIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekToMillis);
						cacheService.setPosition(item.uri, seekToMillis);
						CacheState newState = CacheState.STREAMING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isPlayingCachedFile()) {
								newState = CacheState.PLAYING;
							}
						}
						setStatus(newState);
						startAndBind(serviceIntent);
					} else {
						// Download to cache
						if (canDownload(item.uri)) {
							final String fileName = item.uri;
							if (fileName != null && fileName.length() > 0) {
								if (NetworkPolicy.isStorageAvailable()) {
									cacheService.setPosition(item.uri, getSeekPosition());
									// A false return from downloadFile means the download did not
									// start, and the user sees a long toast.
									if (!cacheService.downloadFile(fileName, true)) {
										// Unable to start download
										Toast.makeText(Podcast9915_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									// Download not possible - SD card not found
									Toast.makeText(Podcast9915_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			} else {
				// Cache service hasn't started
				Toast.makeText(Podcast9915_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts the service and then binds to it. When it is already bound, onServiceConnected will
	 * not fire again, so the seek bar is set up directly instead.
	 */
	private void startAndBind(Intent serviceIntent) {
		// Starting the service as well as binding it keeps playback running after onStop unbinds,
		// because a started service lives until it is stopped.
		startService(serviceIntent);
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}


	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}


	/**
	 * Reacts to playback broadcasts from AudioService, keeping the controls, seek bar, status line
	 * and time blink in step with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("teldedor.hausaradio.extra.STATE");
				final int playerType = intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("teldedor.hausaradio.extra.CURRENT_ITEM");
				// State updates count only for the internal player (type 2), when the playlist's
				// current index is the shown track and the broadcast item matches that current
				// item; in every other case the controls fall back to idle.
				if (playerType == 2 && playlist != null &&
						currentItem != null && playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant, because
					// Enum.valueOf throws on null or on an unknown name.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
					setControlsPlaying(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startTitleBlink();
						// resolveCacheState prefers the cache's own status, such as DOWNLOADED,
						// and shows PLAYING only when the cache reports NONE.
						setStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
						updateGotoItem();
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopTitleBlink();
						setStatus(CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startTitleBlink();
						setStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startTitleBlink();
						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								// "Buffering" is shown only for remote items that have no cached
								// copy, since a file on disk needs no buffering.
								if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
									// Network file - preparing
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				} else {
					resetProgress();
					setControlsPlaying(false);
					startTitleBlink();
				}
			} else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changed
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FILE");
				// Position updates for other files are ignored; matching ones move the seek bar
				// and are saved so the place survives leaving the screen.
				if (isCurrentFile(fromFileName)) {
					final int seekTo = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.formatMillis(seekTo));
					}
					if (cacheService != null) {
						cacheService.setPosition(fromFileName, seekTo);
					}
				}
			} else if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Track Changed
				final int newTrackIndex = intent.getIntExtra("teldedor.hausaradio.extra.TRACK_INDEX", -1);
				// When the service moves to another track, the page follows it; repeated
				// broadcasts for the same index cause no redraw.
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("teldedor.hausaradio.broadcast.ERROR".equals(action)) {
				// Error
				if (audioService != null) {
					// Playback errors are shown only while the audio service is bound.
					setStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache-service broadcasts; each branch acts only when the broadcast's file matches
	 * the episode on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Download started - update UI
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				// getCurrentFile returns "" when nothing is shown, and the length check rejects
				// empty URIs, so an empty name never counts as a match.
				if (fromFileName != null && fromFileName.length() > 0 && fromFileName.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache index file was loaded
				final String fileName = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
				// The two names are the shared cache index and this podcast's own index, matching
				// the ones loaded in cacheConnection and onStart.
				if (fileName != null &&
					(fileName.equals("audio_cache.dat") || fileName.equals("Podcast9915_cache.dat"))) {
					// Update button/menu state
					updateMenuItems();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Download completed - update UI
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromFileName != null && fromFileName.length() > 0 && fromFileName.equals(getCurrentFile())) {
					// Hide download progress bar
					hideDownloadProgress();
					updateMenuItems();
					// DOWNLOADED and ALREADY_IN_CACHE end the same way: the progress bar is
					// hidden, the menu is refreshed and DOWNLOADED is stored along with the
					// playback position.
					CacheState cacheState = CacheState.DOWNLOADED;
					setStatus(cacheState);
					autoStartPlayback(fromFileName, CacheState.DOWNLOADED);
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.DELETED".equals(action)) {
				// Download deleted - update UI
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromFileName != null && fromFileName.length() > 0 && fromFileName.equals(getCurrentFile())) {
					// The deleted message stays for 4.5 seconds before the delayed task replaces
					// it with the real playback or cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// After the delay, playing or paused service state takes priority;
								// otherwise the cache status for the file is shown.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatus(CacheState.PAUSED);
									} else {
										if (cacheService != null) {
											setStatus(cacheService.getStatus(getCurrentFile()));
										}
									}
								} else {
									if (cacheService != null) {
										setStatus(cacheService.getStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast9915_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Download cancelled - update UI
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromFileName != null && fromFileName.length() > 0 && fromFileName.equals(getCurrentFile())) {
					setStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.ERROR".equals(action)) {
				// Download error - update UI
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromFileName != null && fromFileName.length() > 0 && fromFileName.equals(getCurrentFile())) {
					final String messageText = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
					if (messageText != null && messageText.length() > 0) {
						// A broadcast error text is shown inside the error_message template;
						// without one, the generic ERROR label is used.
						setStatusMessage(context.getString(R.string.error_message, messageText));
					} else {
						setStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Download status change - update UI
				final String changedFileName = intent.getStringExtra("teldedor.hausaradio.extra.FILE");
				if (changedFileName != null && changedFileName.length() > 0 && changedFileName.equals(getCurrentFile())) {
					final String statusName = intent.getStringExtra("teldedor.hausaradio.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must name a CacheState constant, for the same valueOf
						// reason as the playback state.
						CacheState newStatus = CacheState.valueOf(statusName);
						setStatus(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows download progress from the file downloader, and tidies the progress bar and menu when
	 * a download is cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update progress on download
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromFileName != null && fromFileName.length() > 0 && fromFileName.equals(getCurrentFile())) {
					final long progressBytes = intent.getLongExtra("teldedor.hausaradio.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("teldedor.hausaradio.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the downloaded byte count is
					// shown and the progress bar is left alone.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same TimeFormatter helper before they
						// reach the int-based ProgressBar.
						final int scaledProgress = TimeFormatter.toProgressValue(progressBytes);
						final int scaledTotal = TimeFormatter.toProgressValue(totalBytes);
						// Update download progress bar
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							// The bar stays visible while progress is below the total and hides
							// when they meet; for example, 50 of 100 is visible and 100 of 100 is
							// gone.
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Download cancelled - update UI
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromFileName != null && fromFileName.length() > 0 && fromFileName.equals(getCurrentFile())) {
					setStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("teldedor.hausaradio.FileDownloader.broadcast.ERROR".equals(action)) {
				// Download error - update UI
				final String fromFileName = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromFileName != null && fromFileName.length() > 0 && fromFileName.equals(getCurrentFile())) {
					final String messageText = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
					if (messageText != null && messageText.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, messageText));
					} else {
						setStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	// Stores the new cache state, together with the current playback position when known
	private void autoStartPlayback(String uri, CacheState cacheState) {
		if (uri != null && cacheService != null && playlist != null) {
			int seekToMillis;
			// -1 marks "no live position" when the audio service is unbound; in that case only the
			// status is stored and the previously saved position is kept.
			if (audioService != null) {
				seekToMillis = audioService.getCurrentPosition();
			} else {
				seekToMillis = -1;
			}
			if (seekToMillis != -1) {
				cacheService.setPositionAndStatus(uri, seekToMillis, cacheState);
				return;
			}
			cacheService.setStatus(uri, cacheState);
		}
	}

	/**
	 * Lazily finds the current-time label and sets its text; the call does nothing if the layout
	 * lacks it.
	 */
	private void setCurrentTime(String timeString) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false while the cache service is unbound. Any state other than queued, downloading,
	 * downloaded or playing, for example CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(String fileName) {
		if (cacheService == null) {
			return false;
		}
		final CacheState cacheState = cacheService.getStatus(fileName);
		final boolean canDownload = (cacheState != CacheState.QUEUED &&
			cacheState != CacheState.DOWNLOADING &&
			cacheState != CacheState.DOWNLOADED &&
			cacheState != CacheState.PLAYING);
		return canDownload;
	}

	/**
	 * True only in the DOWNLOADING state; a queued file does not count, unlike in
	 * isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}
		final CacheState cacheState = cacheService.getStatus(fileName);
		return (cacheState == CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}
		final CacheState cacheState = cacheService.getStatus(fileName);
		return (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
	}

	/**
	 * Does nothing without a playlist or when the index has no item, so trackIndex changes only
	 * for a real episode.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;
				final String title = item.title;
				final String descriptionText = item.description;
				String dateText = "";
				if (item.date != null && item.date.length() > 0) {
					// A parsed date is shown relative to now, with minute resolution and
					// abbreviated text; a date that cannot be parsed is shown as the raw feed
					// string.
					Date rssDate = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (rssDate != null) {
						dateText = DateUtils.getRelativeTimeSpanString(rssDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView titleElement = (TextView) findViewById(R.id.title_text);
				if (titleElement != null) {
					titleElement.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown one-based; for example, trackIndex 0 in a 12-item
					// playlist fills x_of_y with 1 and 12.
					String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				// A null description is replaced by the no_description string, so the field is
				// never left showing the previous episode's text.
				TextView descriptionElement = (TextView) findViewById(R.id.description_text);
				if (descriptionElement != null) {
					if (descriptionText != null) {
						descriptionElement.setText(descriptionText);
					} else {
						descriptionElement.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = (View) findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Status, progress-bar visibility and the saved seek position all come from the
				// cache service and change nothing while it is unbound.
				updateStatus(item.uri);
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreProgress(item.uri);

				// The item duration is in seconds and the seek bar works in milliseconds; for
				// example, 1800 seconds gives a maximum of 1,800,000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Menu visibility and the play/pause state are refreshed last, after trackIndex
				// already points at the new item.
				updateGotoItem();
				updateMenuItems();
				syncWithService();

				// Track item viewed
				getActivityTitleForAnalytics();
				String podcastName = AppIdentity.getActivityName(this, podcastId);
				// The analytics category combines the podcast name from podcastId with a fixed
				// prefix, for example "Podcast (name)", and the event label is the episode title.
				String categoryName = "Podcast" + " (" + podcastName + ")";
				Analytics.logEvent(categoryName, "Show Track", title);
			}
		}
	}

	/**
	 * Applies the bound service's playback state, following the same branches as the STATE_CHANGED
	 * receiver but without its track-match check; it does nothing while unbound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();
			setControlsPlaying(isPlaying);
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startTitleBlink();
				setStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopTitleBlink();
				setStatus(CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startTitleBlink();
				setStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startTitleBlink();
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
							// Network file - preparing
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Only positive saved positions are applied, so a stored 0 leaves the seek bar as it is.
	 */
	private void restoreProgress(String fileName) {
		if (cacheService != null) {
			int loadedPosition = cacheService.getPosition(fileName);
			if (loadedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(loadedPosition);
				setCurrentTime(TimeFormatter.formatMillis(loadedPosition));
			}
		}
	}

	/**
	 * Sets both the seek bar and the time label back to zero, looking up the seek bar first if
	 * needed.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTotalTime(String timeString) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}

	/**
	 * The goto-track item shows only when the service is bound, a track is shown, the service
	 * holds this playlist, and that playlist's current index differs from the shown track; the
	 * menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean visible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True whenever the service holds a playlist equal to this one by isSamePlaylist, whatever its
	 * playback state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu once, and only if
	 * any item changed; onPrepareOptionsMenu then recomputes the same items during the rebuild.
	 */
	private void updateMenuItems() {
		boolean actionsChanged = false;
		if (cacheService != null && playlist != null) {
			final String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = false;
			// Only remote items without a cached copy can offer download or cancel; delete depends
			// on the cached file alone.
			if (item != null && item.isRemote() && !cacheService.hasCachedFile(fileName)) {
				canDownload = true;
			}
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = (canDownload && canDownload(fileName));
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					actionsChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = (canDownload && isDownloading(fileName));
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					actionsChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = cacheService.hasCachedFile(getCurrentFile());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					actionsChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				actionsChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				actionsChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				actionsChanged = true;
			}
		}
		if (actionsChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateStatus(String fileName) {
		if (cacheService != null) {
			setStatus(cacheService.getStatus(fileName));
		}
	}

	/**
	 * STOPPED and READY show an empty status line; every other state shows its localized label.
	 */
	private void setStatus(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Shows free text, such as buffering, progress or error messages, in the same view that
	 * setStatus uses.
	 */
	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * Tracks which way the next blink tick flips the time label.
	 */
	private boolean titleVisible;

	// Toggles the visibility of the current time on each tick
	private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
		public void run() {
			if (timeCurrent != null) {
				// Each tick applies the current flag and then inverts it, so the label alternates
				// between visible and invisible.
				if (titleVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Stops the blinking (playing, stopped, preparing). Needs timeCurrent to be found already. The
	 * time is forced visible so it is not left hidden mid-blink.
	 */
	private void startTitleBlink() {
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blinking of the time, shown while paused.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Created with the activity and used to delay the status refresh after a file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar to the service's live position, then schedules itself again one second
	 * later while playback continues, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// The position is applied only when the service is on this playlist and this
				// track, so another episode's progress never shows here.
				if (isPlaylistPlaying() && audioService.trackIndex == trackIndex) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Receives the AudioService binding and reconciles this screen's playlist with the one the
	 * service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; when get() returns null, the
			// connection is left unmarked.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceConnected = true;

			setupSeekBar();

			// Service playlist provides the current state of the service
			// For details page we only update when the service contains the same playlist
			if (playlist != null) {
				Playlist playlistFromService = audioService.getPlaylist();
				// An empty service gets this playlist as player type 2, so a later play intent
				// indexes the right list.
				if (playlistFromService == null || playlistFromService.size() == 0) {
					// Service does not contain a playlist
					// Load our playlist into the service and reflect playing state
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// With the same playlist, the service's instance is adopted, because its
					// current index and state come from the service.
					if (playlist.isSamePlaylist(playlistFromService)) {
						// Go with what the service is reporting
						playlist = playlistFromService;
					} else {
						// Load current details page into the service unless another playlist is active
						if (playlistFromService.playbackState == AudioService.PlaybackState.Preparing ||
							playlistFromService.playbackState == AudioService.PlaybackState.Playing ||
							playlistFromService.playbackState == AudioService.PlaybackState.Paused) {
								// Another playlist is active; leave the service as it is
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Triggers a menu rebuild so onPrepareOptionsMenu can re-evaluate the goto-track
				// item against the newly bound service.
				supportInvalidateOptionsMenu();
				// A paused service on this exact item starts the blinking time, matching the Paused
				// branch of the receiver.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem pausedItem = playlist.getCurrentItem();
					AudioItem serviceItem = audioService.getCurrentItem();
					if (pausedItem != null && pausedItem.isSameAs(serviceItem)) {
						stopTitleBlink();
					}
				}
			} else {
				// Our playlist was not set (we didn't have one)
				Playlist playlistFromService = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist if it is
				// the internal player's and was created by this class, or by a class whose name
				// contains the stored fragment.
				if (playlistFromService != null && playlistFromService.size() > 0 && audioService.getPlayerType() == 2) {
					// There is a playlist in the AudioService and it is in the Internal player
					String thisClassName = getClass().getName();
					if (thisClassName.equals(playlistFromService.className) || thisClassName.contains(playlistFromService.classNameFragment)) {
						// It is from a Podcast episode list activity (or subclass)
						playlist = playlistFromService;
						// Show the track
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		// Android calls this when the connection is lost, not on unbindService, so the state is
		// cleared here as well as in onStop.
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Receives the AudioCacheService binding, loads the cache indexes, and then refreshes the
	 * status, saved position and menu for the shown item.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceConnected = true;
			if (cacheService != null) {
				// Switches to the shared index first and then merges this podcast's own index into
				// it, the same order onStart uses on restart.
				cacheService.switchTo("audio_cache.dat");
				cacheService.loadAndMerge("Podcast9915_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// When the audio service is already on this track, the saved position is
						// skipped because setupSeekBar shows the live one.
						boolean isAudioServiceTrack = (audioService != null &&
														playlist.isSamePlaylist(audioService.getPlaylist()) &&
														audioService.trackIndex == trackIndex);
						if (!isAudioServiceTrack) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
			cacheService = null;
		}
	};

    /**
     * Always looks the seek bar up again, sets its range and position from either the live service
     * or the saved cache position, and then attaches the drag listener; it does nothing until
     * audioService is bound.
     */
    private void setupSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isAudioServiceTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
			// A prepared service on this same track supplies a millisecond duration and position,
			// and the one-second updater starts only if it is playing.
			if (audioService.isPrepared() && isAudioServiceTrack) {
				// It is the same track so show position
				this.seekBar.setMax(audioService.getDuration());
				String timeString = "0:00";
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.formatMillis(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(timeString);
				timeString = "0:00";
				int duration = audioService.getDuration();
				if (duration > 0) {
					timeString = TimeFormatter.formatMillis(duration);
				}
				setTotalTime(timeString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not prepared/playing so clear progress bar and show position for saved item
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int savedPosition = cacheService.getPosition(item.uri);
					String savedPositionString = "0:00";
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						savedPositionString = TimeFormatter.formatMillis(savedPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(savedPositionString);
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the previous one on each call, so repeated setup never
			// stacks listeners.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on this track, but
					// the position is always saved so the next play starts there through
					// getSeekPosition.
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isAudioServiceTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
						if (isAudioServiceTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setPosition(getCurrentFile(), progress);
						}
					}
				}
			});

			setControlsPlaying(audioService.isPlaying() && isAudioServiceTrack);
		}
	}

	/**
	 * Shows exactly one of play or pause, and points the buttons area's click at the matching
	 * listener so a tap toggles playback.
	 */
	private void setControlsPlaying(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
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

	/**
	 * CacheState.NONE means the cache has no record, so the caller's default is used; an unbound
	 * cache service also returns the default.
	 */
	private CacheState resolveCacheState(final String fileName, final CacheState defaultState) {
		CacheState cacheState = CacheState.NONE;
		if (cacheService != null) {
			cacheState = cacheService.getStatus(fileName);
		}
		if (cacheState != CacheState.NONE) {
			return cacheState;
		}
		return defaultState;
	}

    /**
     * Returns the cached seek bar, looking it up only when the field is null; it can still be null
     * if the layout lacks one.
     */
    private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * Skips ids already in the menu, so the same entry is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, final int itemId, final int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/** Context Menu constants */
	private static final int MENU_PLAYLIST_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_PLAYLIST_DOWNLOAD = 12;
	private static final int MENU_PLAYLIST_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAYLIST_STREAM = 14;
	private static final int MENU_PLAYLIST_PLAY = 15;
	private static final int MENU_PLAYLIST_PAUSE = 16;
	private static final int MENU_PLAYLIST_STOP = 17;
	private static final int MENU_PLAYLIST_REWIND = 18;
	private static final int MENU_PLAYLIST_DELETE = 19;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Nothing beyond the header is added until both the cache service and a playlist are
		// available.
		if (cacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			// Remote, not yet cached: download, cancel, stream, pause and stop are offered
			// according to the cache state and the service's state for this track.
			if (item != null && item.isRemote() && !cacheService.hasCachedFile(getCurrentFile())) {
				// A web file that we can cache/download
				if (Podcast9915_Episode.downloadsEnabled) {
					if (canDownload(getCurrentFile())) {
						addMenuItem(menu, MENU_PLAYLIST_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_PLAYLIST_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered for both queued and active downloads.
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, MENU_PLAYLIST_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is only offered while the file is not already streaming, downloading, downloaded, playing or paused
				final String fileName = getCurrentFile();
				boolean streamAllowed = false;
				if (cacheService != null) {
					final CacheState cacheState = cacheService.getStatus(fileName);
					streamAllowed = (cacheState != CacheState.STREAMING &&
									cacheState != CacheState.DOWNLOADING &&
									cacheState != CacheState.DOWNLOADED &&
									cacheState != CacheState.PLAYING &&
									cacheState != CacheState.PAUSED);
				}
				if (streamAllowed) {
					addMenuItem(menu, MENU_PLAYLIST_STREAM, R.string.audio_context_menu_stream);
				}
				// Pause needs the service to be on this track and playing; stop also accepts a
				// paused service.
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAYLIST_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_PLAYLIST_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Not a web file that we can cache
				if (audioService == null) {
					if (!(isPlayingThisTrack() && audioService.isPlaying())) {
						addMenuItem(menu, MENU_PLAYLIST_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!(isPlayingThisTrack() && audioService.isPlaying())) {
						addMenuItem(menu, MENU_PLAYLIST_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAYLIST_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_PLAYLIST_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the seek bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_PLAYLIST_REWIND, R.string.audio_context_menu_rewind);
			}
			if (cacheService.hasCachedFile(getCurrentFile())) {
				addMenuItem(menu, MENU_PLAYLIST_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Returns the shown item's URI, or "" when there is no playlist or no item, which every file
	 * comparison in this class treats as no match.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
	}

	/**
	 * Returns NONE while the cache service is unbound, so showTrack then hides the download
	 * progress.
	 */
	private CacheState getCacheState(final String fileName) {
		CacheState cacheState = CacheState.NONE;
		if (cacheService != null) {
			cacheState = cacheService.getStatus(fileName);
		}
		return cacheState;
	}

	/**
	 * True when the service holds this playlist and its track index is the shown one; it says
	 * nothing about whether audio is playing.
	 */
	private boolean isPlayingThisTrack() {
		boolean isPlayingThis = (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex);
		return isPlayingThis;
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown track.
	 */
	private boolean isCurrentTrack() {
		boolean isCurrent = (playlist != null &&
				playlist.getCurrentIndex() == trackIndex);
		return isCurrent;
	}

	/**
	 * Acts only when the service is on this track, and stores PAUSED in the cache before sending
	 * the PAUSE intent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases that break fall through to the Play analytics event after the switch; cases that
		// return skip it.
		switch (item.getItemId()) {
			case MENU_PLAYLIST_PLAY:
				playWithMode(playMode);
				break;

			// Pause is re-checked against the service at selection time, because the menu may be
			// stale.
			case MENU_PLAYLIST_PAUSE:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;

			case MENU_PLAYLIST_STOP:
				if (isPlaylistPlaying()) {
					final Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;

			case MENU_PLAYLIST_REWIND:
				// Rewind seeks the service to 0, saves 0 for the playlist's current item, and
				// resets the seek bar only when that item is the one on screen.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setPosition(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case MENU_PLAYLIST_STREAM:
				playWithMode(PlayerType.STREAM);
				break;

			case MENU_PLAYLIST_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						// A fresh request id stops PendingIntents for different downloads from
						// matching and overwriting one another.
						int pendingIntentId = IdGenerator.next();
						PendingIntent pendingIntent = Podcast9915.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, pendingIntentId);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
						} else {
							final Intent serviceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
							serviceIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
							serviceIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", pendingIntent);
							// Will start playback when file is downloaded
							startService(serviceIntent);
						}
						// Only this path breaks to reach the analytics event; without a playlist
						// or item, the case returns without doing anything.
						break;
					}
				}
				return true;

			case MENU_PLAYLIST_DOWNLOAD:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					final Intent serviceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;

			case MENU_PLAYLIST_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case MENU_PLAYLIST_DELETE:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					// Delete is routed as an intent when the cache service is unbound, keyed by
					// the shown file's URI.
					final Intent serviceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
					startService(serviceIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		// Track Play action
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast9915");
		return true;
	}

	@Override
	// This method is called once the menu is selected
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Handle item selection
		switch (item.getItemId()) {
		// Jumps to the playlist's current index; -1 means nothing is current and the user gets a
		// toast instead.
		case R.id.goto_current_track:
			// Shortcut to currently playing track
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(Podcast9915_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast9915_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		// Starts a plain download, through the bound cache service or a DOWNLOAD intent with
		// autoplay off.
		case R.id.download:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFile(), false);
			} else {
				final Intent serviceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentFile());
			} else {
				final Intent serviceIntent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			return true;
		// Same rewind logic as the context-menu entry.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setPosition(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistPlaying()) {
				final Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		// Builds "title (artist, album, date) uri" from whatever parts exist. For example, artist
		// A with a parsed date gives "title (A, date) uri"; a playlist with no item at trackIndex
		// gives empty text.
		case R.id.share: {
			// The activity title is used only when there is no playlist.
			String shareText = getTitle().toString();
			if (playlist != null) {
				String trackText = "";
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					trackText = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					if (hasArtist || hasAlbum || hasDate) {
						trackText += " (";
						if (hasArtist) {
							trackText += artist;
							if (hasAlbum) {
								trackText += ", " + album;
							}
							if (hasDate) {
								Date rssDate = DateParser.parse(date);
								if (rssDate != null) {
									trackText += ", " + DateUtils.formatDateTime(this, rssDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							trackText += album;
							if (hasDate) {
								Date rssDate = DateParser.parse(date);
								if (rssDate != null) {
									trackText += ", " + DateUtils.formatDateTime(this, rssDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date rssDate = DateParser.parse(date);
							if (rssDate != null) {
								trackText += DateUtils.formatDateTime(this, rssDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackText += ")";
					}
					trackText += " ";
					trackText += audioItem.uri;
				}
				shareText = trackText;
			}
			// Share and preferences break out of the switch to reach the shared startActivity
			// call; every other case returns first.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			break;
		}

		case R.id.preferences:
			// Launch settings activity
			intent = new Intent(this, PodcastPreferences.class);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

    private int toolbarColor;
	/**
	 * Text and icon tint color, overwritten by applyTextColor from the theme or the toolbar
	 * swatch.
	 */
	private int textColor = 0xdfffffff;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != 0xffffffff) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		// Set text color to override the colors in layout files
		applyTextColor(swatchTextColor);
	}

	private void applyTextColor(int newColor) {
		// Without a given color, try to take the theme toolbar color
		if (newColor == 0xffffffff) {
			int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int headerTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = headerTextColor;
			}
		} else {
			textColor = newColor;
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN keeps the icon's shape and replaces its pixels with textColor.
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(textColor);
		}
		TextView timeStatusText = (TextView) findViewById(R.id.status_text);
		if (timeStatusText != null) {
			timeStatusText.setTextColor(textColor);
		}
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(textColor);
		}

		// Set dynamic text color
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast9915_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// save track index
		super.onSaveInstanceState(outState);
		// Saves the shown index so onCreate can restore it after recreation.
		outState.putInt("Track", trackIndex);
	}

    @Override
	public void onStart() {
		// onStart may be called after onCreate or after onStop
		super.onStart();

		// After recreation the playlist is taken again from the shared manager, and the saved
		// index or the intent's TRACK_INDEX is shown.
		if (playlist == null) {
			// Restore playlist in case this activity is recreated
			playlist = Podcast9915_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					// We were launched from an external activity
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// Read on every start, so a changed play-mode preference applies on return from settings.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Only binds here; BIND_AUTO_CREATE creates the service if needed, and it is started
		// later, when playback begins.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
			// Connect to service so we can send commands or get state information
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound with BIND_IMPORTANT; when it is already
		// connected, only its indexes are reloaded.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent serviceIntent = new Intent("teldedor.hausaradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected) {
			if (cacheService != null) {
				cacheService.switchTo("audio_cache.dat");
				cacheService.loadAndMerge("Podcast9915_cache.dat");
			}
		}
		// Setup Receivers
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("teldedor.hausaradio.broadcast.STATE_CHANGED");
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
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("teldedor.hausaradio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
			filter.addAction("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
			filter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
			filter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Does nothing until audioService is bound; onServiceConnected calls it again once the
		// connection arrives.
		setupSeekBar();
    }

    @Override
	public void onResume() {
		// called when activity is visible
		super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// called when activity is stopped
		super.onStop();

		// Asks for the cache state to be saved before the unbind below sets cacheService to null.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinding also covers a bind that was requested but not yet connected, and the flags are
		// reset so onStart binds again.
		if (serviceConnected || serviceBindRequested) {
			// Disconnect from service so that it can be shutdown
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceConnected || cacheBindRequested) {
			// Disconnect from service so that it can be shutdown
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Clearing these cached views forces fresh lookups after the activity restarts.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    @Override
	public String[] getParentClassNamesArray() {
		// Class names are read from arrays.xml
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keeps references to these items so updateGotoItem and updateMenuItems can change their
		// visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto-track item shows when the service holds this playlist and its current index is
		// valid and different from the shown track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrentPlaylist &&
					currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// The download, cancel and delete items are offered only when downloads are enabled, the
		// cache service is bound and a playlist exists; otherwise all three are hidden.
		if (Podcast9915_Episode.downloadsEnabled && cacheService != null && playlist != null) {
			final String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = false;
			if (item != null && item.isRemote() && !cacheService.hasCachedFile(fileName)) {
				canDownload = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(fileName));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateMenuItems, cancel here also shows for queued downloads.
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.hasCachedFile(getCurrentFile()));
			}
		} else {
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
		return super.onPrepareOptionsMenu(menu);
	}

}
