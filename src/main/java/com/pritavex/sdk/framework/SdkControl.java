/*
 * Switches the SDK on and off through the shared flag in BroadcastKeys. enable also stores the
 * context there, while stop only clears the flag.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

class SdkControl {
	protected static void enable(Context context) {
		BroadcastKeys.setContext(context);
		BroadcastKeys.setEnabled(true);
	}

	protected static boolean isEnabled() {
		return BroadcastKeys.isEnabled();
	}

	public static void stop() {
		BroadcastKeys.setEnabled(false);
	}
}
