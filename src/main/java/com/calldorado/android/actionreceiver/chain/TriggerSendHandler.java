package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;

/**
 * Handles the trigger send intent from a client
 * com.calldorado.android.intent.TRIGGER_SEND
 * from - a string to denote the caller
 */
public class TriggerSendHandler extends AbstractIntentHandler {

	private static final String TAG15 = "njg";

	public TriggerSendHandler(Context context) {
		super(context);
	}

	@Override
	public void dispatch(Intent intent) {

		if (intent.getAction().equals("com.calldorado.android.intent.TRIGGER_SEND") && isEnabled) {
			DebugLog.d(TAG15, " processing intent ...");
			this.currentIntent = intent;

			// The from extra is passed to logMessage as it is, and is null when the extra is
			// absent.
			String from = this.currentIntent.getStringExtra("from");
			logMessage(from);

		} else {

			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		}
	}
}
