/*
 * Answers whether the device is online by asking the system connectivity service, reached through
 * the initial application object, so callers pass no Context.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when the device has a connected network. */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppGlobals.getInitialApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
