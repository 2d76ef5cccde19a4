package com.calldorado.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.List;

/** Helpers for phone-state intents and phone numbers. */
public final class TelephonyUtils {

	private TelephonyUtils() {
	}

	/** The call state a PHONE_STATE intent carries (TelephonyManager.CALL_STATE_*). */
	public static int getCallState(Intent intent) {
		// A missing or unknown state maps to IDLE.
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			return TelephonyManager.CALL_STATE_RINGING;
		}
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			return TelephonyManager.CALL_STATE_OFFHOOK;
		}
		return TelephonyManager.CALL_STATE_IDLE;
	}

	public static String getStateName(int state) {
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				return "RINGING";
			case TelephonyManager.CALL_STATE_OFFHOOK:
				return "OFFHOOK";
			default:
				return "IDLE";
		}
	}

	/** The intent's action and extras as text, for the log. */
	public static String describeIntent(Intent intent) {
		StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				sb.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		return sb.toString();
	}

	public static boolean hasReadCallLogPermission(Context context) {
		return PermissionUtils.hasPermission(context, Manifest.permission.READ_CALL_LOG);
	}

	public static boolean isEmergencyNumber(List<String> emergencyNumbers, String number) {
		// The number is stripped first, so "1 1 2" matches "112". List entries must already be
		// stripped, and the list must not be null.
		return number != null && emergencyNumbers.contains(trimNumber(number));
	}

	/** A number with at least three dialable digits. */
	public static boolean isValidNumber(String number) {
		if (number == null) {
			return false;
		}
		int digits = 0;
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// isDigit also counts non-ASCII digits.
			if (Character.isDigit(c)) {
				digits++;
			} else if (!PhoneNumberUtils.isNonSeparator(c) && c != ' ' && c != '-' && c != '(' && c != ')' && c != '.') {
				return false;
			}
		}
		return digits >= 3;
	}

	/** The number without separators (digits, '+', '*', '#'). */
	public static String trimNumber(String number) {
		// For example "+45 (12) 34-56" becomes "+45123456".
		return number == null ? null : PhoneNumberUtils.stripSeparators(number);
	}

	public static String formatNumber(String number) {
		return trimNumber(number);
	}
}
