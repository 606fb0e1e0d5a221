package teldedor.hausaradio;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Colour and layout values taken from the current theme and screen.
 */
public final class ThemeUtils {
    /** Screens at least this wide (in dp) show their lists as cards in columns. */
    private static final int CARD_LAYOUT_MIN_WIDTH_DP = 600;

    private ThemeUtils() {
    }

    public static boolean isCardLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= CARD_LAYOUT_MIN_WIDTH_DP;
    }

    /** The width, in pixels, that a layout's requested number of columns is meant to share. */
    public static int getReferenceWidth(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return Math.round(configuration.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }
}
