package com.music.AmritMaanSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it its context in
 * onCreate; before that no network counts as available.
 */
public class ConnectivityChecker {
    /**
     * Static: the context last set serves every caller in the process.
     */
    static Context context;

    static boolean isAvailable() {
        boolean result = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getSystemService can return null, and then no network counts as available.
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                result = networkInfo != null && networkInfo.isConnected();
            }
        }
        return result;
    }
}
