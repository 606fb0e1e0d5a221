package teldedor.hausaradio;

/**
 * Receives the tags an AudioInfoTask or AssetInfoTask read.
 */
public interface TrackInfoCallback {
    /** info is null when the file's tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
