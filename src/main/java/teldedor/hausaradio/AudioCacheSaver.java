/*
 * Writes the map registered under a file name to that app-private file, as a foreground
 * IntentService, and broadcasts SAVED or ERROR. Its static helpers, buildNotification and write,
 * are shared with AudioCacheUpdater. write streams the map through AudioCacheMap.writeTo into
 * "<name>.tmp" and renames that over the list only after the stream is closed.
 */
package teldedor.hausaradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Foreground service: writes the map registered under FILENAME to that app-private file, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's short foreground jobs, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // "audio_cache" is the notification channel id, which must match the channel
        // AudioCacheService uses.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Writes through a temporary file, so a failed write keeps the previous list.
     */
    static boolean write(Context context, String filename, AudioCacheMap map) {
        // getFileStreamPath resolves the same private file that openFileInput in
        // AudioCacheLoader.read opens.
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                map.writeTo(out);
            } finally {
                // Closing flushes the buffered bytes before the rename; an IOException from close
                // also lands in the catch.
                out.close();
            }
            // The result is whether the rename succeeded.
            return temp.renameTo(file);
        } catch (IOException e) {
            // Only the partial temporary file is removed; the previous list stays as it was.
            temp.delete();
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, so the service stays in the foreground while it works
        // through its queued intents.
        this.startForeground(R.id.audio_cache_saver_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A file name with no registered map is reported as ERROR without touching the file.
        boolean saved = map != null && AudioCacheSaver.write(this, filename, map);
        Intent i = new Intent("teldedor.hausaradio.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
