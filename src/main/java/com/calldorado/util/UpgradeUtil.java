package com.calldorado.util;

import android.content.Context;

import com.calldorado.android.DebugLog;

/** Runs after the app was updated: the new version makes a fresh handshake with the server. */
public final class UpgradeUtil {

	private UpgradeUtil() {
	}

	public static void onUpgrade(Context context, String from) {
		DebugLog.d("UpgradeUtil", "upgraded, from " + from);
		// Null intent, so the request's "from" is null. The from argument only reaches the log.
		IntentUtil.forwardIntent(context, null, true);
	}
}
