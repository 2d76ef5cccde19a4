package com.calldorado.util;

import android.content.Context;

/** App facts for the debug screens. */
public final class AppUtil {

	private AppUtil() {
	}

	public static int getTargetSdkVersion(Context context) {
		return ViewUtils.getTargetSdkVersion(context);
	}
}
