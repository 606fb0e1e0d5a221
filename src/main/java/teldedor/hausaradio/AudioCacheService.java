/*
 * Runs as an Android service that owns the current AudioCacheMap, sends download, delete, load and
 * save work to other services by explicit intents, and reports the results to the app over local
 * broadcasts. Requests go out through startDownload, deleteCache, loadFile, loadAndMerge and
 * startSaver. Results come back through four inner receivers registered in onCreate, which update
 * the map, the pending-download set and the foreground counter, then rebroadcast them under this
 * service's own actions. A static registry maps cache filenames to maps, so the static helpers can
 * find a map by its name. Comparing the last change time with the last save time decides whether a
 * save is needed, and savingFilename and loadingFilename stop the same save or load from being
 * started twice while it is still running.
 */
package teldedor.hausaradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This local Service handles API calls to related services on behalf of other client
 * components, allowing them to interact asynchronously over Broadcasts. Importantly,
 * it handles switching between multiple AudioCache files in use.
 */
public class AudioCacheService extends Service implements CacheListTask {

    // These fields are set in an intent that starts this service
    public static final String ACTION_START = "teldedor.hausaradio.AudioCache.action.START";
    /**
     * onStartCommand reads these actions. START and SET_ITEM are accepted but do nothing; the
     * others lead to a save, a load, a download or a deletion.
     */
    public static final String ACTION_SET_ITEM = "teldedor.hausaradio.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "teldedor.hausaradio.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "teldedor.hausaradio.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "teldedor.hausaradio.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "teldedor.hausaradio.AudioCache.action.LOAD_CACHE";

    // These values are returned in a broadcast intent from this service
    public static final String BROADCAST_LOADED = "teldedor.hausaradio.AudioCache.broadcast.LOADED";
    /**
     * Every broadcast built in this class adds CATEGORY_DEFAULT, so a receiver's IntentFilter must
     * list that category for it to match.
     */
    public static final String BROADCAST_SAVED = "teldedor.hausaradio.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "teldedor.hausaradio.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "teldedor.hausaradio.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent for cancelled downloads, saves and loads alike; broadcastCancelled puts the same value
     * into both FILENAME and FROM_URI, so for a download it is a URI and for a save or load it is
     * a cache filename.
     */
    public static final String BROADCAST_CANCELLED = "teldedor.hausaradio.AudioCache.broadcast.CANCELLED";
    /**
     * Sent from cacheStatusListener each time the current map reports a status change, with the
     * status enum name and the key.
     */
    public static final String BROADCAST_STATUS_CHANGE = "teldedor.hausaradio.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent by startDownload when overwrite is off, the key is already cached and the recorded file
     * still exists on disk, so no download is started.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "teldedor.hausaradio.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent either with an empty FILE and no message (broadcastError) or with a FILE, a FROM_URI
     * and an ERROR_MESSAGE (broadcastErrorMessage).
     */
    public static final String BROADCAST_ERROR = "teldedor.hausaradio.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "teldedor.hausaradio.AudioCache.broadcast.DELETED";

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so they can
     * run only after the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and outlives onDestroy within the process. It is
     * created lazily by registerCache as a ConcurrentHashMap and stays null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * An empty value means no cache file has been chosen yet; switchTo then keeps the entries
     * already gathered instead of saving first.
     */
    private String currentFilename = "";
    /**
     * A filename to load once the running save ends. The save receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it loads that name.
     */
    private String queuedFilename = "";

    /**
     * Set from saveStartTime when a matching SAVED broadcast arrives; hasChangesSinceSave compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;

    /**
     * Time at which the save in progress was started.
     */
    private long saveStartTime;

    /**
     * Updated by every status change and by each completed load or merge, so a later saveIfChanged
     * sees the data as unsaved.
     */
    private long lastChangeTime;

    /**
     * Name of the save now running, or empty. startSaver will not start a second save of the same
     * name, and only a saver broadcast with this name is acted on.
     */
    private String savingFilename;

    /**
     * Name of the regular load now running, or empty. loadFile skips a repeat request for this
     * name, and the loader receiver clears it when the load ends.
     */
    private String loadingFilename;

    /**
     * Counts the startDownload calls that raised the foreground notification. onDownloadFinished
     * lowers it and leaves the foreground state once it reaches zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs handed to FileDownloader whose result has not yet been handled. It is kept null instead
     * of empty, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, it receives each status change after the local broadcast has been sent.
     */
    private CacheListTask.StatusListener externalListener;

    /**
     * Matches the capacity given to the field initializer of cache below, so a map created later
     * has the same size as the first one.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Called by the map with the result of a file deletion: success sends BROADCAST_DELETED, and
     * failure sends BROADCAST_ERROR with a localized message that contains the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = (fromUri, toPath, success) -> {
        if (success)
            AudioCacheService.this.broadcastDeleted(fromUri, toPath);
        else
            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
    };

    /**
     * Built when the instance is constructed, before onCreate, so at first it has no status
     * listener; onCreate attaches cacheStatusListener. onDestroy sets it to null, after which the
     * public getters return their default values.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, this.deleteListener);

    /**
     * Stamps lastChangeTime first, so any status change marks the data as unsaved, then broadcasts
     * the new status and key, and finally forwards them to externalListener.
     */
    private CacheListTask.StatusListener cacheStatusListener = (filename, status) -> {
        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.STATUS", status.name());
        i.putExtra("teldedor.hausaradio.extra.FILE", filename);
        AudioCacheService.this.broadcastManager.sendBroadcast(i);
        if (AudioCacheService.this.externalListener != null)
            AudioCacheService.this.externalListener.onStatusChanged(filename, status);
    };

    /**
     * Each call raises the counter by one and posts under the same notification id, so repeated
     * downloads share a single foreground notification that is updated in place.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads += 1;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves through the given service if it is running, otherwise through a start command
     * (static: does not require a reference to running service)
     */
    static void requestSave(Context context, AudioCacheService svc) {
        // With a running instance the changed-only save happens directly. Otherwise a start
        // command carries ONLY_IF_CHANGED, and onStartCommand applies the same hasChangesSinceSave
        // test in whatever instance receives it.
        if (svc != null) {
            svc.saveIfChanged();
        } else {
            Intent i = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            i.putExtra("teldedor.hausaradio.extra.ONLY_IF_CHANGED", true);
            context.startService(i);
        }
    }


    /**
     * Hands a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater. It returns without doing anything if the filename, the key or the path is
     * null or empty.
     */
    static void sendSetDownloaded(AudioCacheService cacheService, String filename, String key, String path, Intent intent) {
        if (filename == null || filename.isEmpty())
            return;
        if (key == null || key.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;
        Intent di = new Intent("teldedor.hausaradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, cacheService.getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // The original extras, such as the autoplay flag and intent, are copied first, so the
            // three putExtra calls that follow overwrite any copied extras with the same keys.
            di.putExtras(intent.getExtras());
        }
        di.putExtra("teldedor.hausaradio.extra.AUDIO_CACHE_FILENAME", filename);
        di.putExtra("teldedor.hausaradio.extra.KEY", key);
        di.putExtra("teldedor.hausaradio.extra.PATH", path);
        // A foreground-service start, as the downloader and saver starts also are, so the updater
        // can run while the app is in the background.
        ContextCompat.startForegroundService(cacheService, di);
    }


    /**
     * Registers the map under the given filename, or removes the entry when the map is null
     * (static: does not require a reference to running service)
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so no map can be stored under an empty key.
        if (filename == null || filename.length() <= 0)
            return;
        if (AudioCacheService.cacheRegistry == null)
            AudioCacheService.cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>(); // Thread-safe
        if (AudioCacheService.cacheRegistry != null) {
            // A null map removes the name, so a later getCache for that name returns null.
            if (map != null)
                AudioCacheService.cacheRegistry.put(filename, map);
            else
                AudioCacheService.cacheRegistry.remove(filename);
        }
    }


    /**
     * Stores a lasting flag in private SharedPreferences under "notfound_" plus the filename;
     * apply writes it asynchronously. No method in this class clears the flag, and loadAndMerge
     * skips any file that has it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Returns false for a null or empty name and for names that were never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return false;
        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Starts AudioCacheSaver for the given name, after registering the map under that same name,
     * so the registry holds the map named in the intent. Null or empty names, null maps and a
     * repeat of the save already running are ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (map == null)
            return;
        // A request for the file already being saved is dropped, not queued. A different name
        // replaces savingFilename, and from then on broadcasts about the earlier save no longer
        // match and are ignored.
        if (filename.equals(this.savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, map);
        intent.putExtra("teldedor.hausaradio.extra.FILENAME", filename);
        this.savingFilename = filename;
        // Recording the start time rather than the end time keeps changes made during the save
        // counted: with a save started at 100, a change at 150 and SAVED at 200, lastSaveTime
        // becomes 100, which is below 150, so hasChangesSinceSave stays true.
        this.saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered under filename the current one. If none is registered, it makes and
     * registers a fresh map and asks for a load from disk. reuseOldEntries copies the previous
     * map's entries into the one that becomes current.
     */
    private void setCurrentCache(String filename, boolean reuseOldEntries) {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            AudioCacheMap oldCache = this.cache;
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteListener);
            // The fresh map gets the status listener but keeps the delete listener passed to its
            // constructor.
            this.cache.statusListener = this.cacheStatusListener;
            if (reuseOldEntries && oldCache != null)
                this.cache.mergeFrom(oldCache);
            AudioCacheService.registerCache(filename, this.cache);
            // Registering before starting the load means the name already resolves to the fresh
            // map while the load is still running.
            this.loadFile(filename);
        } else {
            // A map found in the registry may have been made elsewhere, so both listeners are
            // attached before it is used.
            map.deleteListener = this.deleteListener;
            map.statusListener = this.cacheStatusListener;
            // The merge is skipped when the registered map is already the current object, for
            // example when the LOADED handler calls this for the file whose fresh map is still
            // registered.
            if (reuseOldEntries && this.cache != null && map != this.cache)
                map.mergeFrom(this.cache);
            this.cache = map;
        }
        // Set last in both branches, after the map has been swapped.
        this.currentFilename = filename;
    }

    /**
     * Merges the loaded cache of the given file into the current one, then deletes that file
     * (static: does not require a reference to running service)
     */
    static boolean mergeCache(AudioCacheService cacheService, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        if (filename.equals(cacheService.currentFilename))
            return false;
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null)
            return false;
        if (map != null) {
            map.deleteListener = cacheService.deleteListener;
            map.statusListener = cacheService.cacheStatusListener;
            // The loaded map takes in the current map's entries and then replaces it, and it is
            // re-registered under currentFilename, so from now on the same object serves the
            // current file.
            if (map != cacheService.cache && cacheService.cache != null)
                map.mergeFrom(cacheService.cache);
            cacheService.cache = map;
            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cache);
        }
        // getFileStreamPath resolves the name in the app's private files directory. The file is
        // deleted on a background task whose result is ignored.
        File f = cacheService.getFileStreamPath(filename);
        final String path = f.getAbsolutePath();
        if (f.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {
                    // The result is not needed here
                }
            }).execute(new String[]{path});
        }
        // Marking the file as not found keeps loadAndMerge from asking for the file again after it
        // has been merged and deleted.
        AudioCacheService.markNotFound(cacheService, filename);
        // Removing the old name from the registry makes getCache(filename) return null from here
        // on; the map itself stays registered under the current name.
        if (filename != null && filename.length() > 0)
            if (AudioCacheService.cacheRegistry != null)
                AudioCacheService.cacheRegistry.remove(filename);
        return true;
    }

    /**
     * Returns the map registered under the given filename, if any
     * (static: does not require a reference to running service)
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before any registration has happened, and for
        // names that are not registered.
        if (filename == null || filename.length() <= 0)
            return null;
        if (AudioCacheService.cacheRegistry != null)
            return AudioCacheService.cacheRegistry.get(filename);
        return null;
    }

    /**
     * Returns -1 when there is no current map, which is the case after onDestroy.
     */
    @Override
    public final int getPosition(String fromUri) {
        if (this.cache != null)
            return this.cache.getPosition(fromUri);
        else
            return -1;
    }

    /**
     * Like the other setters here, this does nothing when there is no current map.
     */
    public final void setPosition(String fromUri, int position) {
        if (this.cache != null)
            this.cache.setPosition(fromUri, position);
    }

    public final void setPositionAndStatus(String fromUri, int position, CacheItem.CacheState status) {
        if (this.cache != null)
            this.cache.setPositionAndStatus(fromUri, position, status);
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (this.cache != null)
            this.cache.setStatus(fromUri, status);
    }

    /**
     * Saves the current map under the current name only when it has unsaved changes. If no
     * filename has been chosen yet, startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (this.hasChangesSinceSave()) {
            this.startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Registers the current map under the current name before saving, so the saver finds the map
     * that is actually in use even if the registry entry for that name had changed.
     */
    private void persistCurrent() {
        AudioCacheService.registerCache(this.currentFilename, this.cache);
        this.saveCache(this.currentFilename);
    }

    /**
     * Always writes this.cache, whatever name is given, so ACTION_SAVE_CACHE with another filename
     * stores the current map under that name.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * The test is strictly greater than: equal times, including the initial 0 and 0, count as no
     * change.
     */
    private boolean hasChangesSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on API 26 and later, then
     * reused. Later setters change this shared builder, so a value such as progress stays on the
     * next notification unless it is set again; startDownload resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set is created on first use; adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<String>();
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Drops the set once it is empty, which keeps the rule that an empty pending set is stored as
     * null.
     */
    static void removePendingDownload(AudioCacheService svc, String fromUri) {
        if (svc.pendingDownloads == null)
            return;
        svc.pendingDownloads.remove(fromUri);
        if (svc.pendingDownloads.isEmpty())
            svc.pendingDownloads = null;
    }

    /**
     * Safe to call with a null URI or with no pending set; both give false.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FROM_URI", fromUri);
        i.putExtra("teldedor.hausaradio.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FROM_URI", fromUri);
        i.putExtra("teldedor.hausaradio.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Never overwrites and passes no autoplay intent, so a finished download with autoPlay true
     * has no intent to send.
     */
    public final boolean downloadFile(String fromUrl, boolean autoPlay) {
        return this.startDownload(fromUrl, false, autoPlay, null);
    }

    /**
     * Returns true when a download was started, is already pending, or is not needed because the
     * cached file exists. Returns false when there is no map, the URI is null or empty, or
     * NetworkPolicy does not allow downloads.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A pending URI returns at once without raising the foreground counter, so each download
        // balances exactly one later onDownloadFinished call.
        if (this.isPending(fromUri))
            return true;
        Notification n = this.getNotificationBuilder()
                .setContentText("")
                .build();
        // The foreground count rises for every call that passes the pending check; the early
        // returns below lower it again.
        this.showForegroundNotification(n);
        // A missing map or an empty URI falls through to the onDownloadFinished call at the end,
        // which undoes the counter increase just made.
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.cache.isCached(fromUri)) {
                String path = this.cache.getPath(fromUri);
                // A key that is marked as cached but whose recorded file has gone is downloaded
                // again to a newly made path.
                if (new File(path).exists()) {
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(fromUri, path);
                    // No download was started, so the counter increase is undone here before
                    // returning true.
                    AudioCacheService.onDownloadFinished(this);
                    return true;
                }
            }
            // When downloads are not allowed the status is left as it was, and the method returns
            // false after the counter has been lowered.
            if (NetworkPolicy.isDownloadAllowed()) {
                this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(this.cache.getDirectory());
                // The result of mkdirs is ignored; the directory may already exist.
                cacheDir.mkdirs();
                String path = this.cache.makePath(fromUri);
                // The path is stored in the map before the intent is built, so the TO_PATH extra
                // below reads the stored path.
                this.cache.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("teldedor.hausaradio.extra.FROM_URI", fromUri);
                intent.putExtra("teldedor.hausaradio.extra.TO_PATH", this.cache.getPath(fromUri));
                intent.putExtra("teldedor.hausaradio.extra.ACCEPT_HEADER", "audio/*"); // NON-NLS
                intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY", autoPlay);
                // The cache filename goes with the request so that the downloader receiver can
                // tell whether the result belongs to the current cache or has to go to
                // AudioCacheUpdater.
                intent.putExtra("teldedor.hausaradio.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("teldedor.hausaradio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("teldedor.hausaradio.extra.OVERWRITE", overwrite);
                // Tells the downloader which content types to refuse, so that an HTML response is
                // not saved as audio.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html"); // NON-NLS
                intent.putStringArrayListExtra("teldedor.hausaradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                AudioCacheService.this.startService(intent);
                // Added after the service start, so the DOWNLOADING, DOWNLOADED, CANCELLED and
                // ERROR handlers treat this URI as pending and lower the counter for it.
                this.addPendingDownload(fromUri);
                return true;
            }
        }
        AudioCacheService.onDownloadFinished(this);
        return false;
    }

    /**
     * Reports NONE when there is no current map.
     */
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (this.cache != null)
            return this.cache.getStatus(fromUri);
        else
            return CacheItem.CacheState.NONE;
    }

    /**
     * Empty when there is no current map.
     */
    public final String getCacheDirectory() {
        if (this.cache != null)
            return this.cache.getDirectory();
        else
            return "";
    }

    /**
     * Changes the map's downloaded flag for the key; it does not touch any file on disk.
     */
    public final void setFlagged(String fromUri, boolean flagged) {
        if (this.cache != null)
            this.cache.setDownloaded(fromUri, flagged);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FILENAME", filename);
        i.putExtra("teldedor.hausaradio.extra.FROM_URI", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Used when no message is available; the FILE extra is empty, so receivers cannot tell which
     * item failed.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FILE", "");
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Puts the same value into FILE and FROM_URI, so listeners keyed on either extra match.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.ERROR_MESSAGE", message);
        i.putExtra("teldedor.hausaradio.extra.FILE", filename);
        i.putExtra("teldedor.hausaradio.extra.FROM_URI", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FROM_URI", filename);
        i.putExtra("teldedor.hausaradio.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Starts AudioCacheLoader for a regular load. Empty names and a repeat of the load already
     * running are ignored; the loader receiver clears loadingFilename when the load ends.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(this.loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("teldedor.hausaradio.extra.FILENAME", filename);
        this.loadingFilename = filename;
        AudioCacheService.this.startService(intent);
        // A queued load is satisfied by this call, so the queue is cleared and the save receiver
        // does not load the same file again.
        if (filename.equals(this.queuedFilename))
            this.queuedFilename = "";
    }

    /**
     * Loads the specified file and merges the information it contains into the current cache.
     * @param filename The file from which cache information is to be merged.
     * @see #loadFile
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() <= 0)
            return;
        if (AudioCacheService.isMarkedNotFound(this, filename))
            return;
        if (filename.equals(this.currentFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("teldedor.hausaradio.extra.FILENAME", filename);
        intent.putExtra("teldedor.hausaradio.extra.MERGE_AND_DELETE", true); // If not found, still mark not found even if not loaded
        AudioCacheService.this.startService(intent);
    }

    /**
     * Switches to the cache of the given file, saving the current one first if there is one.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename))
                    return;
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.setCurrentCache(filename, true);
                    return;
                }
                // Saving before the switch writes the outgoing cache under its own name, because
                // startSaver is given this.cache while currentFilename is still the old name.
                this.persistCurrent();
            }
            // Also reached when there is no current map, as after onDestroy, in which case there
            // is nothing to save or merge.
            this.setCurrentCache(filename, false);
        }
    }

    /**
     * Sends a cancel only for keys in QUEUED or DOWNLOADING state. The pending set and the counter
     * are updated later, when the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if (fromUri == null || fromUri.length() <= 0)
            return;
        if (this.cache == null)
            return;
        CacheItem.CacheState status = this.cache.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("teldedor.hausaradio.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("teldedor.hausaradio.extra.FROM_URI", fromUri);
            intent.putExtra("teldedor.hausaradio.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("teldedor.hausaradio.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            this.startService(intent);
        }
    }

    /**
     * Deletes the cached file of the given item, if there is one.
     *
     * @param filename The item whose cached file is to be deleted
     * @return whether or not deletion was initiated
     */
    public final boolean deleteCache(String filename) {
        if (this.cache == null || filename == null || filename.length() <= 0)
            return false;
        if (!NetworkPolicy.isDownloadAllowed())
            return false;
        if (!this.cache.isCached(filename))
            return false;
        final String path = this.cache.getPath(filename);
        // With a null or empty recorded path nothing is changed, yet the method still returns
        // true.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // Captured so that the callback updates the map in which the deletion began, even
                // if the current cache is switched before the deletion finishes.
                final AudioCacheMap map = this.cache;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        // Runs after the deletion finishes and uses the map that was current when
                        // the deletion started.
                        if (success) {
                            map.setDownloaded(filename, false);
                            map.setStatus(filename, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(filename, path);
                        } else
                            AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(new String[]{path});
            } else {
                // When the file is already gone, the flags are reset at once and no DELETED
                // broadcast is sent.
                this.cache.setDownloaded(filename, false);
                this.cache.setStatus(filename, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (this.cache != null)
            return this.cache.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    /**
     * Answers whether the map contains the key at all, using contains, whereas hasCachedFile asks
     * isCached; the two can give different answers for the same key.
     */
    public final boolean isDownloaded(String fromUri) {
        if (this.cache != null)
            return this.cache.contains(fromUri);
        else
            return false;
    }

    public final boolean hasCachedFile(String fromUri) {
        if (this.cache != null)
            return this.cache.isCached(fromUri);
        else
            return false;
    }

    public final String getFilePath(String fromUri) {
        if (this.cache != null)
            return this.cache.getPath(fromUri);
        else
            return "";
    }

    public final String getDisplayName(String fromUri) {
        if (this.cache != null)
            return this.cache.getDisplayName(fromUri);
        else
            return "";
    }

    /**
     * Lowers the counter and clamps it at zero, so extra calls cannot make it negative. Example:
     * two downloads raise it to 2; the first result brings it to 1 and the notification stays; the
     * second brings it to 0, which triggers a changed-only save and removes the notification.
     */
    static void onDownloadFinished(AudioCacheService svc) {
        svc.activeDownloads -= 1;
        if (svc.activeDownloads <= 0) {
            svc.activeDownloads = 0;
            svc.saveIfChanged();
            svc.stopForeground(true);
        }
    }

    /**
     * Takes the part after the last '/' and looks for a '\\' only when there is no '/'. Example:
     * "/a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", a name with no separator is returned
     * whole, and null gives "".
     */
    static String nameFromPath(String path) {
        if (path == null)
            return "";
        int li = path.lastIndexOf('/');
        if (li < 0)
            li = path.lastIndexOf('\\');
        if (li >= 0)
            return path.substring(li + 1);
        else
            return path;
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * NetworkPolicy gets its context first because startDownload and deleteCache ask it for
     * permission. broadcastManager has to exist before any receiver is registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkPolicy.setContext(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must be the "audio_cache" used by getNotificationBuilder; on API 26 and
        // later a notification on a channel that does not exist is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the explicit NotificationChannel (API 26+)
            NotificationChannel ch = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW); // Non-sound-emitting
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            this.notificationManager.createNotificationChannel(ch);
        }
        // Also replaces the shared EMPTY map, so that listeners and later changes are never
        // attached to that shared object.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteListener);
        this.cache.statusListener = this.cacheStatusListener;
        // Each receiver is registered only when its field is null, so a second call does not
        // register it twice; onDestroy clears the fields after unregistering.
        if (this.downloaderReceiver == null) {
            // The filter lists all five FileDownloader results, and the category is required
            // because those broadcasts carry CATEGORY_DEFAULT.
            IntentFilter intentFilter = new IntentFilter("teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.hausaradio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = this.new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("teldedor.hausaradio.AudioCacheSaver.broadcast.SAVED");
            updaterFilter.addAction("teldedor.hausaradio.AudioCacheSaver.broadcast.CANCELLED");
            updaterFilter.addAction("teldedor.hausaradio.AudioCacheSaver.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = this.new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, updaterFilter);
                // Resets save state together with registration, so no save from before creation
                // blocks startSaver.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("teldedor.hausaradio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("teldedor.hausaradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("teldedor.hausaradio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("teldedor.hausaradio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = this.new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Resets load state together with registration, so no earlier load blocks
                // loadFile.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("teldedor.hausaradio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("teldedor.hausaradio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("teldedor.hausaradio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = this.new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    /**
     * The receivers are unregistered first, so results that arrive after this point are not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a final changed-only save while the map and currentFilename are still set.
        this.saveIfChanged();
        if (this.cache != null) {
            // Detaches the listeners because the map may stay in the static registry, and later
            // changes to it would otherwise call into this destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Handles start commands by action; each branch uses the extras of the intent, and missing
     * extras fall back to defaults.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Nothing
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
            // A save without a filename falls back to the current file; if there is none either,
            // startSaver ignores the empty name.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                filename = this.currentFilename;
            // ONLY_IF_CHANGED, as set by requestSave, skips the save when nothing changed since
            // the last one.
            boolean onlyIfChanged = intent.getBooleanExtra("teldedor.hausaradio.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangesSinceSave())
                this.saveCache(filename);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
            // A load without a filename falls back to the current file, the same way saves do.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                filename = this.currentFilename;
            this.loadFile(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // Nothing
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUrl = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("teldedor.hausaradio.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT");
            // Downloads started from an intent share the pending check and foreground counting of
            // direct calls.
            this.startDownload(fromUrl, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUrl = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
            this.deleteCache(fromUrl); // Possible return value would be whether or not the deletion-initiation was successful, but we ignore that here
        }
        return Service.START_NOT_STICKY; // Not recreated if the process is killed
    }

    /**
     * Receives FileDownloader results. A result is handled when it was requested for the current
     * cache file, or when the current map contains its URI; other results are skipped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("teldedor.hausaradio.extra.AUDIO_CACHE_FILENAME");
            // A null filename in the result never counts as current.
            boolean current = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if ("teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // The DOWNLOADING and DOWNLOADED tests are separate if statements, but an
                    // intent has only one action, so at most one of them runs.
                    if (current || AudioCacheService.this.cache.contains(fromUrl)) {
                        String path = intent.getStringExtra("teldedor.hausaradio.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI as pending even if it was started elsewhere, so its final
                        // result lowers the counter here.
                        AudioCacheService.this.addPendingDownload(fromUrl);
                        Intent i = new Intent();
                        i.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("teldedor.hausaradio.extra.FROM_URI", fromUrl);
                        i.putExtra("teldedor.hausaradio.extra.TO_PATH", path);
                        AudioCacheService.this.broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("teldedor.hausaradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (current || AudioCacheService.this.cache.contains(fromUrl)) {
                        String path = intent.getStringExtra("teldedor.hausaradio.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the flag.
                        AudioCacheService.this.cache.setDownloaded(fromUrl, true);
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingAutoPlayIntent = intent.getParcelableExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT");
                            if (pendingAutoPlayIntent != null) // Null value means auto-play is not desired
                                try {
                                    // A cancelled PendingIntent is ignored; the download is still
                                    // recorded and broadcast.
                                    pendingAutoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }
                        // Worked out before the removal, because isPending always returns false
                        // once the URI has been removed.
                        boolean callFinished = current || AudioCacheService.this.isPending(fromUrl);
                        AudioCacheService.removePendingDownload(AudioCacheService.this, fromUrl);
                        AudioCacheService.this.broadcastDownloaded(fromUrl, path);
                        if (callFinished)
                            AudioCacheService.onDownloadFinished(AudioCacheService.this);
                    }
                    // A result for another cache file is passed on to AudioCacheUpdater even if
                    // the current map also holds the URI, so that file records the download too.
                    if (!current) {
                        String path = intent.getStringExtra("teldedor.hausaradio.extra.TO_PATH");
                        AudioCacheService.sendSetDownloaded(AudioCacheService.this, filename, fromUrl, path, intent);
                    }
                }
            } else if ("teldedor.hausaradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                if (!current && !AudioCacheService.this.cache.contains(fromUrl))
                    return;
                // Missing byte counts default to 0.
                long progressBytes = intent.getLongExtra("teldedor.hausaradio.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("teldedor.hausaradio.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("teldedor.hausaradio.extra.TO_PATH"); // The path targeted for download
                String notificationText = path != null ? AudioCacheService.nameFromPath(path) : "";
                Notification n = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(notificationText)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the foreground notification id, so progress updates the foreground
                // notification in place instead of posting a second one.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
            } else if ("teldedor.hausaradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                if (!current && !AudioCacheService.this.cache.contains(fromUrl))
                    return;
                AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                AudioCacheService.this.broadcastCancelled(fromUrl);
                // The counter is lowered only for results that match the current file or a pending
                // URI, which are the cases where startDownload raised it.
                if (current || AudioCacheService.this.isPending(fromUrl)) {
                    AudioCacheService.removePendingDownload(AudioCacheService.this, fromUrl);
                    AudioCacheService.onDownloadFinished(AudioCacheService.this);
                }
            } else if ("teldedor.hausaradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                if (!current && !AudioCacheService.this.cache.contains(fromUrl))
                    return;
                AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                String errorMsg = intent.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE");
                // A message from the downloader is passed on with the URI; without one, the
                // generic error with an empty FILE is sent.
                if (errorMsg != null && errorMsg.length() > 0) {
                    AudioCacheService.this.broadcastErrorMessage(fromUrl, errorMsg);
                } else
                    AudioCacheService.this.broadcastError();
                if (current || AudioCacheService.this.isPending(fromUrl)) {
                    AudioCacheService.removePendingDownload(AudioCacheService.this, fromUrl);
                    AudioCacheService.onDownloadFinished(AudioCacheService.this);
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results and acts only on the save named in savingFilename. All
     * three outcomes clear it and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this branch moves lastSaveTime, so after a cancelled or failed save the changes
            // still count as unsaved and a later saveIfChanged tries again.
            if ("teldedor.hausaradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The save time is the time at which this save was started.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.BROADCAST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("teldedor.hausaradio.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(i);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // The queued load runs only after the save ends, so the file is not read
                        // while it is being written.
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("teldedor.hausaradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The cancellation is passed on under BROADCAST_CANCELLED with the cache
                    // filename in both extras.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("teldedor.hausaradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. MERGE_AND_DELETE marks replies to loadAndMerge, and all
     * other replies belong to loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.hausaradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("teldedor.hausaradio.extra.MERGE_AND_DELETE", false)) {
                        // The merge is broadcast as loaded only when mergeCache succeeded, so a
                        // missing registry entry or the current file ends here without a
                        // broadcast.
                        if (AudioCacheService.mergeCache(AudioCacheService.this, filename)) {
                            // Stamping the change time makes the merged entries count as unsaved,
                            // so the next saveIfChanged writes them out.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // Adopts whatever map is now registered for the current file and
                            // copies the entries gathered while the load was running into it.
                            AudioCacheService.this.setCurrentCache(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedFilename))
                                AudioCacheService.this.queuedFilename = "";
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                        } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("teldedor.hausaradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("teldedor.hausaradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                if (intent.getBooleanExtra("teldedor.hausaradio.extra.MERGE_AND_DELETE", false)) {
                    // A merge source that does not exist is marked as not found, so loadAndMerge
                    // does not ask for it again.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    // A regular load that found no file is reported as a generic error, and only
                    // if it is the load now running.
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("teldedor.hausaradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
                // Errors from merge loads are not reported; only the regular load now running is.
                if (!intent.getBooleanExtra("teldedor.hausaradio.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads passed on by sendSetDownloaded. KEY is the
     * download URI, and PATH is where the file was written.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.hausaradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("teldedor.hausaradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("teldedor.hausaradio.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("teldedor.hausaradio.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // The autoplay extras arrive here because sendSetDownloaded copied the
                        // downloader's extras into the updater request.
                        PendingIntent pendingAutoPlayIntent = intent.getParcelableExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT");
                        if (pendingAutoPlayIntent != null) // Null value means auto-play is not desired
                            try {
                                pendingAutoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    // Only a pending URI lowers the counter. Either way the download is announced,
                    // so listeners learn about it even when it belonged to another cache file.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.removePendingDownload(AudioCacheService.this, key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.onDownloadFinished(AudioCacheService.this);
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("teldedor.hausaradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast; they only end a pending download
                // so that the foreground counter can reach zero.
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    if (AudioCacheService.this.isPending(filename)) {
                        AudioCacheService.removePendingDownload(AudioCacheService.this, filename);
                        AudioCacheService.onDownloadFinished(AudioCacheService.this);
                    }
                }
            } else if ("teldedor.hausaradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("teldedor.hausaradio.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    if (AudioCacheService.this.isPending(filename)) {
                        AudioCacheService.removePendingDownload(AudioCacheService.this, filename);
                        AudioCacheService.onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
        }
    }
}
