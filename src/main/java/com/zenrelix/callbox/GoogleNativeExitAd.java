/*
 * Holds a single exit-screen native ad, loaded through AdMob and kept until resetAd. loadAd
 * registers listeners that store whichever ad kind arrives and set adLoaded, and the getters hand
 * out the stored ad only while adLoaded is true. On a failed load the stored ads are destroyed.
 * Unless that load was marked as failover, a further call follows. Callers share one object
 * through getInstance.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.util.Log;

import com.PinkiePie;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class GoogleNativeExitAd {
    /**
     * Created lazily by getInstance. The constructor is private, so outside code reaches the
     * object only through that method.
     */
    private static GoogleNativeExitAd instance;

    private boolean adLoaded = false;
    private NativeAppInstallAd nativeAppInstallAd = null;
    private NativeContentAd nativeContentAd = null;
    private boolean loadingFromError = false;

private static final String ADMOB_FULL_NATIVE_AD = "ca-app-pub-0000000000000000/0000000001";
    private static final String GOOGLE_ONLY_EXIT_AD = "ca-app-pub-0000000000000000/0000000002";
    static final String TAG = "GoogleNativeExitAd";

	private GoogleNativeExitAd() {

	}

	public static GoogleNativeExitAd getInstance() {
		if (instance == null) {
			instance = new GoogleNativeExitAd();
		}
		return instance;
	}

    /**
     * Returns null until a load succeeds and again after resetAd. If only a content ad loaded,
     * this stays null even though adLoaded is true, so callers must check both getters.
     */
    public NativeAppInstallAd getNativeAppInstallAd() {
        if (adLoaded) {
            return nativeAppInstallAd;
        } else {
            return null;
        }
    }

    public NativeContentAd getNativeContentAd() {
        if (adLoaded) {
            return nativeContentAd;
        } else {
            return null;
        }
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * failover is stored in loadingFromError so the failure listener can tell a normal load from a
     * failover one.
     */
    public void loadAd(Context context, boolean failover) {
        AdLoader.Builder builder = new AdLoader.Builder(context, "Deleted By AllInOne");
        loadingFromError = failover;

        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                Log.d(TAG, "App install ad loaded");
                // If both listeners fire, both fields stay set and both getters return an ad.
                nativeAppInstallAd = ad;
                adLoaded = true;
            }
        });

        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd ad) {
                Log.d(TAG, "Content ad loaded");

                nativeContentAd = ad;
                adLoaded = true;
            }
        });

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "Failed to load ad");
                // resetAd runs before the failover check, so any failure discards earlier ads and
                // clears adLoaded.
                resetAd();

                // Only a load that was not started as failover goes on to the further call.
                if (!loadingFromError) {
                    CallRecorderApp.getInstance();
                    PinkiePie.DianePie();
                }
            }

        }).build();

        new AdRequest.Builder()
                .addTestDevice("7851814F7579A51F91737DC41A53B6DE")
                .addTestDevice("EAFA3F85EE8AB795FCE5222222744F4E")
                .addTestDevice("A43A36FA144C81C0E6E7D339A771D04E")
                .addTestDevice("EFC5A709BD514B8058941DD35AE6F4B5")
                .addTestDevice("1E42E56799C04D841852F58B9C7DC84D")
                .addTestDevice("63E85791F53A9481128AC8055DC739E9")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        PinkiePie.DianePie();
    }

    /**
     * adLoaded is cleared first so the getters return null at once. Each ad is destroyed before
     * its reference is dropped.
     */
    public void resetAd() {
        adLoaded = false;
        if (nativeAppInstallAd != null) {
            nativeAppInstallAd.destroy();
            nativeAppInstallAd = null;
        }
        if (nativeContentAd != null) {
            nativeContentAd.destroy();
            nativeContentAd = null;
        }
    }

}
