package teldedor.hausaradio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (or local) audio file, given by its uri.
 */
public class AudioInfoTask extends TrackInfoTask<String, TrackInfo> {

    public AudioInfoTask(Listener listener) {
        super(listener);
    }

    public AudioInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // No such file, or not one the retriever can read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(info);
    }
}
