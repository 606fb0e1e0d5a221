package teldedor.hausaradio;

import android.app.Activity;
import android.util.Log;

/**
 * STAND-IN for the analytics service (a hosted service that can't be had here).
 * It only writes each screen view and event to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackScreen(Activity activity, String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
