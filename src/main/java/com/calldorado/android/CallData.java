package com.calldorado.android;

import android.content.Context;

import com.calldorado.util.ViewUtils;

import app.callerid.PhoneStateStore;

/** The call in progress as the WIC and after-call screens see it: number, mute state, start time. */
public class CallData {

	private final Context context;
	private final PhoneStateStore store;
	private String phoneNumber;
	private boolean muted;

	CallData(Context context, PhoneStateStore store) {
		this.context = context;
		this.store = store;
	}

	/**
	 * Sets both fields together under the lock. A null number makes getPhoneNumber fall back to
	 * the phone state.
	 */
	synchronized void reset(String phoneNumber, boolean muted) {
		this.phoneNumber = phoneNumber;
		this.muted = muted;
	}

	/** The number set for the call, else the one the phone state holds. */
	public synchronized String getPhoneNumber() {
		return phoneNumber != null ? phoneNumber : store.getPhoneNumber();
	}

	/**
	 * Writes the store too, so readers of PhoneStateStore see the same mute state.
	 */
	public synchronized void setMuted(boolean muted) {
		this.muted = muted;
		store.setMutePressed(muted);
	}

	/** The call's number formatted for display. */
	public String format() {
		// Not synchronized itself; the number is read once, under the lock.
		return ViewUtils.formatPhone(context, getPhoneNumber(), null);
	}
}
