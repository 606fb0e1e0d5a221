package teldedor.hausaradio;

import android.view.ContextMenu;

/**
 * What a screen gives EpisodeAdapter to hear about its rows.
 */
public final class EpisodeListCallbacks {
    private EpisodeListCallbacks() {
    }

    public interface EpisodeClickListener {
        /** position is the playlist index of the tapped row. */
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        /** Fills the context menu of the row at this playlist index. */
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }
}
