package teldedor.hausaradio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. For now it only keeps the playlists the playlist managers hand over from
 * their worker threads.
 */
public class AudioService extends Service {

    /** The player's state; Playlist.playbackState keeps a copy of it. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** The playlist last loaded fresh from its file by a playlist manager. */
    static volatile Playlist loadedPlaylist;
    /** The base playlist of the last expansion by a playlist manager. */
    static volatile Playlist expandedPlaylist;

    /** Called on a manager's worker thread after a FRESH load. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called on a manager's worker thread after EXPANDED, with the playlist it expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
