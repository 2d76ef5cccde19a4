package com.calldorado.android.ad;

/** Told by AdLoadingService when a waterfall result enters the ad buffer. */
public interface AdDebugListener {
	void onBufferIncoming();
}
