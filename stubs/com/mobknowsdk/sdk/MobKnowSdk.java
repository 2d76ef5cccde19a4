// Stand-in for the Mars Media SDK (com.mobknowsdk.sdk.MobKnowSdk, not served by Maven Central):
// keeps whether the app switched it on and its key; it shows and loads nothing.
package com.mobknowsdk.sdk;

import android.content.Context;

public final class MobKnowSdk {

    private static Context appContext;
    private static boolean enabled;
    private static String key;

    private MobKnowSdk() {
    }

    /** Turns the SDK on ("true") or off for the app. */
    public static synchronized void setApp(Context context, String on) {
        appContext = context.getApplicationContext();
        enabled = Boolean.parseBoolean(on);
    }

    public static synchronized void setKey(String apiKey) {
        key = apiKey;
    }
}
