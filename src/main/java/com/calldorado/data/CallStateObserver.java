package com.calldorado.data;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

/** Told of each phone-state change after PhoneStateStore holds the new state. */
public class CallStateObserver {

	/**
	 * -1 until the first change, so the first log shows -1 as the previous state.
	 */
	private int lastState = -1;

	public void onCallStateChanged(Context context) {
		int state = CalldoradoApplication.getInstance(context).getPhoneStateStore().getPhoneState();
		DebugLog.d("CallStateObserver", "call state " + lastState + " -> " + state);
		lastState = state;
	}
}
