package com.valvotia.nellakharismakemarin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the download cache can be used.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true when a network is connected (or when that can't be told)
     */
    public static boolean isNetworkAvailable() {
        // When there is no application instance or no connectivity service, the answer is true, so
        // downloads are not held back just because the state can't be told.
        if (AudioApplication.instance == null) return true;
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * @return true when queued downloads may be started
     */
    public static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }

    /**
     * @return true when the storage that holds the cached files is mounted
     */
    public static boolean isCacheAvailable() {
        // Only the fully mounted state counts; storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
