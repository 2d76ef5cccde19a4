package com.adincube.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the AdinCube ad SDK (com.adincube.sdk, not served): it keeps the app key and the
 * user's consent, and every native ad request answers "no fill".
 */
public class AdinCube {

    public static final String NO_FILL = "No fill";

    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static class UserConsent {
        private static boolean accepted;

        public static void setAccepted(Context context) {
            accepted = true;
        }

        /** The consent dialog: with no ad network behind it, nothing is asked. */
        public static void ask(Activity activity) {
        }
    }

    public static class Native {
        /** Answers the request on the main thread, as the network would: no fill. */
        public static void load(Context context, NativeAdOptions options, final AdinCubeNativeEventListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadError(NO_FILL);
                }
            });
        }

        public static void destroy(NativeAd ad) {
        }

        public static void link(View view, NativeAd ad) {
        }
    }

    public static class Interstitial {
        /** Starts fetching an interstitial; the stand-in's network has none to give. */
        public static void init(Activity activity) {
        }

        public static boolean isReady(Activity activity) {
            return false;
        }

        public static void show(Activity activity) {
        }
    }
}
