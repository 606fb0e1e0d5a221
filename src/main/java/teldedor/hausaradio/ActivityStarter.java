package teldedor.hausaradio;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen start put off until it is run: AdManager runs it once an interstitial ad is closed, or
 * at once when none is shown.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
