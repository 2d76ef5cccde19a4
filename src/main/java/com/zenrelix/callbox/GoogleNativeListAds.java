/*
 * Prefetches a small pool of AdMob native ads for list screens and hands them out by position or
 * in turn. loadAds sets the placement and starts a fetch. Each loaded ad is wrapped in a
 * GoogleNativeAd and appended, and ensurePrefetchNumber keeps fetching until the pool holds
 * NUMBER_OF_ADS ads or MAX_FAIL_COUNT failures occur in a row. At that point adsLoaded marks the
 * pool ready and sends a local broadcast. The getters return null until adsReady is set, and
 * clearAds empties the pool so a new round can start.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.PinkiePie;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;

public class GoogleNativeListAds {

    public static final String TAG = "GoogleNativeListAds";

    /**
     * Set only by adsLoaded and cleared only by clearAds. Both getters refuse to return ads while
     * it is false.
     */
    public boolean adsReady = false;
    private static GoogleNativeListAds fna;

    final int MAX_FAIL_COUNT = 3;
    final int NUMBER_OF_ADS = 3;
    public static final String GOOGLE_NATIVE_ID = "ca-app-pub-0000000000000000/0000000003";
    public static final String NO_FACEBOOK_NATIVE_ID = "ca-app-pub-0000000000000000/0000000004";
    public String placementId;
    /**
     * Counts consecutive failures, because every successful load sets it back to 0.
     */
    int fetchFailCount = 0;
    private int currentAd = 0;


    ArrayList<GoogleNativeAd> myNativeAdList = new ArrayList<>();


    public GoogleNativeListAds() {

    }

    /**
     * The pool counts as ready only with at least two ads. Example: after three straight failures
     * with one ad loaded, the size is 1, so nothing is broadcast and adsReady stays false.
     */
    private void adsLoaded() {
        if (myNativeAdList.size() > 1) {
            adsReady = true;
            sendBroadcast(true);
            Log.d("robotNativeAds", "AdsLoaded, Sending Broadcast");
        }
    }

    /**
     * An exception thrown while setting up the request is logged and reported, but it does not
     * raise fetchFailCount, so no further fetch follows from it.
     */
    private void fetchAd(final Context context) {
        try {

            AdLoader.Builder builder = new AdLoader.Builder(context, placementId);

            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                    Log.d(TAG, "App install ad loaded");
                    onAdLoaded(ad);
                }
            });

            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    Log.d(TAG, "Content ad loaded");
                    onAdLoaded(ad);
                }
            });

            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(TAG, "Failed to load ad");
                    fetchFailCount++;

                    ensurePrefetchNumber();
                }

            }).build();

            new AdRequest.Builder()
                    .addTestDevice("A43A36FA144C81C0E6E7D339A771D04E")
                    .addTestDevice("EFC5A709BD514B8058941DD35AE6F4B5")
                    .addTestDevice("1E42E56799C04D841852F58B9C7DC84D")
                    .addTestDevice("63E85791F53A9481128AC8055DC739E9")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();

            PinkiePie.DianePie();
        } catch (Exception e) {
            Log.e(TAG, "load google native ad", e);
            Crashlytics.logException(e);
        }
    }

    public static GoogleNativeListAds getInstance() {

        if (fna == null) {
            Log.v(TAG, "Creating new instance of GoogleNativeListAds");
            fna = new GoogleNativeListAds();
        } else {
            Log.i(TAG, "NOT Creating new instance of GoogleNativeListAds");
        }

        return fna;
    }

    /**
     * The new wrapper's index is the list size before the add, which is its position. This method
     * and ensurePrefetchNumber lock the same object; the nested call re-enters that lock.
     */
    private void onAdLoaded(NativeAd nativeAd) {
        synchronized (this) {
            Log.i(TAG, "onAdLoaded");
            fetchFailCount = 0;
            int position = myNativeAdList.size();
            GoogleNativeAd gna = new GoogleNativeAd();
            gna.setNativeAd(nativeAd);
            gna.index = position;
            myNativeAdList.add(gna);

            ensurePrefetchNumber();
            Log.d("robotNativeAds", "AdsLoaded, Title:" + gna.getAdTitle());
            Log.d("robotNativeAds", "AdsLoaded, count:" + (position + 1));
        }
    }

    /**
     * The extra is 1 for a ready state and 2 otherwise. The application context is used, so no
     * activity needs to be alive.
     */
    private void sendBroadcast(boolean rea) {
        Log.d("robotNativeAds", "Sending Broadcast Ads Loaded");
        Intent intent = new Intent(Consts.NATIVE_ADS_LIST_LOADED);
        if (rea) {
            intent.putExtra("ad_status_change", 1);
        } else {
            intent.putExtra("ad_status_change", 2);
        }

        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(CallRecorderApp.getInstance());
        bcm.sendBroadcast(intent);

    }

    /**
     * placementId is left as it was, so a later round reuses the id of the last fetch unless
     * loadAds sets a new one.
     */
    public void clearAds() {
        myNativeAdList.clear();
        adsReady = false;
        fetchFailCount = 0;
        currentAd = 0;
        Log.d("robotNativeAds", "Clearing ADS");
    }

    /**
     * Trace: an ad loads (size 1, fails 0), so it fetches again. A failure (fails 1) switches
     * placementId and fetches. A load (size 2, fails 0) fetches again. A load (size 3) stops
     * fetching and calls adsLoaded. The switch happens each time a failure streak reaches one.
     */
    protected void ensurePrefetchNumber() {
        synchronized (this) {
            if ((myNativeAdList.size() < NUMBER_OF_ADS) && (fetchFailCount < MAX_FAIL_COUNT)) {
                if (fetchFailCount == 1) {
                    placementId = "Deleted By AllInOne";
                }
                fetchAd(CallRecorderApp.getInstance());
            } else {
                adsLoaded();
            }
        }
    }

    /**
     * An index outside the list makes get throw. The exception is printed, and the return in
     * finally yields null.
     */
    public GoogleNativeAd getAdAtPosition(int i) {
        GoogleNativeAd rval = null;
        try {
            if (!adsReady) return null;
            rval = myNativeAdList.get(i);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return rval;
        }
    }

    /**
     * Cycles through the pool. With three ads it returns positions 0, 1 and 2, then resets
     * currentAd and starts again at 0.
     */
    public GoogleNativeAd getNextAd() {
        if (!adsReady) return null;

        if (currentAd == (myNativeAdList.size())) {
            currentAd = 0;
        }

        return myNativeAdList.get(currentAd++);
    }

    /**
     * Does not clear the pool, so ads from an earlier round stay and count toward NUMBER_OF_ADS.
     */
    public void loadAds(Context context, String id) {
        placementId = id;
        fetchAd(context);
    }
}
