package teldedor.hausaradio;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (a hosted service that can't be had here).
 * It shows no ads; it only logs the calls the screens make.
 */
public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        Log.i(TAG, "banner: " + activity.getClass().getSimpleName());
    }

    public static void onActivityRestart() {
        Log.i(TAG, "restart");
    }

    /** Would show an interstitial ad first; with none to show, the screen starts at once. */
    public static void showInterstitial(Activity activity, ActivityStarter starter) {
        Log.i(TAG, "interstitial: none for " + activity.getClass().getSimpleName());
        starter.run();
    }

    public static void onActivityStopped(Activity activity) {
        Log.i(TAG, "stopped: " + activity.getClass().getSimpleName());
    }
}
