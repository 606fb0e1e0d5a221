package teldedor.hausaradio;

import android.content.Context;

/**
 * The app's name, as shared texts give it.
 */
public final class AppIdentity {
    private AppIdentity() {
    }

    /** The key getAppName takes: the resource of the app's label (0 if it has none). */
    public static int getThemeColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the label resource key, else from the package manager. */
    public static String getAppName(Context context, int key) {
        if (key > 0) {
            return context.getString(key);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
