package teldedor.hausaradio;

/**
 * A live stream's status as a SHOUTcast v1 server gives it on its status page (/7.html).
 */
public final class FetchResult {
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    /** Stream status: not 0 while a source is on the air. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    private FetchResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "nothing fetched" result; callers compare with it by reference. */
    public static FetchResult empty() {
        return EMPTY;
    }

    /** The song on the air, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: its body text holds current listeners, stream status, peak, max and
     * unique listeners, bitrate and the song title, comma-separated (the title may hold commas).
     * Returns null when the page holds no such values.
     */
    static FetchResult parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new FetchResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], values[6].trim());
    }
}
