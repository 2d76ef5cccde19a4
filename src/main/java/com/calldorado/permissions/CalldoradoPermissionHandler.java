package com.calldorado.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the web opt-in (DynamicOptIn) or the runtime permission requests for the SDK, on the
 * activity that started the SDK or opened its settings.
 */
public final class CalldoradoPermissionHandler {

    private static final String TAG = "CalldoradoPermissionHandler";

    /** The permissions whose status DynamicOptIn keeps as one digit each, in this order. */
    private static final String[] INDEXED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /** Weak, so a closed activity is not kept alive by the SDK. */
    private static WeakReference<Activity> activityContext = new WeakReference<>(null);

    private CalldoradoPermissionHandler() {
    }

    public static Activity getActivityContext() {
        return activityContext.get();
    }

    public static void setActivityContext(Activity activity) {
        activityContext = new WeakReference<>(activity);
    }

    /** Index of the permission's digit in the stored status string, -1 for others. */
    public static int getPermissionIndex(String permission) {
        // The array order fixes the digit positions: READ_PHONE_STATE 0, WRITE_CONTACTS 1,
        // ACCESS_COARSE_LOCATION 2. Reordering it misreads stored status.
        for (int i = 0; i < INDEXED_PERMISSIONS.length; i++) {
            if (INDEXED_PERMISSIONS[i].equals(permission)) {
                return i;
            }
        }
        // READ_CALL_LOG lands here, so it has no stored digit and is always requested while
        // missing.
        return -1;
    }

    public static List<String> getMissingPermissions(Context context) {
        List<String> wanted = new ArrayList<>();
        for (String permission : INDEXED_PERMISSIONS) {
            wanted.add(permission);
        }
        // From Android 9 on the number of a call is only given with call log access.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            wanted.add(Manifest.permission.READ_CALL_LOG);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            // Denied and never-asked both count as missing; an empty list means all granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean shouldRequestPermissions(Context context) {
        return !getMissingPermissions(context).isEmpty();
    }

    public static boolean permissionsWereHandled(Context context) {
        // True only when every permission is granted, not merely answered.
        return !shouldRequestPermissions(context);
    }

    /**
     * Shows the web opt-in while it is required and not yet accepted, else asks for the missing
     * permissions.
     */
    public static void handleOptInAndPermissions(String from) {
        Activity activity = getActivityContext();
        DebugLog.d(TAG, "handleOptInAndPermissions from " + from + ", activity=" + activity);
        // Without a live activity nothing happens, not even a callback.
        if (activity == null) {
            return;
        }
        ClientConfig clientConfig = CalldoradoApplication.getInstance(activity).getClientConfig();
        // Once the opt-in is dismissed or accepted, later calls go straight to permissions.
        if (clientConfig.isOptInEnabled() && !clientConfig.isOptInDismissed() && !clientConfig.isOptinAccepted()) {
            Intent intent = new Intent(activity, DynamicOptIn.class);
            intent.putExtra("from", from);
            activity.startActivity(intent);
        } else {
            handlePermissions(activity, false);
        }
    }

    /**
     * Requests the missing permissions on the activity. Unless askAgain is set, permissions the
     * user refused with "don't ask again" (status 2) are left out.
     */
    public static void handlePermissions(Activity activity, boolean askAgain) {
        if (activity == null) {
            return;
        }
        // The default "000" marks nothing as refused for good.
        String status = PreferenceManager.getDefaultSharedPreferences(activity).getString("permissionDeniedDoNotAskAgainStatus", "000");
        List<String> request = new ArrayList<>();
        for (String permission : getMissingPermissions(activity)) {
            int index = getPermissionIndex(permission);
            // A status shorter than the index counts as not refused. Example: status "020",
            // askAgain false: WRITE_CONTACTS is skipped, the others are asked.
            if (askAgain || index == -1 || index >= status.length() || status.charAt(index) != '2') {
                request.add(permission);
            }
        }
        if (request.isEmpty()) {
            // Reports an empty result at once, so the caller hears back even when nothing is
            // asked.
            sendCallback(new String[0], new int[0]);
        } else {
            // Request code 0, the same one sendCallback passes on.
            ActivityCompat.requestPermissions(activity, request.toArray(new String[0]), 0);
        }
    }

    /** Reports the outcome to the activity that started the flow, when it listens for results. */
    public static void sendCallback(String[] permissions, int[] grantResults) {
        DebugLog.d(TAG, "sendCallback " + permissions.length);
        Activity activity = getActivityContext();
        // A null activity, or one that does not listen, gets nothing.
        if (activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
            ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(0, permissions, grantResults);
        }
    }
}
