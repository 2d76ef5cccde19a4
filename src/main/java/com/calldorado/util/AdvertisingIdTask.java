package com.calldorado.util;

import android.content.Context;

import com.calldorado.android.DebugLog;

/**
 * Reads the device's advertising id off the main thread (through Google Play services' advertising
 * id client when the app carries it) and hands it to the listener; null when there is none.
 */
public class AdvertisingIdTask {

	public interface OnAdvertisingIdListener {
		void onAdvertisingIdReceived(String advertisingId);
	}

	private static final String PREFS = "calldorado_aaid";

	private final Context context;
	private final OnAdvertisingIdListener listener;

	public AdvertisingIdTask(Context context, OnAdvertisingIdListener listener) {
		// Keeps the application context, so the worker thread holds no activity.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	public void execute() {
		new Thread("AdvertisingIdTask") {
			@Override
			public void run() {
				String id = null;
				try {
					// Loaded by reflection so that the app runs without Play services. Any
					// failure, including a missing class, leaves the id null.
					Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
					id = (String) info.getClass().getMethod("getId").invoke(info);
				} catch (Throwable e) {
					DebugLog.w("AdvertisingIdTask", "no advertising id: " + e);
				}
				// Stored even when null. A null value removes the key, so getLastId then returns
				// null.
				context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("id", id).apply();
				// Called on this worker thread, not the main thread.
				listener.onAdvertisingIdReceived(id);
			}
		}.start();
	}

	/** The id read last, or null. */
	public static String getLastId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("id", null);
	}
}
