/*
 * Saves the wicPosition extra into the client config, using 0 when the extra is missing; other
 * actions go to the next handler if set. Unlike the other handlers here, it does not test
 * isEnabled, so it also acts when disabled.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;

/**
 * Handles setting the wic position sent by the client
 * com.calldorado.android.intent.WIC_POSITION
 */
public class WicPositionHandler extends AbstractIntentHandler {


	private static final String TAG14 = "ih2";

	public WicPositionHandler(Context context) {
		super(context);

	}

	@Override
	public void dispatch(Intent intent) {

		if (intent.getAction().equals("com.calldorado.android.intent.WIC_POSITION")) {
			DebugLog.d(TAG14, " processing intent ...");
			this.currentIntent = intent;

			int position = this.currentIntent.getIntExtra("wicPosition", 0);

            application.getClientConfig().setWicPosition(position);

		} else {

			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		}
	}
}
