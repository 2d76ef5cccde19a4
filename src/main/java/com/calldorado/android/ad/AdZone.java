package com.calldorado.android.ad;

import android.content.Context;

/** The ad zones; records when a zone load started, for the network debug log. */
public final class AdZone {

	private static String currentZone = getDefaultZoneName();

	private AdZone() {
	}

	/** The after-call banner zone, the one the buffered waterfalls run. */
	public static String getDefaultZoneName() {
		return "completed_in_phonebook_business_bottom";
	}

	/** The zone of the latest waterfall. */
	public static String getCurrentZone() {
		return currentZone;
	}

	static void setCurrentZone(String zone) {
		currentZone = zone;
	}

	public static void onLoadStarted(Context context) {
		context.getSharedPreferences("investigation_prefs", Context.MODE_PRIVATE).edit()
				.putLong("INVESTIGATION_KEY_LOAD_STARTED", System.currentTimeMillis()).apply();
	}
}
