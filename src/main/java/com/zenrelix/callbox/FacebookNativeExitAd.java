/*
 * Keeps one lazily created shared object that loads a Facebook native ad for the exit screen and
 * tracks whether it is ready. loadAd requests an ad with the id from MainAppData, and onAdLoaded
 * sets the flag that getNativeAd checks, so callers get null until loading completes.
 */
package com.zenrelix.callbox;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.EnumSet;

public class FacebookNativeExitAd implements AdListener {
    private static FacebookNativeExitAd instance = null;
    private boolean adLoaded = false;
    private NativeAd nativeAd;

    private FacebookNativeExitAd() {

    }

    public static FacebookNativeExitAd getInstance() {
        if(instance == null) {
            instance = new FacebookNativeExitAd();
            return  instance;
        }
        else {
            return instance;
        }
    }


    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void loadAd(Context c) {

        // A new request is made when there is no ad or the previous one has not finished loading,
        // so a loaded ad is kept.
        if(nativeAd == null || adLoaded == false) {
            nativeAd = new NativeAd(c, MainAppData.getInstance().getExitNativeAdId());
            nativeAd.setAdListener(this);
            nativeAd.loadAd(
                    EnumSet.of(NativeAd.MediaCacheFlag.IMAGE));

        }
    }

    public void resetAd() {
        adLoaded = false;
        nativeAd = null;
    }

    public void clearAds() {
        adLoaded = false;
        nativeAd = null;
        // Clearing the instance makes the next getInstance call build a fresh object.
        instance = null;
    }


    public NativeAd getNativeAd() {
        if(adLoaded == false) {
            return null;
        }
        return nativeAd;

    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only success sets the flag; after an error it stays false, so the next loadAd tries
        // again.
        adLoaded = true;
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
