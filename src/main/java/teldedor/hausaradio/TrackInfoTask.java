package teldedor.hausaradio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch what the track-info dialog shows: a live stream's
 * status (BadHtmlTask) or a file's tags (AudioInfoTask, AssetInfoTask). A cancelled task reports
 * nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a task's result on the main thread. */
    public interface Listener {
        /** The stream's status, or FetchResult.empty() when there is none to show. */
        void onFetched(FetchResult result);

        /**
         * Called before onFetched(FetchResult.empty()) when a status page fetch fails: text is
         * the stream uri, code one of BadHtmlTask's ERROR_ codes.
         */
        default void onError(String text, int code) {
        }
    }

    final Listener listener;
    private final TrackInfoCallback callback;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    TrackInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    /**
     * Hands a tag task's tags on: to a TrackInfoCallback as they are, to a Listener as
     * FetchResult.empty(), since tags do not fit a FetchResult.
     */
    void deliver(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        } else {
            listener.onFetched(FetchResult.empty());
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
