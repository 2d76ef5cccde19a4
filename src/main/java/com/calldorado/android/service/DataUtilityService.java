package com.calldorado.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calldorado.android.DebugLog;

/**
 * Looks a number the server did not know up in public directories of its country (extras country,
 * prefix, number). No directory is reachable from here, so the lookup ends without a result.
 */
public class DataUtilityService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			DebugLog.d("DataUtilityService", "no directory for " + intent.getStringExtra("number") + " in "
					+ intent.getStringExtra("country") + " (+" + intent.getStringExtra("prefix") + ")");
		}
		// stopSelf(startId) stops the service only if no later start has come in since. A newer
		// request keeps it alive until that request finishes.
		stopSelf(startId);
		// If the process is killed, the service is not restarted and pending requests are dropped.
		return START_NOT_STICKY;
	}
}
