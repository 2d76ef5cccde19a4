package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adincube.sdk.AdinCube;
import com.zenrelix.lib.util.NetworkUtils;

/**
 * The app's interstitial ads, over the AdinCube network: loaded for non-premium users with a
 * network, shown when the ad-config switch allows it and one is ready.
 */
public class InterstitialController {

    private static final String TAG = "InterstitialController";

    public static String ADINCUBE_KEY = "YOUR_ADINCUBE_KEY";

    /**
     * Set only by loadAds and cleared by clearAds. While it is false, showInterstitial does
     * nothing, even with the config switch on.
     */
    private static boolean loadRequested = false;

    public static boolean shouldLoadAds(Context context) {
        if (MainAppData.getInstance().isPremium()) {
            return false;
        }
        return NetworkUtils.isNetworkOK(context);
    }

    public static void loadAds(Activity activity) {
        if (!shouldLoadAds(activity) || MainAppData.getInstance().getUseInterstitial() == 0) {
            return;
        }
        // The app key is set before init on every load request.
        AdinCube.setAppKey(ADINCUBE_KEY);
        AdinCube.Interstitial.init(activity);
        loadRequested = true;
    }

    public static void clearAds() {
        loadRequested = false;
    }

    /**
     * Checked again when an ad is to be shown. Turning premium or losing the network after loading
     * still blocks the ad.
     */
    public static boolean isInterstitialAllowedtoShow(Context context) {
        return loadRequested && shouldLoadAds(context) && MainAppData.getInstance().getUseInterstitial() > 0;
    }

    public static void showInterstitial(Activity activity) {
        if (activity == null || !isInterstitialAllowedtoShow(activity)) {
            return;
        }
        if (AdinCube.Interstitial.isReady(activity)) {
            Log.d(TAG, "showing interstitial");
            AdinCube.Interstitial.show(activity);
        }
    }
}
