package com.calldorado.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/** Runtime permission checks of the SDK. */
public final class PermissionUtils {

	/** The permissions caller ID cannot work without. */
	private static final String[] REQUIRED = {Manifest.permission.READ_PHONE_STATE};

	private PermissionUtils() {
	}

	public static boolean hasPermission(Context context, String permission) {
		// During an IPC call this checks the calling process; otherwise it checks this app.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkPermission(Context context, String permission) {
		return hasPermission(context, permission);
	}

	public static boolean hasRequiredPermissions(Context context) {
		// Every entry of REQUIRED must be granted. One refusal gives false.
		for (String p : REQUIRED) {
			if (!hasPermission(context, p)) {
				return false;
			}
		}
		return true;
	}

	public static boolean canDrawOverlays(Context context) {
		// Below API 23, overlay permission comes with the manifest.
		return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
	}
}
