package teldedor.hausaradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called, and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The names are the values of the screens' track type arrays.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a server: streamed or downloaded into the cache. */
        REMOTE,
        /** A live stream on a server; it has no end and is never cached. */
        LIVE_STREAM,
        /** A podcast feed on a server; a playlist manager expands it into its episodes. */
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    /** Where the track is: asset path, file path or URL; the cache key. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The track's year as the tags give it. */
    public String year;
    /** The episode's RSS pubDate text, for DateParser. */
    public String date;
    /** Length in seconds, 0 if unknown. */
    public int duration;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder for "no item": one shared instance that is the same as no entry. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True if both are null or the same item. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** On a server (a file or a live stream); only a file can be cached, though. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isLocal() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Where an ASSET track lies in the assets: under the playlist's folder, if it has one. */
    String getAssetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** True if the uri is a link others can open, so it may go into the share text. */
    public boolean isShareableLink() {
        return isRemote();
    }

    /** Same location, kind and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
