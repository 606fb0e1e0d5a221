package teldedor.hausaradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a screen's playlist, one per item, the current track's row activated. A row's
 * adapter position is its playlist index. Podcast rows also show the episode's date and, from the
 * cache source, its cache state and the position playback resumes at.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {

    /** Marks a screen that shows its playlist through this adapter. */
    public interface AdapterPlaylistListener {
    }

    /** Marks a screen whose rows show the state of the audio cache. */
    public interface AdapterCacheListener {
    }

    private final LayoutInflater inflater;
    private final EpisodeListCallbacks.EpisodeClickListener clickListener;
    private final EpisodeListCallbacks.ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheListTask cacheSource;

    public EpisodeAdapter(Context context, EpisodeListCallbacks.EpisodeClickListener clickListener,
            EpisodeListCallbacks.ContextMenuListener contextMenuListener, Playlist playlist,
            int rowLayout) {
        this(context, clickListener, contextMenuListener, playlist, null, rowLayout);
    }

    /** cacheSource may be null: the rows then show no cache state. */
    public EpisodeAdapter(Context context, EpisodeListCallbacks.EpisodeClickListener clickListener,
            EpisodeListCallbacks.ContextMenuListener contextMenuListener, Playlist playlist,
            CacheListTask cacheSource, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayout = rowLayout;
    }

    public void setCacheSource(CacheListTask cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The playlist item at this position, null if there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        if (holder.date != null) {
            show(holder.date, formatDate(holder.itemView.getContext(), item.date));
        }
        if (holder.status != null) {
            show(holder.status, cacheText(holder.itemView.getContext(), item.uri));
        }
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The feed date as a date of the calendar, or as the feed gives it when it can't be read. */
    private static String formatDate(Context context, String text) {
        Date date = DateParser.parse(text);
        if (date == null) {
            return text;
        }
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The cache state's label, followed by the position playback resumes at, if any. */
    private String cacheText(Context context, String uri) {
        if (cacheSource == null) {
            return "";
        }
        String text = cacheSource.getStatus(uri).getLabel(context);
        int position = cacheSource.getPosition(uri);
        if (position > 0) {
            text = (text + " " + TimeFormatter.formatMillis(position)).trim();
        }
        return text;
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        /** Podcast rows only. */
        final TextView date;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            date = (TextView) row.findViewById(R.id.date_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
