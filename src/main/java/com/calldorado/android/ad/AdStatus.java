package com.calldorado.android.ad;

/** Request status of one ad profile in a waterfall, as shown in the debug screen. */
public enum AdStatus {
	SUCCESS, FAILED, NOT_REQUESTED, IN_TRANSIT
}
