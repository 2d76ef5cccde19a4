/*
 * Reacts to the system package-removed broadcast by having TriggerSender send its pending config.
 * Other actions, or a disabled handler, are forwarded to the next handler when one is set.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import app.callerid.TriggerSender;

import com.calldorado.android.DebugLog;

/**
 * Handles the intent from android triggered when a package is removed
 */
public class PackageRemovedHandler extends AbstractIntentHandler {

	private static final String TAG9 = "TT";

	public PackageRemovedHandler(Context context) {
		super(context);

	}

	@Override
	public void dispatch(Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && isEnabled) {
			DebugLog.d(TAG9, " processing intent ...");
			this.currentIntent = intent;

			// The instance is discarded; sendPendingConfig is called statically.
			new TriggerSender();
			TriggerSender.sendPendingConfig(context);

		} else {
			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		}
	}

}
