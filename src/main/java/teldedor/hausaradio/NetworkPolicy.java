package teldedor.hausaradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Tells whether cached files can be used and whether downloads may start now. Safe to call from
 * any thread.
 */
public final class NetworkPolicy {
    private static volatile Context appContext;

    private NetworkPolicy() {
    }

    /**
     * Keeps the application context the checks need; AudioCacheService sets it when created.
     */
    static void setContext(Context context) {
        NetworkPolicy.appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return NetworkPolicy.appContext;
    }

    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while there is a connected network; false before any context was set.
     */
    public static boolean isDownloadAllowed() {
        Context context = NetworkPolicy.appContext;
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
