/*
 * Answers the rating-request broadcast by starting the communication service with the bundle
 * loadBundle builds for "review". A failure to start the service is printed and swallowed. Other
 * actions, or a disabled handler, pass to the next handler when one is set.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.android.service.CalldoradoCommunicationService;

public class RatingRequestHandler extends AbstractIntentHandler {

	private static final String TAG12 = "cJs";

	public RatingRequestHandler(Context context) {
		super(context);

	}

	@Override
	public void dispatch(Intent intent) {

		if (intent.getAction().equals("com.calldorado.android.intent.SEND_RATING_REQ") && isEnabled) {
			DebugLog.d(TAG12, " processing intent ...");
			this.currentIntent = intent;
			
			Intent i = new Intent(context, CalldoradoCommunicationService.class);
			i.putExtras(loadBundle("review"));

			try {
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		}
	}
}
