/*
 * Reads a saved cache list back into an AudioCacheMap and registers it with AudioCacheService
 * under the file's name, on the IntentService worker thread. Each request ends in one local
 * broadcast whose action suffix gives the outcome, with FILENAME and MERGE_AND_DELETE passed back
 * to the caller. AudioCacheUpdater also calls read when no map is registered for its list.
 */
package teldedor.hausaradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache list file (app-private, as AudioCacheSaver writes it), registers the map under
 * the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map uses the default capacity and has no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.readFrom(in);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("teldedor.hausaradio.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheLoader.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent i = new Intent("teldedor.hausaradio.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FILENAME", filename);
        // Passed back unchanged; false when the request had no such extra.
        i.putExtra("teldedor.hausaradio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("teldedor.hausaradio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
