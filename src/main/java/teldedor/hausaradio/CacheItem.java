package teldedor.hausaradio;

import android.content.Context;

/**
 * One entry of the audio cache: the cached file's path, whether the file counts as downloaded,
 * the entry's state and the playback position kept for it.
 */
public class CacheItem {

    /**
     * States of a cache entry. The names are sent in broadcasts and written to the cache file.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * Text for a status line.
         */
        public String getLabel(Context context) {
            return context.getString(this.labelRes);
        }
    }

    /**
     * Path of the cached file, "" when none was set.
     */
    public String fileName = "";
    public boolean flagged;
    public CacheState state = CacheState.NONE;
    int position;

    /**
     * A new record with no file, not flagged, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = this.fileName;
        item.flagged = this.flagged;
        item.state = this.state;
        item.position = this.position;
        return item;
    }
}
