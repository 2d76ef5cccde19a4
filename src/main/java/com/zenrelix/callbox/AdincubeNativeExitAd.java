/*
 * Holds at most one AdinCube native ad for the exit screen, in a lazily created singleton. loadAd
 * requests one ad unless the user is premium or InterstitialController says not to load. The ad
 * arrives later through the listener, which stores it and sets the loaded flag. loadNativeAd
 * inflates the exit layout, fills it from the stored ad and replaces the contents of the given
 * container, and it does nothing until an ad has arrived. resetAd destroys the ad and clears the
 * flag, so loadAd must be called again before the next display.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adincube.sdk.AdChoicesView;
import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeNativeEventListener;
import com.adincube.sdk.NativeAd;
import com.adincube.sdk.NativeAdIconView;
import com.adincube.sdk.NativeAdMediaView;
import com.adincube.sdk.NativeAdOptions;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class AdincubeNativeExitAd {

    static final String TAG = "AdincubeNativeExitAd";
    private static AdincubeNativeExitAd instance = null;
    private NativeAd nativeAd = null;
    private boolean adLoaded = false;

    private AdincubeNativeExitAd() {

    }

    public static AdincubeNativeExitAd getInstance() {
        if (instance == null) {
            instance = new AdincubeNativeExitAd();
        }
        return instance;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void loadAd(Context context, boolean debug) {
        try {
            if ( MainAppData.getInstance().isPremium() ) {
                return;
            }

            if (!InterstitialController.shouldLoadAds(context)) {
                return;
            }

            AdinCube.setAppKey(InterstitialController.ADINCUBE_KEY);
            NativeAdOptions options = new NativeAdOptions.Builder()
                    .withNbAds(1)
                    .usesIconViewForIcon()
                    .usesMediaViewForCover()
                    .build();
            AdinCube.Native.load(context, options, new AdinCubeNativeEventListener() {
                @Override
                public void onAdLoaded(List<NativeAd> nativeAds) {
                    Log.d(TAG, "Content ad loaded");
                    // The flag is set before the ad is stored. Only the first ad of the list is
                    // kept, since one ad was requested.
                    adLoaded = true;
                    nativeAd = nativeAds.get(0);
                }

                @Override
                public void onLoadError(String s) {
                    Log.d(TAG, "Failed to load ad: " + s);
                }
            });

        } catch (Exception ex) {
            // Errors while setting up the request are logged and reported to Crashlytics instead
            // of propagating to the caller.
            Log.e(TAG, "load adincube native ad", ex);
            Crashlytics.logException(ex);
        }
    }

    public void resetAd() {
        adLoaded = false;
        // The null check makes repeated resetAd calls harmless once the ad has been destroyed.
        if ( nativeAd != null ) {
            AdinCube.Native.destroy(nativeAd);
            nativeAd = null;
        }
    }

    public void loadNativeAd(LayoutInflater inflater, RelativeLayout nativeAdView) {
        if (nativeAd != null) {
            // Inflated without attaching, so the view joins the container only after it is filled.
            // Clearing the container first leaves exactly one ad view in it.
            LinearLayout adContainer = (LinearLayout) inflater.inflate(R.layout.adincube_exit_ad, nativeAdView, false);
            populateAdView(adContainer);
            nativeAdView.removeAllViews();
            nativeAdView.addView(adContainer);
        }
    }

    private void populateAdView(ViewGroup adView) {
        try {
            ((AdChoicesView) adView.findViewById(R.id.adchoice)).setNativeAd(nativeAd);
            ((NativeAdIconView) adView.findViewById(R.id.icon)).setNativeAd(nativeAd);
            ((NativeAdMediaView) adView.findViewById(R.id.cover)).setNativeAd(nativeAd);
            ((TextView) adView.findViewById(R.id.title)).setText(nativeAd.getTitle());
            ((TextView) adView.findViewById(R.id.description)).setText(nativeAd.getDescription());
            ((TextView) adView.findViewById(R.id.calltoaction)).setText(nativeAd.getCallToAction());
            AdinCube.Native.link(adView, nativeAd);
        } catch (Exception ex) {
            // A view id missing from the layout makes the cast chain throw here. The error is
            // reported, and the views set before that point stay filled.
            Log.e(TAG, "content ad", ex);
            Crashlytics.logException(ex);
        }
    }
}
