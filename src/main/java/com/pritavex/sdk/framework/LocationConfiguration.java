package com.pritavex.sdk.framework;

/** Location collection is on while location updates are configured with a positive interval. */
class LocationConfiguration {
    static boolean isEnabled() {
        // An unset value defaults to 900, so collection is on unless the setting is 0 or negative.
        return PreferenceStore.getLongPreference(SdkGlobals.getAppContext(),
                ConfigKeys.locationUpdateTimeKey, 15L * 60L) > 0L;
    }
}
