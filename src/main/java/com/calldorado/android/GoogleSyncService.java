package com.calldorado.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Brings the premium state (SKU) up to date with the store's purchases. The store's billing
 * client is a stand-in that owns no purchases, so the sync finds none and the user stays free.
 */
public class GoogleSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// No binding: clients can only start this service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ClientConfig config = CalldoradoApplication.getInstance(this).getClientConfig();
		DebugLog.d("GoogleSyncService", "sku from server " + config.getSkuInfo().getSku() + ", owned items: none");
		// Stops unless a later start has arrived. Not sticky, so it isn't restarted after being
		// killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
