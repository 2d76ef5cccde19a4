package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the measurement SDK's deployment-key registration, which asks the maker's licence
 * server whether a deployment key is valid. That server cannot be reached, so this stand-in
 * refuses every key: each check answers with an AppConfig carrying no issued API key (key not
 * valid), broadcast where the real check answers (TelemetryKeys.getDkValidationCompleteKey()).
 */
class DeploymentKeyRegistration {
    private static volatile int errorCode = 0;

    static void checkKey(Application application, String key, boolean tracking, boolean testMode) {
        checkDeploymentKey(application, key, tracking, testMode);
    }

    static void checkDeploymentKey(final Application application, final String key,
                                   final boolean tracking, final boolean testMode) {
        errorCode = 403;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppConfig refused = new AppConfig(application, key, null, tracking, testMode, null);
                Intent result = new Intent(TelemetryKeys.getDkValidationCompleteKey());
                result.putExtra(TelemetryKeys.appConfigKey(), refused);
                LocalBroadcaster.getInstance(application).dispatch(result);
            }
        });
    }

    static void validateInBackground(Application application, String key, boolean tracking, boolean testMode) {
        checkDeploymentKey(application, key, tracking, testMode);
    }

    /** No key was ever accepted, so none is valid. */
    static boolean isKeyExpired(Context context) {
        return true;
    }

    /** End (s since 1970) of the accepted key's validity: none was accepted. */
    static long getKeyValidity(Context context) {
        return 0L;
    }

    static void clearErrorCode() {
        errorCode = 0;
    }

    static boolean isRegistrationBlocked() {
        return false;
    }
}
