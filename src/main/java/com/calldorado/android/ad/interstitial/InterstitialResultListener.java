/*
 * Declares no methods, and the loader only checks a field of this type for null.
 */
package com.calldorado.android.ad.interstitial;

public interface InterstitialResultListener
{

}
