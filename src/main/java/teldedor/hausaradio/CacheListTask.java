package teldedor.hausaradio;

/**
 * Read-only view of the audio cache, as list adapters use it.
 */
public interface CacheListTask {

    int getPosition(String uri);

    CacheItem.CacheState getStatus(String uri);

    /**
     * Told of each status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
