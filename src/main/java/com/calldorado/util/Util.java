package com.calldorado.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers of the debug screens. */
public final class Util {

	private Util() {
	}

	/** The value of the key in the client settings (a JSON object), or "not set". */
	public static String resolveSetting(String clientSettings, String key) {
		try {
			JSONObject settings = new JSONObject(clientSettings == null || clientSettings.isEmpty() ? "{}" : clientSettings);
			return settings.has(key) ? settings.get(key).toString() : "not set";
		} catch (JSONException e) {
			return "not set";
		}
	}

	public static int dpToPx(Context context, int dp) {
		return ViewUtils.dpToPx(dp, context);
	}
}
