package com.calldorado.android;

/** Ad request targeting of DFP interstitials; told when an interstitial zone has finished loading. */
public class Targeting {

	private static final String TAG = "Targeting";

	/**
	 * Only logs; it changes no targeting state.
	 */
	public void onLoadingFinished() {
		DebugLog.d(TAG, "interstitial loading finished");
	}
}
