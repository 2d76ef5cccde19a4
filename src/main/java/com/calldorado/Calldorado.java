package com.calldorado;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ui.SettingsActivity;
import com.calldorado.android.ui.views.custom.CalldoradoCustomView;
import com.calldorado.permissions.CalldoradoPermissionHandler;

/**
 * The SDK's entry points for the host app. Each call hands on to the SDK's own code: init and
 * settings go as the SDK's intents to this app's own package, where its action receiver chain
 * takes them.
 */
public class Calldorado {

    /**
     * Both actions go only to this package (setPackage), so only this app's receivers take them.
     */
    public static final String ACTION_INIT_SDK = "com.calldorado.android.intent.INITSDK";
    public static final String ACTION_PRIORITY = "com.calldorado.android.intent.PRIORITY";

    public enum BlockType {
        HangUp, Mute
    }

    public interface CalldoradoBaseCallback {
        void onInitDone();
    }

    public interface CalldoradoOverlayCallback {
        void onPermissionFeedback(boolean overlayIsGranted);
    }

    private static CalldoradoBaseCallback baseCallback;
    private static CalldoradoCustomView aftercallCustomView;

    /** The host's callback, told when the SDK has finished loading. */
    static CalldoradoBaseCallback getBaseCallback() {
        return baseCallback;
    }

    /**
     * The callback lives in a static field, so each call replaces it. CalldoradoEventsManager
     * reads it when loading finishes.
     */
    public static void startCalldorado(Activity activity, Bundle savedInstanceState, CalldoradoBaseCallback callback) {
        baseCallback = callback;
        // The opt-in and the permission requests of the SDK's init are shown over this activity.
        CalldoradoPermissionHandler.setActivityContext(activity);
        // Stored before the broadcast goes out, so the start time is already set whenever the init
        // broadcast is handled.
        CalldoradoApplication.getInstance(activity).getClientConfig().setInitStartTime(System.currentTimeMillis());
        Intent intent = new Intent(ACTION_INIT_SDK);
        intent.setPackage(activity.getPackageName());
        intent.putExtra("from", "startCalldorado");
        activity.sendBroadcast(intent);
    }

    /**
     * Reports at once when drawing over other apps is allowed already (always below API 23);
     * otherwise opens the system's overlay setting for this app and reports when the activity
     * is back in front.
     */
    public static void requestOverlayPermission(final Activity activity, final CalldoradoOverlayCallback callback) {
        // canDrawOverlays exists from API 23. Below that the permission comes with the install, so
        // no check is made.
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(activity)) {
            callback.onPermissionFeedback(true);
            return;
        }
        final Application app = activity.getApplication();
        // Waits for this activity to return from the settings screen. The listener removes itself
        // on that resume or when the activity is destroyed, so it reports at most once and does
        // not keep the activity.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                if (a == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    // Read again here, because the user may have left the setting off.
                    callback.onPermissionFeedback(Settings.canDrawOverlays(a));
                }
            }

            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            // A destroyed activity never reports, so the callback may not be called at all.
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void createCalldoradoSettingsActivity(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // Needed when context is not an activity; starting an activity from another context
        // without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The eleven caller-ID screen switches, in the order of the SDK's Setting. */
    public static void setCustomSettingsFeatures(Context context, boolean wic, boolean wicInContacts,
                                                 boolean redial, boolean redialInContacts,
                                                 boolean missedCall, boolean missedCallInContacts,
                                                 boolean completedCall, boolean completedCallInContacts,
                                                 boolean unknownCaller, boolean locationEnabled,
                                                 boolean tutorialsEnabled) {
        // The extra names must match what the priority receiver reads.
        Intent intent = new Intent(ACTION_PRIORITY);
        intent.setPackage(context.getPackageName());
        intent.putExtra("wic", wic);
        intent.putExtra("wic_in_contacts", wicInContacts);
        intent.putExtra("redial", redial);
        intent.putExtra("redial_in_contacts", redialInContacts);
        intent.putExtra("missed_call", missedCall);
        intent.putExtra("missed_call_in_contacts", missedCallInContacts);
        intent.putExtra("completed_call", completedCall);
        intent.putExtra("completed_call_in_contacts", completedCallInContacts);
        intent.putExtra("unknown_caller", unknownCaller);
        intent.putExtra("location_enabled", locationEnabled);
        intent.putExtra("tutorials_enabled", tutorialsEnabled);
        context.sendBroadcast(intent);
    }

    /** The after-call screen's colours: main, accent and text. */
    public static void setCalldoradoAftercallColors(Context context, int mainColor, int accentColor, int textColor) {
        CalldoradoApplication.getInstance(context).getClientConfig().setAftercallColors(mainColor, accentColor, textColor);
    }

    /** The host's view shown as a card on the after-call screen. */
    public static void setAftercallCustomView(CalldoradoCustomView customView) {
        // Kept in a static field for the process until replaced; null clears it.
        aftercallCustomView = customView;
    }

    public static CalldoradoCustomView getAftercallCustomView() {
        return aftercallCustomView;
    }
}
