package teldedor.hausaradio;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as the player shows them, and the byte counts of downloads.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; 0 (or less) gives "0:00". */
    public static String formatMillis(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** formatMillis of a length in seconds (AudioItem.duration). */
    public static String formatSeconds(int s) {
        return formatMillis(s * 1000);
    }

    /** fmt filled with the bytes done and the total, each as a short size ("1.2 MB"). */
    public static String formatProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** fmt filled with the bytes done as a short size. */
    public static String formatBytes(Context context, long done, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done));
    }

    /** A byte count as a ProgressBar value: kilobytes, so that large files fit an int. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
