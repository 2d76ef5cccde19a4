package com.calldorado.android.ad.interstitial;

/**
 * All callbacks of an InterestitialLoader regarding statuses
 *
 * @see InterstitialListener for other callbacks regarding the Interstitials
 */
public interface InterstitialStatusListener
{

	/**
	 * Called when the InterstitialLoader has come to it's last InterstitialModel on the list and
	 * DID NOT successfully load any interstitial
	 */
	void onExhausted();

	/**
	 * Called when the InterstitialLoader has come to an InterstitialModel that has successfully
	 * loaded
	 */
	void onSuccess();

}
