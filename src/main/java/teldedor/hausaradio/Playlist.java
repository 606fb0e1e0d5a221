package teldedor.hausaradio;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the current track, the shuffled play order and the shuffle and repeat
 * modes. Screen and AudioService share one instance; its items never change once it is built, so
 * size and getItem may be called from any thread.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL }

    /** The expander's name, e.g. "Podcast5377/podcast_playlist_4"; sent as PLAYLIST_ID. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String website;
    public String copyright;
    public String version;
    /** The asset folder of ASSET tracks; null or empty for the assets' root. */
    public String folder;
    /** The class of the screen that plays the tracks; empty if not given. */
    public String className = "";
    /** An episode screen adopts the service's playlist when its class name contains this. */
    public String classNameFragment = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** A copy of the player's state, for the list's current-track mark. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final AudioItem[] items;
    /** Item indexes in the order SHUFFLE mode plays them. */
    private volatile int[] order;
    private volatile int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items.toArray(new AudioItem[0]);
        order = new int[this.items.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Nothing to check in this model; screens call it before syncing with the service's list. */
    public static void checkConsistency() {
    }

    /** True if a track of the arrays is a podcast feed, which only a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST_FEED
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.length;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.length;
    }

    /** The item at index, null for -1 or out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items[index] : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 if there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index out of range clears the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].uri != null && items[i].uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Same id and the same items in the same places, so a reloaded copy matches the original. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || id == null || !id.equals(other.id) || other.items.length != items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isSameAs(other.items[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new play order for SHUFFLE mode that starts with the current track. */
    public void shuffle() {
        int[] newOrder = order.clone();
        Random random = new Random();
        for (int i = newOrder.length - 1; i > 0; i--) {
            swap(newOrder, i, random.nextInt(i + 1));
        }
        if (currentIndex != -1) {
            swap(newOrder, 0, positionOf(newOrder, currentIndex));
        }
        order = newOrder;
    }

    public void previous() {
        step(-1);
    }

    /** Moves to the next track in play order; a manual step moves on in ONE_TRACK mode too. */
    public void next(AdvanceReason reason) {
        step(1);
    }

    /**
     * Moves by delta in play order. Past either end only ALL_TRACKS wraps around; otherwise the
     * current track stays. With no current track, next starts at the first and previous at the last.
     */
    private void step(int delta) {
        int count = items.length;
        if (count == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int[] playOrder = order;
        int position;
        if (currentIndex == -1) {
            position = delta > 0 ? -1 : count;
        } else {
            position = shuffled ? positionOf(playOrder, currentIndex) : currentIndex;
        }
        position += delta;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = (position + count) % count;
        }
        currentIndex = shuffled ? playOrder[position] : position;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return 0;
    }

    private static void swap(int[] values, int i, int j) {
        int value = values[i];
        values[i] = values[j];
        values[j] = value;
    }

    /**
     * Builds a playlist: on a screen's main thread straight from its resource arrays, or on a
     * playlist manager's worker thread with expand, which turns each podcast feed into its episodes.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 30000;

        /** Becomes the playlist's id. */
        public String name;
        /** Becomes the playlist's className. */
        public String className;
        public String title;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String website;
        public String copyright;
        public String version;
        /** Set by the screens; feeds are expanded the same way in both modes. */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** A screen's expander; the tracks come from fromResources, or none for the manager. */
        public PlaylistExpander(Context context) {
        }

        /** A playlist manager's expander for the playlist with this id. */
        public PlaylistExpander(String id, String title) {
            name = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays as they are, without fetching any feed. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types), false);
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, each podcast feed replaced by its episodes.
         * Fetches the feeds, so it runs off the main thread; stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            pending = false;
            try {
                addTracks(files, titles, descriptions, types, true);
            } finally {
                running = false;
            }
            return this;
        }

        /** The playlist, or null if a feed failed or the expansion was cancelled. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.website = website;
            playlist.copyright = copyright;
            playlist.version = version;
            playlist.className = className != null ? className : "";
            // Without a class name the screen's name at the start of the id stands in, so
            // "Podcast5377/podcast_playlist_4" is found by Podcast5377_Episode.
            playlist.classNameFragment = !playlist.className.isEmpty() ? playlist.className
                    : name == null ? "" : name.split("/")[0];
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** May be called from any thread; expand stops at its next step. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until expand starts. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types,
                               boolean expandFeeds) {
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (expandFeeds && type == AudioItem.TrackType.PODCAST_FEED) {
                    failed = !addEpisodes(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
        }

        /** Adds the feed's episodes; false if the feed could not be fetched or parsed. */
        private boolean addEpisodes(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * One remote item per RSS item with an enclosure. The channel's title and iTunes author
         * become each episode's album and artist. False if the document has no RSS channel.
         */
        private boolean parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String album = title;
            String artist = author;
            AudioItem episode = null;
            boolean channel = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("channel".equals(tag)) {
                        channel = true;
                    } else if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        episode.album = album;
                        episode.artist = artist;
                    } else if (episode != null) {
                        readEpisodeTag(parser, tag, episode);
                    } else if (parser.getDepth() == 3 && "title".equals(tag)) {
                        album = parser.nextText();
                    } else if (parser.getDepth() == 3 && "itunes:author".equals(tag)) {
                        artist = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && episode != null && "item".equals(parser.getName())) {
                    if (!TextUtils.isEmpty(episode.uri)) {
                        items.add(episode);
                    }
                    episode = null;
                }
            }
            return channel;
        }

        private static void readEpisodeTag(XmlPullParser parser, String tag, AudioItem episode)
                throws IOException, XmlPullParserException {
            switch (tag) {
                case "title":
                    episode.title = parser.nextText();
                    break;
                case "description":
                    episode.description = parser.nextText();
                    break;
                case "pubDate":
                    episode.date = parser.nextText();
                    break;
                case "enclosure":
                    episode.uri = parser.getAttributeValue(null, "url");
                    break;
                case "itunes:author":
                    episode.artist = parser.nextText();
                    break;
                case "itunes:duration":
                    episode.duration = toSeconds(parser.nextText());
                    break;
                default:
                    break;
            }
        }

        /** "1:02:03", "02:03" or "123" in seconds; 0 if it is none of these. */
        private static int toSeconds(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * A playlist saved as JSON in the app's files directory, with the time it was saved. load
     * reads the file and its timestamp; toPlaylist then rebuilds the playlist.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        /** For load. */
        public PlaylistFile() {
            playlist = null;
        }

        /** For save, stamped now. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = System.currentTimeMillis();
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file; a cancel stops it quietly, leaving isCancelled true. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                InputStream in = context.openFileInput(filename);
                try {
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (FileNotFoundException e) {
                finish(LoadState.FAILED);
                throw e;
            } catch (IOException | JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** The playlist that load read. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(object, "uri"), string(object, "title"),
                            string(object, "description"), AudioItem.TrackType.valueOf(object.getString("type")));
                    item.artist = string(object, "artist");
                    item.album = string(object, "album");
                    item.year = string(object, "year");
                    item.date = string(object, "date");
                    item.duration = object.getInt("duration");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = string(json, "id");
                loaded.title = string(json, "title");
                loaded.description = string(json, "description");
                loaded.author = string(json, "author");
                loaded.category = string(json, "category");
                loaded.imageUrl = string(json, "imageUrl");
                loaded.website = string(json, "website");
                loaded.copyright = string(json, "copyright");
                loaded.version = string(json, "version");
                loaded.folder = string(json, "folder");
                loaded.className = json.getString("className");
                loaded.classNameFragment = json.getString("classNameFragment");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                JSONArray order = json.getJSONArray("order");
                if (order.length() == items.size()) {
                    for (int i = 0; i < items.size(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                }
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist", e);
            }
        }

        /** Writes the playlist and the timestamp to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                byte[] text = toJson().toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                finish(LoadState.DONE);
            } catch (IOException | JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Cannot save playlist " + filename, e);
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONArray items = new JSONArray();
            JSONArray order = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items[i];
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("date", item.date)
                        .put("duration", item.duration)
                        .put("type", item.type.name()));
                order.put(playlist.order[i]);
            }
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("imageUrl", playlist.imageUrl)
                    .put("website", playlist.website)
                    .put("copyright", playlist.copyright)
                    .put("version", playlist.version)
                    .put("folder", playlist.folder)
                    .put("className", playlist.className)
                    .put("classNameFragment", playlist.classNameFragment)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("playbackState", playlist.playbackState.name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("order", order)
                    .put("items", items);
        }

        /** A cancel stays. */
        private void finish(LoadState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        /** The string, null if absent (JSONObject.put drops null values). */
        private static String string(JSONObject object, String key) throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }
    }
}
