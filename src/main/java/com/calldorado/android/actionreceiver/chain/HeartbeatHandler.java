/*
 * Records when a client app last sent a heartbeat broadcast. The handler acts only when the action
 * matches and it is enabled. It then looks up the clid extra in the stored package group, sets
 * that entry's timestamp to the current time, and hands the group back to the config. Any other
 * intent, or a disabled handler, goes to the next handler if one is set.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.data.PackageEntry;
import com.calldorado.data.PackageGroup;

/**
 * Handles heartbeat intent from client application
 */
public class HeartbeatHandler extends AbstractIntentHandler {

	private static final String TAG13 = "d7n";

	public HeartbeatHandler(Context context) {
		super(context);

	}

	@Override
	public void dispatch(Intent intent) {

		if (intent.getAction().equals("com.calldorado.android.intent.HEARTBEAT") && isEnabled) {
			DebugLog.d(TAG13, " processing intent ...");
			this.currentIntent = intent;

			// Remember the timestamp of calldorado beat
			String clientId = this.currentIntent.getStringExtra("clid");
			// A missing clid, no stored group or an unknown clid each end here without any update,
			// and the intent is not forwarded either.
			if (clientId != null) {
				ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();
				PackageGroup packageGroup = config.getPackageGroup();

				if (packageGroup != null) {
					PackageEntry packageEntry = packageGroup.findByClientId(clientId);

					if (packageEntry != null) {
						DebugLog.i(TAG13, "updating timestamp for clid = " + clientId);
						packageEntry.setTimestamp(System.currentTimeMillis());

						// The changed entry lives inside packageGroup, so the whole group is
						// passed back to setPackageGroup to store the new timestamp.
						config.setPackageGroup(packageGroup);
					}
				}

			}

		} else {

			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		}
	}

}
