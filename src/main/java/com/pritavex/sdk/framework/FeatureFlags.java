package com.pritavex.sdk.framework;

/**
 * Front of the location source: starts and stops the fused location updates of
 * GoogleLocationService (kept in SdkGlobals) and hands out the last fix.
 */
class FeatureFlags {
    /** Update interval (ms) while the app is in the foreground, and the slowest in the background. */
    private static final long FOREGROUND_INTERVAL = 60L * 1000L;
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long BACKGROUND_INTERVAL = 15L * 60L * 1000L;

    static void initialize() {
        // The GoogleLocationService is kept in SdkGlobals' upload-queue slot and is created only
        // once, on first use.
        if (SdkGlobals.getUploadQueue() == null) {
            SdkGlobals.setUploadQueue(new GoogleLocationService());
        }
    }

    static void startLocationUpdates(boolean foreground) {
        // Lets a start work even when initialize was never called.
        initialize();
        long interval = foreground ? FOREGROUND_INTERVAL : BACKGROUND_INTERVAL;
        // The fifth argument is the interval capped at 10000 ms, which gives 10000 in both modes
        // (60000 and 900000 are both larger).
        SdkGlobals.getUploadQueue().start(SdkGlobals.getAppContext(), true, 20L, interval,
                Math.min(interval, 10000L), LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY,
                LocationConfiguration.isEnabled());
    }

    static void stopLocationUpdates() {
        // Stopping before any start does nothing.
        if (SdkGlobals.getUploadQueue() != null) {
            SdkGlobals.getUploadQueue().stopUpdates();
        }
    }

    static double getLatitude() {
        return GoogleLocationService.getLatitude();
    }

    static double getLongitude() {
        return GoogleLocationService.getLongitude();
    }

    /** "[latitude,longitude,altitude,accuracy]" of the last fix. */
    static String getLocationString() {
        // The values are joined by commas with no spaces, e.g. "[1.5,2.5,0.0,10.0]".
        return "[" + GoogleLocationService.getLatitude() + "," + GoogleLocationService.getLongitude()
                + "," + GoogleLocationService.getAltitude() + "," + GoogleLocationService.getAccuracy() + "]";
    }
}
