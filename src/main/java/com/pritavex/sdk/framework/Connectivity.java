package com.pritavex.sdk.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether tests may use the network now: collection paused, or the connection gone. */
class Connectivity {
    /**
     * This is volatile so that a pause set on one thread is seen by tests running on others.
     */
    private static volatile boolean paused = false;

    static void setPaused(boolean isPaused) {
        paused = isPaused;
    }

    /** True while data collection holds the connection for its own work (tests wait then). */
    static boolean isConnected() {
        return paused;
    }

    /** True when the device has no connected network. */
    static boolean isConnectionLost() {
        Context context = SdkGlobals.getAppContext();
        if (context == null) {
            // Without an app context the network counts as lost, so tests do not run.
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A null network info means no active network.
        return info == null || !info.isConnected();
    }
}
