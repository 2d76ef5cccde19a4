package com.calldorado;

import android.content.Context;

import com.calldorado.android.DebugLog;

/** Tells the host app how loading the SDK went (the callback given to startCalldorado). */
public class CalldoradoEventsManager {

	private static final CalldoradoEventsManager INSTANCE = new CalldoradoEventsManager();

	public static CalldoradoEventsManager getInstance() {
		return INSTANCE;
	}

	/** The first server handshake is done. */
	public void finishedLoadingSDK(Context context) {
		// Null when startCalldorado was not called in this process, since the callback is static;
		// then only the log line remains.
		Calldorado.CalldoradoBaseCallback callback = Calldorado.getBaseCallback();
		DebugLog.d("CalldoradoEventsManager", "SDK loaded, callback=" + (callback != null));
		if (callback != null) {
			callback.onInitDone();
		}
	}

	/**
	 * Only logs: CalldoradoBaseCallback has no error method, so the host is not told.
	 */
	public void onLoadingError(String error, Context context) {
		DebugLog.e("CalldoradoEventsManager", "SDK loading failed: " + error);
	}
}
