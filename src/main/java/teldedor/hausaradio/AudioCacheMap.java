package teldedor.hausaradio;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache list: one CacheItem per track URI. Thread-safe. When more entries than the
 * capacity are held, the least recently used one is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A map that holds nothing, never used as a working map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheListTask.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (this.size() <= capacity)
                    return false;
                AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(String uri, String path) {
        File file = new File(path);
        if (path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            FileDeleteListener listener = this.deleteListener;
            if (listener != null)
                listener.onFileDeleted(uri, path, success);
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * True when the entry is flagged as having its file in the cache.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.flagged;
    }

    /**
     * The path of the entry's file. A key that is no entry but an absolute path (a CacheItem's
     * fileName) comes back as it is; anything else gives "".
     */
    public synchronized String getPath(String uri) {
        CacheItem item = this.items.get(uri);
        if (item != null)
            return item.fileName;
        return uri != null && new File(uri).isAbsolute() ? uri : "";
    }

    public synchronized void setPath(String uri, String path) {
        this.entry(uri).fileName = path;
    }

    /**
     * A path in the cache folder for the given URI: a hash of the whole URI, then the last part
     * of its path.
     */
    public String makePath(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        name = AudioCacheService.nameFromPath(name).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(this.getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * The cache folder: the app's music folder on external storage, or in internal storage when
     * there is no external storage; "" before any context is known.
     */
    public String getDirectory() {
        Context context = NetworkPolicy.getContext();
        if (context == null)
            return "";
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null)
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        return dir.getPath();
    }

    /**
     * Sets the flag that the entry's file is in the cache.
     */
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        this.entry(uri).flagged = downloaded;
    }

    /**
     * Adds the entries of the other map that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet())
                if (!this.items.containsKey(e.getKey()))
                    this.items.put(e.getKey(), e.getValue());
        }
    }

    /**
     * A copy of the entry, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The cached file's name, or the last part of the URI when there is no file.
     */
    public String getDisplayName(String uri) {
        String path = this.getPath(uri);
        return AudioCacheService.nameFromPath(path.length() > 0 ? path : uri);
    }

    /**
     * The kept playback position in ms, -1 for an unknown URI.
     */
    public synchronized int getPosition(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.position : -1;
    }

    public synchronized void setPosition(String uri, int position) {
        this.entry(uri).position = position;
    }

    public void setPositionAndStatus(String uri, int position, CacheItem.CacheState status) {
        synchronized (this) {
            this.entry(uri).position = position;
        }
        this.setStatus(uri, status);
    }

    /**
     * The status listener hears of the change, outside the lock; setting the same state again
     * is no change.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = this.entry(uri);
            if (item.state == status)
                return;
            item.state = status;
        }
        CacheListTask.StatusListener listener = this.statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Writes every entry; readFrom reads them back.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.flagged);
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown state name.
     */
    synchronized void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.flagged = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.position = in.readInt();
            this.items.put(uri, item);
        }
    }
}
