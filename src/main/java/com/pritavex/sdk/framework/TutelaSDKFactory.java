package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Entry of the measurement SDK for the host app. The host registers for the key check result
 * (BroadcastKeys.dkCheckResultAction()), starts the SDK with its deployment key, and sets the
 * advertising id once the key was accepted.
 */
public final class TutelaSDKFactory {
    /**
     * One instance serves the whole process.
     */
    private static final TutelaSDK theSdk = new TutelaSDK();

    private TutelaSDKFactory() {
    }

    public static TutelaSDK getTheSDK() {
        return theSdk;
    }

    /** The SDK's calls for the host. */
    public static final class TutelaSDK {
        private TutelaSDK() {
        }

        /** The receiver gets the SDK's local broadcasts, such as the key check result. */
        public void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
            // The SDK's broadcasts are local, so receivers must be registered here and not through
            // Context.registerReceiver.
            LocalBroadcaster.getInstance(context).registerReceiver(receiver, filter);
        }

        public void unRegisterReceiver(Context context, BroadcastReceiver receiver) {
            LocalBroadcaster.getInstance(context).unregisterReceiver(receiver);
        }

        /** Checks the deployment key and, once it is accepted, sets up and starts collection. */
        public void initializeWithApiKey(String deploymentKey, Context context) {
            // Only the application context is kept, never the caller's own context.
            AutomatedCollector.start(deploymentKey, (Application) context.getApplicationContext());
        }

        public boolean isTutelaServiceActive(Context context) {
            // The context is not read; the state comes from SdkGlobals.
            return SdkGlobals.isRunning();
        }

        public void stopTutelaService(Context context) {
            try {
                // A failed stop is logged and not thrown to the host.
                AutomatedCollector.fullStop(true, true);
            } catch (TUException e) {
                QuotaLogger.logError("TutelaSDK", "Could not stop the SDK", e);
            }
        }

        public void setAaid(String aaid, Context context) {
            DeviceInfo.setAaid(aaid, context);
        }
    }
}
