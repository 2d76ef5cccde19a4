/*
 * Holds one shared Facebook native ad: loadAd starts a request with this object as listener,
 * onAdLoaded marks it ready, and getNativeAd hands it out only after that, while resetAd clears it
 * for a fresh request.
 */
package com.zenrelix.callbox;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.EnumSet;

public class FacebookNativePlayerAd implements AdListener {
    private static FacebookNativePlayerAd instance = null;
    private boolean adLoaded = false;
    private NativeAd nativeAd;

    private FacebookNativePlayerAd() {
    }

    public static FacebookNativePlayerAd getInstance() {
        if (instance == null) {
            instance = new FacebookNativePlayerAd();
        }

        return instance;
    }

    public boolean isAdLoaded() {
        return this.adLoaded;
    }

    public void loadAd(Context c) {
        // A new request is made whenever no ad is ready; once one has loaded, repeat calls keep
        // it.
        if (this.nativeAd == null || !this.adLoaded) {
            this.nativeAd = new NativeAd(c, "YOUR_PLACEMENT_ID");
            this.nativeAd.setAdListener(this);
            NativeAd nativeAd = this.nativeAd;
            // Asks the SDK to cache only the ad's images.
            nativeAd.loadAd(EnumSet.of(NativeAd.MediaCacheFlag.IMAGE));
        }
    }

    public void resetAd() {
        this.adLoaded = false;
        this.nativeAd = null;
    }

    public NativeAd getNativeAd() {
        NativeAd retAd = null;
        // Returns null until onAdLoaded has run, so callers must check.
        if (this.adLoaded) {
            retAd = this.nativeAd;
        }
        return retAd;
    }

    @Override
    public void onError(Ad ad, AdError error) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
        this.adLoaded = true;
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    public void onLoggingImpression(Ad ad) {
    }
}
