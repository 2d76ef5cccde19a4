package com.pritavex.sdk.framework;

import android.content.Context;

/** After a change of the location filters, collection is restarted at a location change. */
class LocationUpdateNotifier {
    static void notifyUpdate(Context context) {
        // Does nothing while the SDK is not running; the restart is stamped with the current time.
        if (SdkGlobals.isRunning()) {
            AutomatedCollector.resetAndRestart(EventType.LocationChange, System.currentTimeMillis());
        }
    }
}
