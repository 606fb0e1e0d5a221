/*
 * Marks one track as downloaded in a named cache list and saves that list. onHandleIntent takes
 * the map registered under AUDIO_CACHE_FILENAME, else reads it with AudioCacheLoader.read, else
 * starts an empty map when the file does not exist. It then registers the map, records the path,
 * the downloaded flag and the DOWNLOADED status, writes it with AudioCacheSaver.write, and
 * broadcasts the result.
 */
package teldedor.hausaradio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service: records a download that finished for a cache list other than the current
 * one (SET_DOWNLOADED: KEY downloaded at PATH in AUDIO_CACHE_FILENAME), saves that list, then
 * broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's notification builder, under this service's own notification id.
        this.startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request with any other action is dropped and gets no broadcast.
        if (intent == null || !"teldedor.hausaradio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("teldedor.hausaradio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("teldedor.hausaradio.extra.KEY");
        String path = intent.getStringExtra("teldedor.hausaradio.extra.PATH");
        boolean saved = false;
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null)
                map = AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
            // With no file yet, the list starts empty at the default capacity.
            map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        } catch (IOException e) {
            // An unreadable file leads to an ERROR broadcast and is left unwritten.
            map = null;
        }
        if (map != null) {
            // After registering, getCache for this file name returns this same map.
            AudioCacheService.registerCache(filename, map);
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // If a status listener is set, setStatus tells it of the change; a map just read or
            // created has none.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.write(this, filename, map);
        }
        Intent i = new Intent("teldedor.hausaradio.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.KEY", key);
        // PATH, AUTOPLAY and AUTOPLAY_INTENT are sent only on success; ERROR carries only KEY.
        if (saved) {
            i.putExtra("teldedor.hausaradio.extra.PATH", path);
            i.putExtra("teldedor.hausaradio.extra.AUTOPLAY", intent.getBooleanExtra("teldedor.hausaradio.extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; a missing extra is put as
            // null.
            i.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
