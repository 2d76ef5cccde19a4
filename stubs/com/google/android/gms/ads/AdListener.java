package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad callback (play-services-ads, not served).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
