package com.calldorado.data;

import android.content.Context;
import android.content.SharedPreferences;

/** Targeting data the host app hands the SDK (TARGETING intent), kept for ad requests. */
public class TargetingConfig {

	private final SharedPreferences prefs;

	public TargetingConfig(Context context) {
		prefs = context.getSharedPreferences("calldorado_targeting", Context.MODE_PRIVATE);
	}

	public void setTargetingInfo(TargetingInfo info) {
		// apply writes in the background; a null age or gender removes its key, which then reads
		// back as null.
		prefs.edit().putString("age", info.getAge()).putString("gender", info.getGender()).apply();
	}

	public TargetingInfo getTargetingInfo() {
		return new TargetingInfo(prefs.getString("age", null), prefs.getString("gender", null));
	}

	public void setTargetingPhoneNumbers(String numbers) {
		// Stored as the given text; nothing here splits it.
		prefs.edit().putString("numbers", numbers).apply();
	}
}
