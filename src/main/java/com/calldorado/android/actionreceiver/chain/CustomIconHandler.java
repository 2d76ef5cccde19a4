/*
 * Handles the set-custom-icon action in a chain of intent handlers. A matching intent stores its
 * "icon" extra through XMLAttributes, and any other action is passed to the next handler if one is
 * set.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;

public class CustomIconHandler extends AbstractIntentHandler {
	
	private static final String logTag = "MFD";
	
	public CustomIconHandler(Context context) {
		super(context);
	}

	@Override
	public final void dispatch(Intent intent) {
		if (intent.getAction().equals("com.calldorado.android.intent.SET_CUSTOM_ICON")) {
			DebugLog.d(logTag, " processing intent ...");
			this.currentIntent = intent;
			DebugLog.d(logTag, " processing intent ...");

			String icon = currentIntent.getStringExtra("icon");
			// Without an "icon" extra, the stored icon is left as it was.
			if (icon != null) {
				XMLAttributes.getInstance(context).setCustomIcon(icon);
			}
		} else {
			if (nextHandler != null)
				nextHandler.dispatch(intent);
		}
	}
}
