package teldedor.hausaradio;

import android.content.Context;

/**
 * The app's name, as shared texts give it, and the names of its screens.
 */
public final class AppIdentity {
    private AppIdentity() {
    }

    /** The key getAppName takes: the resource of the app's label (0 if it has none). */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the label resource key, else from the package manager. */
    public static String getAppName(Context context, int key) {
        if (key > 0) {
            return context.getString(key);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The place of a screen on the home screen's list, by class name; -1 if it isn't listed. */
    public static int getActivityIndex(Context context, String className) {
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            if (MainActivity.SCREENS[i].getName().equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the home screen's entry at getActivityIndex's index, "" for -1. */
    public static String getActivityName(Context context, int index) {
        return index >= 0 && index < MainActivity.SCREEN_TITLES.length
                ? context.getString(MainActivity.SCREEN_TITLES[index]) : "";
    }
}
