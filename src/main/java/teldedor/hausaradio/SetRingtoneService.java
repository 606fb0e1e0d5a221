/*
 * Copies one track per request on the IntentService worker thread and makes the copy the default
 * sound. onHandleIntent reads the item and the sound type. copyToSharedStorage opens the source,
 * writes it into the public folder matching the type and registers it in the MediaStore, and the
 * content URI it returns goes to RingtoneManager. From Android Q on, the copy is written through
 * the MediaStore entry itself; before that, a file is written first and an entry pointing at its
 * path is inserted. Any IOException or RuntimeException turns the single result broadcast into
 * ERROR.
 */
package teldedor.hausaradio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset under AUDIO_FOLDER, a local file or a downloaded file from the cache)
 * into shared storage and makes it the ringtone, notification or alarm sound of RINGTONE_TYPE
 * (a RingtoneManager type); broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "teldedor.hausaradio.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "teldedor.hausaradio.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "teldedor.hausaradio.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Without AUDIO_ITEM the item is null, so copyToSharedStorage throws a
        // NullPointerException, which the catch below reports as ERROR; without RINGTONE_TYPE the
        // ringtone type is used.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action starts as success and is switched only in the catch; the broadcast carries
        // just this action and no extras.
        String action = BROADCAST_RINGTONE_SET;
        try {
            Uri uri = copyToSharedStorage(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // A SecurityException comes without the permission to write system settings.
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Copies the track into the folder of its sound type and adds it to the MediaStore. */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String source;
        InputStream in;
        if (item.isAsset()) {
            source = item.getAssetPath(folder);
            in = getAssets().open(source);
        } else {
            // A remote track must already be downloaded; a null cache path means it is not, and it
            // is reported as a missing file.
            source = item.isLocal() ? item.uri : AudioService.getCachedFile(item.uri);
            if (source == null) {
                throw new FileNotFoundException(item.uri);
            }
            in = new FileInputStream(source);
        }
        String name = AudioCacheService.nameFromPath(source);
        // Alarm and notification types get their own folders, and any other type value falls to
        // the ringtones folder; for example, TYPE_NOTIFICATION gives DIRECTORY_NOTIFICATIONS.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An extension that MimeTypeMap does not know leaves the MIME column unset rather than
        // null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // At most one of these flags is true; for a type other than the three, all three stay
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // copy closes the MediaStore output stream, and the input is closed by the finally
                // below.
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // DATA links the entry to the written path, which is also what the delete below
            // matches on.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A copy set before replaces its own entry.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Moves the stream in 8192-byte chunks until read returns -1; it closes out even when a read
     * or write fails, but leaves in to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
