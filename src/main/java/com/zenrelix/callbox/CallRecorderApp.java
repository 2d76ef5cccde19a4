package com.zenrelix.callbox;

import android.app.Application;

/**
 * The app's Application (manifest android:name); getInstance() is the app Context the other
 * classes use.
 */
public class CallRecorderApp extends Application {

    private static CallRecorderApp instance;

    public static CallRecorderApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationHelper.of(this).setupChannels();
    }
}
