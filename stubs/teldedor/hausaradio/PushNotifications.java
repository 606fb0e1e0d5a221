package teldedor.hausaradio;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the push-notification service (a hosted service that can't be had here).
 * It logs the subscription choice; no notification is ever received.
 */
public final class PushNotifications {
    private static final String TAG = "PushNotifications";

    private PushNotifications() {
    }

    public static void setSubscribed(Context context, boolean subscribe) {
        Log.i(TAG, "subscribed: " + subscribe);
    }
}
