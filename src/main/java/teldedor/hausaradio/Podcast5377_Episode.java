/*
 * Shows a single podcast episode taken from a shared playlist. It provides play/pause buttons, a
 * seek bar with elapsed and total time, a status line, a download progress bar, and option and
 * context menus for downloading, cancelling, deleting, rewinding, stopping and sharing. onStart
 * binds two services: the audio player, which plays tracks, and the audio cache, which stores
 * downloaded files and saved positions. It also registers three local broadcast receivers; onStop
 * undoes all of this. The fields playlist and trackIndex identify the episode on screen, and every
 * receiver ignores broadcasts whose file URI is not that episode's. Playback is started by sending
 * PLAY intents to AudioService that carry the track index, player type 2 and the seek-bar position
 * in milliseconds.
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

public class Podcast5377_Episode extends AndromoActivity {

	/**
	 * Shared by every instance of this activity; it is used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved. onCreate looks the value up from the app identity, and showTrack
	 * puts it into the analytics label.
	 */
	int podcastId = -1;
	/**
	 * Zero-based index into playlist of the episode on screen, or -1 when none is chosen. Only
	 * showTrack changes it, and only when the playlist really has an item at that index. It is
	 * saved under the key "Track".
	 */
	private int trackIndex = -1;

	private int toolbarColor;
	/**
	 * ARGB colour used to tint the icons and texts in the controls. The alpha byte 0xDF gives
	 * about 87% opacity. applyColorTheme replaces it.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;

	private boolean shareEnabled = true;

	/**
	 * Gates the download, cancel and delete options in onPrepareOptionsMenu and the two download
	 * entries in the context menu.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * Either taken from Podcast5377_PlaylistManager or replaced by the service's own Playlist
	 * object when both describe the same playlist. In the second case getCurrentIndex reflects
	 * what the service is playing.
	 */
	private Playlist playlist;

	private AudioService audioService;
	/**
	 * True only after onServiceConnected received a non-null service. serviceBindRequested records
	 * that bindService was already called, so onStart does not bind twice and onStop still unbinds
	 * before the connection arrives.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Replaced in onStart by the user's default play mode. It is used by the play button and by
	 * context entry 15.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * A no-argument Handler posts to the looper of the thread that creates the activity, here the
	 * UI thread. It is used for the delayed status refresh after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on each blinker tick to alternate the elapsed-time label between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView statusView;

	private ProgressBar downloadProgress;

	/**
	 * Looks the view up lazily. onStop clears seekBar, so after a restart the first call finds the
	 * view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * The cache's own state wins unless it is NONE. Example: the cache reports DOWNLOADED while
	 * playback is Playing, so DOWNLOADED is shown. If the cache reports NONE, or no cache service
	 * is bound, playingState (here PLAYING) is returned.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState playingState) {
		CacheItem.CacheState state = audioCacheService != null
				? audioCacheService.getStatus(url)
				: CacheItem.CacheState.NONE;
		return state != CacheItem.CacheState.NONE ? state : playingState;
	}

	/**
	 * Pass -1 to derive the colour from the foreground of the toolbar theme. If that theme
	 * attribute does not resolve (id 0), the previous toolbarIconColor is kept. SRC_IN keeps each
	 * icon's shape but replaces its colour with the tint.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			toolbarIconColor = color;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * startService runs on every call so the service always receives the PLAY intent. When a
	 * binding already exists, onServiceConnected will not fire again, so the seek bar is refreshed
	 * here instead.
	 */
	private void startAndBindService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Skips an id that is already in the menu, so a context-menu entry is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem existing = menu.findItem(id);
		if (existing == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label. The view
	 * lookup is cached in statusView until onStop clears it.
	 */
	private void showCacheStatus(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			CharSequence text;
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				text = "";
			} else {
				text = state.getLabel(this);
			}
			statusView.setText(text);
		}
	}

	/**
	 * The bar hides itself once current reaches max. Example: current 2,000, max 5,000 leaves it
	 * visible; current 5,000, max 5,000 hides it.
	 */
	private void updateDownloadProgress(int currentProgress, int maxProgress) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(maxProgress);
			downloadProgress.setProgress(currentProgress);
			downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Takes the state from a broadcast and uses the same branches as syncWithService, which reads
	 * it from the service. In Preparing, "buffering" appears only for a remote item that has no
	 * cached file.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			showCacheStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote()) {
					if (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Needs a file URI, a bound cache and a playlist, otherwise it does nothing. The player's
	 * position is stored together with the state when it is available. Without a bound audio
	 * service the position is -1, so only the state is saved.
	 */
	private void saveCacheStatus(String fromUri, CacheItem.CacheState state) {
		if (fromUri != null && audioCacheService != null && playlist != null) {
			int position = audioService != null ? audioService.getCurrentPosition() : -1;
			if (position != -1) {
				audioCacheService.setPositionAndStatus(fromUri, position, state);
			} else {
				audioCacheService.setStatus(fromUri, state);
			}
		}
	}

	/**
	 * Does nothing unless trackIndex is valid. Local and asset items always play directly. Remote
	 * items that are not live streams play from the cached file if one exists. Without a cached
	 * file they stream when mode is STREAM, or start a download if canDownload allows it. Live
	 * streams take none of these branches. A remote item with no bound cache only produces a
	 * toast.
	 */
	private void playTrack(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Player type 2 is the marker this screen looks for: AudioServiceReceiver drops
				// state broadcasts of any other type, and onServiceConnected adopts the service's
				// playlist only when its type is 2.
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocal() || audioItem.isAsset()) {
					Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					serviceIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
					// The seek bar holds milliseconds, so the track resumes where the bar stands.
					// The same value is written to the cache so the position outlives this
					// activity.
					int seekTo = getSeekPosition();
					serviceIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setPosition(audioItem.uri, seekTo);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAndBindService(serviceIntent);
				} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasCachedFile(audioItem.uri)) {
							Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(),
									AudioService.class);
							serviceIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							serviceIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTo);
							audioCacheService.setPosition(audioItem.uri, seekTo);
							// The status reads STREAMING only if the service is already streaming
							// this same file; otherwise the cached copy is reported as PLAYING.
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);
							startAndBindService(serviceIntent);
						} else if (mode == PlayerType.STREAM) {
							Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PLAY", null, getApplicationContext(),
									AudioService.class);
							serviceIntent.putExtra("teldedor.hausaradio.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							serviceIntent.putExtra("teldedor.hausaradio.extra.SEEK_TO", seekTo);
							audioCacheService.setPosition(audioItem.uri, seekTo);
							// The status reads PLAYING only if the service is already playing a
							// cached copy of this file; otherwise the start of a stream is shown
							// as STREAMING.
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
									? CacheItem.CacheState.PLAYING
									: CacheItem.CacheState.STREAMING);
							startAndBindService(serviceIntent);
						} else if (canDownload(audioItem.uri)) {
							String fromUri = audioItem.uri;
							if (fromUri != null && fromUri.length() > 0) {
								// The position is saved before the download starts so later
								// playback resumes at the seek-bar value. A false return from
								// downloadFile is reported with a toast.
								if (NetworkPolicy.isStorageAvailable()) {
									audioCacheService.setPosition(audioItem.uri, getSeekPosition());
									if (!audioCacheService.downloadFile(fromUri, true)) {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG
										).show();
									}
								} else {
									Toast.makeText(
											this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG
									).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible at a time. The surrounding container gets the
	 * listener for the opposite action, so tapping anywhere on the controls toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when no cache service is bound. Otherwise any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows a new download, including NONE, CANCELLED and
	 * ERROR.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(url);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Fills every episode view for index i. If getItem returns null, nothing changes, not even
	 * trackIndex. The end of the method refreshes the download state, seek position, total time,
	 * menus and play state, then logs an analytics event.
	 */
	private void showTrack(int i) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null) {
				trackIndex = i;
				String title = audioItem.title;
				String description = audioItem.description;
				String dateText = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					// A parseable date is shown relative to now at minute resolution, with
					// abbreviated units and month. A date that cannot be parsed is shown as the
					// raw feed string.
					Date itemDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (itemDate != null) {
						dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = audioItem.date;
					}
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The index is zero-based, so index 0 in a 12-item playlist is formatted with
					// the arguments 1 and 12.
					String trackDisplay = getString(
							R.string.x_of_y,
							trackIndex + 1,
							playlist.size()
					);
					if (trackView != null) {
						trackView.setText(trackDisplay);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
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
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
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
				// The download bar is hidden unless this episode is downloading, so a bar left
				// over from another episode disappears.
				updateCacheStatus(audioItem.uri);
				if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSeekProgress(audioItem.uri);
				// The item's duration is in seconds and the seek bar works in milliseconds.
				// Example: 95 s gives a max of 95000 and a total-time label formatted from 95
				// seconds.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				updateGoToCurrentTrackItem();
				updateDownloadMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppIdentity.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(url);
		return (state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Compares against the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(url);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Requires both the same playlist and the service's trackIndex equal to the one on screen.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
	}

	/**
	 * A null or empty URI never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	private CacheItem.CacheState getCacheState(String url) {
		return audioCacheService != null
				? audioCacheService.getStatus(url)
				: CacheItem.CacheState.NONE;
	}

	/**
	 * Acts only when the service is on this playlist and this track. The cache is marked PAUSED
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if (playingThisTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
				}
				Intent serviceIntent = new Intent("teldedor.hausaradio.audio.action.PAUSE", null, getApplicationContext(),
						AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Returns 0 when the seek bar view is absent, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Callers compare
	 * against it, and isCurrentFile rejects empty values.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null) {
				return currentTrack.uri;
			}
		}
		return "";
	}

	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(url);
			showCacheStatus(state);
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
	 * Only a positive saved position is applied. A position of 0 leaves the bar and label as they
	 * were.
	 */
	private void restoreSeekProgress(String url) {
		if (audioCacheService != null) {
			int position = audioCacheService.getPosition(url);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}

	/**
	 * The item should be visible when the service plays this playlist but the episode on screen is
	 * not the playlist's current track. The menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGoToCurrentTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean shouldBeVisible = (audioService != null && trackIndex != -1
										&& isPlayingPlaylist() && !isCurrentTrack());

			if (visible != shouldBeVisible) {
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Without a bound cache or a playlist, all three items are hidden. Otherwise download and
	 * cancel apply only to remote items that are not yet cached, and delete applies only to cached
	 * remote items. The menu is invalidated once, and only if any item changed.
	 */
	private void updateDownloadMenuItems() {
		boolean	needsInvalidate = false;

		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		} else {
			String currentUrl = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(currentUrl);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && canDownload(currentUrl);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && isDownloading(currentUrl);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUri());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needsInvalidate = true;
				}
			}
		}

		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Reads the state directly from the bound service, for use when no state broadcast has
	 * arrived, such as after showTrack. It does nothing without a service.
	 */
	private void syncWithService() {
		if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()) {
						if (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the bar and the elapsed label to the start position.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The view is looked up again on every call rather than through getSeekBar. When the service
	 * is prepared and on this track, max and progress come from the player in milliseconds, and
	 * polling starts after 1 s if it is playing. Otherwise the position saved in the cache is
	 * shown. Nothing happens until a seek bar exists and the service is bound.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
										 && (audioService.trackIndex == trackIndex));

			if (audioService.isPrepared() && isCurrentPlaylist) {
				seekBar.setMax(audioService.getDuration());
				int msec = audioService.getCurrentPosition();
				if (msec > 0) {
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormatter.formatMillis(msec));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int msec = audioCacheService.getPosition(audioItem.uri);
					if (msec > 0) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.formatMillis(msec));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags are handled. The player seeks only when it is on this track, but the
			// label and the cached position are updated either way, so the next play starts at the
			// dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = ((playlist != null
													 && playlist.isSamePlaylist(audioService.getPlaylist()))
													 && (audioService.trackIndex == trackIndex));

						if (isCurrentPlaylist) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null) {
							audioCacheService.setPosition(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Buttons show pause only when the service is playing this very track; another playing
			// track leaves the play button visible.
			boolean isPlaying = audioService.isPlaying() && isCurrentPlaylist;
			updatePlayPauseButtons(isPlaying);

		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's reference can yield null. In that case the connection is ignored and
			// serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			setupSeekBar();
			// Reconciles playlists. If the service has none or an empty one, it gets this screen's
			// playlist. If both describe the same playlist, this screen adopts the service's
			// object. If they differ, the service's playlist is replaced only when it is not
			// preparing, playing or paused, so active playback elsewhere is not interrupted.
			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
				} else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing
						&& audioPlaylist.playbackState != AudioService.PlaybackState.Playing
						&& audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Resumes the paused-time blink when the service is paused on exactly the item
				// shown here.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of its own, this screen adopts the service's playlist. This
				// happens only for player type 2 when the recorded class name matches this
				// activity, and the current track is then shown.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = Podcast5377_Episode.this.getClass().getName();
					if (className.equals(audioPlaylist.className) || className.contains(audioPlaylist.classNameFragment)) {
						playlist = audioPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The shared cache file is selected first and the podcast-specific file merged into
			// it. The screen then refreshes the status and menus. The saved position is restored
			// only when the service is not on this track, because setupSeekBar already took that
			// position from the player.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast5377_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
								|| audioService.trackIndex != trackIndex) {
							restoreSeekProgress(audioItem.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Receives local broadcasts from the audio service. Every branch checks that the event
	 * concerns the episode on screen before changing any view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.hausaradio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("teldedor.hausaradio.extra.STATE");
				int type = intent.getIntExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("teldedor.hausaradio.extra.CURRENT_ITEM");
				// A state change from another player type, without an item, or for a different
				// track puts the controls into their stopped look and returns.
				if (type != 2 || playlist == null
						|| audioItem == null || playlist.getCurrentIndex() != trackIndex
						|| !audioItem.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				// The extra must be the name of a PlaybackState constant; Enum.valueOf throws for
				// a null or unknown name.
				applyPlaybackState(AudioService.PlaybackState.valueOf(state));
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
					updateGoToCurrentTrackItem();
				}
			} else if ("teldedor.hausaradio.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("teldedor.hausaradio.extra.FILE");
				// Position updates for other files are ignored. Matching ones move the bar and
				// label and are saved to the cache so they persist.
				if (isCurrentFile(fileUri)) {
					int pos = intent.getIntExtra("teldedor.hausaradio.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setPosition(fileUri, pos);
					}
				}
			} else if ("teldedor.hausaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("teldedor.hausaradio.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field, so the comparison uses the qualified field. The
				// new track is shown only when it differs from the one on screen.
				int trackIndex = intent.getIntExtra("teldedor.hausaradio.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast5377_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("teldedor.hausaradio.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Follows a download of the current episode's file through progress, cancellation and error
	 * broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("teldedor.hausaradio.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("teldedor.hausaradio.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y" and the bar follows, converted
					// by TimeFormatter.toProgressValue because ProgressBar takes ints. With a
					// total of 0 (unknown), only the bytes so far are shown and the bar is left
					// alone.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("teldedor.hausaradio.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					String errorMsg = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
					// A non-empty error message from the broadcast is shown verbatim inside the
					// error string; otherwise the generic ERROR label is used.
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache events. LOADED is filtered by cache file name; every other action is
	 * filtered by the current episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.hausaradio.AudioCache.broadcast.LOADED".equals(action)) {
				String fileUri = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
				if (fileUri != null && (fileUri.equals("audio_cache.dat")
						|| fileUri.equals("Podcast5377_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					// Both a finished download and a file that was already cached end the same
					// way: the bar is hidden, the menus are refreshed and the status is shown and
					// saved as DOWNLOADED.
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					saveCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// "Deleted" stays on screen for 4.5 s. The status is then rebuilt from the
					// player (playing or paused) or, failing that, from the cache, and the menus
					// are refreshed to offer download again.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(
							Podcast5377_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG
					).show();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMsg = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String url = intent.getStringExtra("teldedor.hausaradio.extra.FILE");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					String status = intent.getStringExtra("teldedor.hausaradio.extra.STATUS");
					if (status != null) {
						// The extra must be the name of a CacheState constant; Enum.valueOf throws
						// otherwise.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						showCacheStatus(state);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Polls the player once per second. It reschedules itself only while playing, so a paused
	 * track gets one final update and the loop then ends. The bar moves only when the service is
	 * on this track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isCurrentPlaylist = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
												 && (audioService.trackIndex == trackIndex));

					if (isCurrentPlaylist) {
						int msec = audioService.getCurrentPosition();

						if (msec > 0) {
							seekBar.setProgress(msec);
							setCurrentTime(TimeFormatter.formatMillis(msec));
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
		}
	};

	/**
	 * Each tick shows or hides the elapsed-time label according to blinkVisible and then flips the
	 * flag. Ticks are skipped until the label view has been looked up.
	 */
	private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Makes the label visible again so a stop in mid-blink never leaves it hidden. Nothing happens
	 * before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plays in the mode loaded from preferences in onStart and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Podcast5377_Episode.this.playTrack(playerMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast5377");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Podcast5377_Episode.this.pausePlayback();
		}
	}

	/**
	 * Keeps references to the four dynamic items so that updateDownloadMenuItems and
	 * updateGoToCurrentTrackItem can toggle them without searching the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes visibility each time the menu is prepared. "Go to current track" needs the
	 * service on this playlist, a current index other than -1 and a different track on screen.
	 * Download items additionally need downloadsEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(serviceHasPlaylist && currentTrackIndex != -1
												&& currentTrackIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(currentUrl);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUri()));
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int titleId;
		// Download and delete call the bound cache service directly. Without a binding they send
		// an intent instead, so the action still reaches the service.
		switch (item.getItemId()) {
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUri());
				} else {
					intent = new Intent("teldedor.hausaradio.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						titleId = R.string.no_current_track;
						Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
					}
				} else {
					titleId = R.string.error_no_playlist;
					Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
				}
				return true;

			// Rewind and stop act only when the service holds this playlist. Rewind resets the
			// saved position of the playlist's current item, and it resets the on-screen bar only
			// if that item is the one shown.
			case R.id.rewind:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setPosition(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (isPlayingPlaylist()) {
					intent = new Intent(
							"teldedor.hausaradio.audio.action.STOP", null,
							getApplicationContext(), AudioService.class
					);
					startService(intent);
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.share:
				// Builds "title (artist, album, date) uri", leaving out empty parts and a date
				// that cannot be parsed. Example: artist "A", no album and a parseable date give
				// "Ep (A, <abbreviated date>) <uri>". Without a playlist the activity title is
				// shared.
				String sharedText = "";
				String activityTitle = getTitle().toString();
				String shareText = activityTitle;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						sharedText = audioItem.title;

						boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
						boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
						boolean hasDate = (audioItem.date != null && audioItem.date.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							sharedText += " (";
							if (hasArtist) {
								sharedText += audioItem.artist;
								if (hasAlbum) {
									sharedText += ", " + audioItem.album;
								}
								if (hasDate) {
									Date date = DateParser.parse(audioItem.date);
									if (date != null) {
										sharedText += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								sharedText += audioItem.album;
								if (hasDate) {
									Date date = DateParser.parse(audioItem.date);
									if (date != null) {
										sharedText += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(audioItem.date);
								if (date != null) {
									sharedText += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							sharedText += ")";
						}
						sharedText += " ";
						sharedText += audioItem.uri;
					}
					shareText = sharedText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The menu is built only when the cache is bound and a playlist exists. Not-yet-cached remote
	 * items get download, cancel, stream, pause and stop entries as their state allows. Other
	 * items get play, pause and stop. Rewind and delete are added for both kinds.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(getCurrentFileUri());
			if (isDownloadable) {
				if (downloadsEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean canBeStreamed = false;
				String url = getCurrentFileUri();
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(url);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canBeStreamed = (state != CacheItem.CacheState.STREAMING
								 && state != CacheItem.CacheState.DOWNLOADING
								 && state != CacheItem.CacheState.DOWNLOADED
								 && state != CacheItem.CacheState.PLAYING
								 && state != CacheItem.CacheState.PAUSED);
				}
				if (canBeStreamed) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}


				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no bound service, isPlayingCurrentTrack returns false, so the condition
				// holds and Play is added without touching audioService.
				if (audioService == null) {
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the bar has moved past zero; the bar may be null after
			// onStop.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasCachedFile(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int id = item.getItemId();
		// Entries 14, 15 and entry 11 with a found item leave the switch with break and reach the
		// analytics log after it. Every other entry returns right away.
		switch (id) {
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh notification id gets its own PendingIntent, which the cache
						// service can use to start playback of this track once the download
						// finishes.
						int notificationId = IdGenerator.next();
						PendingIntent playIntent = Podcast5377.createPlayPendingIntent(
								this, playlist, trackIndex, audioItem.title, notificationId
						);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
						} else {
							intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", true);
							intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;

			case 12:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("teldedor.hausaradio.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case 14:
				playTrack(PlayerType.STREAM);
				break;

			case 15:
				playTrack(playerMode);
				break;

			case 16:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlayingPlaylist()) {
					intent = new Intent("teldedor.hausaradio.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setPosition(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUri());
				} else {
					intent = new Intent(
							"teldedor.hausaradio.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class
					);
					intent.putExtra("teldedor.hausaradio.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast5377");
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Reuses this activity for a new episode. It adopts the manager's current playlist when there
	 * is one and shows TRACK_INDEX when the extra is present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist activePlaylist = Podcast5377_PlaylistManager
					.getCurrentPlaylist();
			if (activePlaylist != null) {
				playlist = activePlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The index is restored in onCreate, and the episode is shown again once the playlist is
		// available.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast5377_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps the id declared on the inflated layout's root instead of giving it the
			// stub's id.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Both buttons and their container get a context menu, so a long press opens the entries
		// built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = AppIdentity.getActivityIndex(
					this,
					"teldedor.hausaradio.Podcast5377"
			);
		}

		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast5377_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyColorTheme(-1);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5377_activity_title);
	}


	/**
	 * A colour of -1 leaves the control and header backgrounds unchanged. The title text colour is
	 * passed on, and -1 there makes applyColorTheme fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout infoLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (infoLayout != null) {
				infoLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(titleTextColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Resolves the playlist and track first, so the service connections find them. The cache
	 * service is started before it is bound so it can keep running on its own. When the cache is
	 * already bound, the two cache files are reloaded, because onServiceConnected will not run
	 * again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast5377_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The player is only bound here, not started. playTrack starts it with a PLAY intent when
		// the user asks.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("teldedor.hausaradio.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("teldedor.hausaradio.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("teldedor.hausaradio.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(
					intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
			);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast5377_cache.dat");
		}

		// Each receiver is registered once per start; onStop unregisters it and clears the field
		// so the next onStart registers it again.
		if (audioReceiver == null) {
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

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter(
					"teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADED"
			);
			fileDownloaderFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("teldedor.hausaradio.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		// Shows whatever position is known at this point. onServiceConnected calls it again once
		// the player is bound.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Asks the cache to persist its positions and states before the binding is dropped.
		AudioCacheService.requestSave(this, audioCacheService);
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cached views are cleared so that the next lookup finds them again after a restart.
		statusView = null;
		seekBar = null;
	}

}
