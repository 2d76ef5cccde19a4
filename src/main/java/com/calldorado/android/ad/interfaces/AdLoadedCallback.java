package com.calldorado.android.ad.interfaces;

/** Result of one ad network request. */
public interface AdLoadedCallback {
	void onSuccess();

	void onFailed();
}
