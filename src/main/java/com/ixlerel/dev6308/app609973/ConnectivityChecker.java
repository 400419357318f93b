package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and storage checks for the cache; AudioCacheService sets the context when it is
 * created, and the checks run from any thread.
 */
final class ConnectivityChecker {

    /**
     * Must be set before any check runs, since every check dereferences it.
     */
    static Context context;

    private ConnectivityChecker() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager counts as offline.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        // Only Wi-Fi counts; a connected mobile or other network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // The cache lives in the app's internal files folder, so storage is ready when it can be written.
    static boolean isStorageReady() {
        return context.getFilesDir().canWrite();
    }
}
