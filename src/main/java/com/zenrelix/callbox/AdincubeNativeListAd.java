/*
 * Keeps a batch of AdinCube native ads for list rows, reached through a lazily created shared
 * instance. loadAds clears the state and requests NUMBER_OF_ADS ads. When they arrive, the
 * listener wraps each ad with its index, sets the loaded flag and sends a local broadcast so
 * listeners know the ads are ready. Callers then take ads either in rotation through getNextAd or
 * directly by index through getAdAtPosition. resetAd destroys every held ad and returns the object
 * to its unloaded state.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeNativeEventListener;
import com.adincube.sdk.NativeAd;
import com.adincube.sdk.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

public class AdincubeNativeListAd {

    public static final String TAG = "AdincubeNativeListAd";
    private static AdincubeNativeListAd instance = null;
    List<AdincubeNativeAd> mNativeAds;
    private boolean adLoaded = false;
    final int NUMBER_OF_ADS = 3;
    private int currentAd = 0;

    public AdincubeNativeListAd() {

    }

    public static AdincubeNativeListAd getInstance() {
        if (instance == null) {
            instance = new AdincubeNativeListAd();
        }
        return instance;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void resetAd() {
        // No list means no load has started, so there is nothing to destroy.
        if ( mNativeAds == null ) {
            return;
        }
        int size = mNativeAds.size();
        for(int i = 0; i < size; i++) {
            AdincubeNativeAd ad = mNativeAds.get(i);
            AdinCube.Native.destroy(ad.nativeAd);
        }
        adLoaded = false;
        // After this, both getters return null until the next batch loads.
        mNativeAds = null;
        currentAd = 0;
    }

    public void loadAds(Context context) {
        if ( MainAppData.getInstance().isPremium() ) {
            return;
        }

        if(!InterstitialController.shouldLoadAds(context)){
            return;
        }

        AdinCube.setAppKey(InterstitialController.ADINCUBE_KEY);
        NativeAdOptions options = new NativeAdOptions.Builder()
                .withNbAds(NUMBER_OF_ADS)
                .usesIconViewForIcon()
                .usesMediaViewForCover()
                .build();

        // State is cleared before the request, so readers get null until the new batch arrives. A
        // load error leaves adLoaded false and the list empty.
        adLoaded = false;
        currentAd = 0;
        mNativeAds = new ArrayList<AdincubeNativeAd>();
        AdinCube.Native.load(context, options, new AdinCubeNativeEventListener() {
            @Override
            public void onAdLoaded(List<NativeAd> nativeAds) {
                Log.e(TAG, "onAdLoaded, size:"+nativeAds.size());
                int size = nativeAds.size();
                for(int i = 0; i < size; i++) {
                    AdincubeNativeAd ad = new AdincubeNativeAd(nativeAds.get(i));
                    ad.index = i;
                    mNativeAds.add(ad);
                }
                adLoaded = true;
                sendBroadcast(true);
            }

            @Override
            public void onLoadError(String s) {
                Log.e(TAG, "onLoadError: " + s);
            }
        });
    }

    // Cycles through the loaded ads; a single loaded ad is handed out only once.
    public AdincubeNativeAd getNextAd() {
        if ( !adLoaded ) {
            return null;
        }

        // After the single ad has been handed out, currentAd is 1, so every later call returns
        // null until resetAd or loadAds resets it.
        if ( currentAd > 0 && mNativeAds.size() == 1) {
            return null;
        }

        // With three ads, successive calls return indices 0, 1 and 2. currentAd then equals 3 and
        // wraps to 0, so the next call returns index 0 again.
        if (currentAd == mNativeAds.size() ) {
            currentAd = 0;
        }
        AdincubeNativeAd nativeAd = mNativeAds.get(currentAd);
        currentAd++;
        return nativeAd;
    }

    public AdincubeNativeAd getAdAtPosition(int position) {
        AdincubeNativeAd nativeAd = null;
        try {
            if ( !adLoaded ) {
                return null;
            }

            // An index outside the list throws here. The exception is caught and printed, so the
            // method returns null.
            nativeAd = mNativeAds.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return nativeAd;
    }

    private void sendBroadcast(boolean success) {
        Log.d("robotNativeAds","Sending Broadcast Ads Loaded");
        Intent intent = new Intent(Consts.NATIVE_ADS_LIST_LOADED);
       // A value of 1 marks success and 2 marks failure. The only call, from onAdLoaded, always
       // passes true.
       if(success) {
          intent.putExtra("ad_status_change", 1);
      } else {
          intent.putExtra("ad_status_change", 2);
      }
        LocalBroadcastManager.getInstance(CallRecorderApp.getInstance()).sendBroadcast(intent);
    }
}
