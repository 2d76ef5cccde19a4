/*
 * Callbacks from a shown interstitial: displayed, failed with an error code, and closed.
 */
package com.calldorado.android.ad.interstitial;

public interface InterstitialListener
{

	void onShown();

	void onFailed(int errorcode);

	void onClosed();

}
