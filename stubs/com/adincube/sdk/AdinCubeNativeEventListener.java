package com.adincube.sdk;

import java.util.List;

/**
 * Stand-in for the AdinCube native ad callback (com.adincube.sdk, not served).
 */
public abstract class AdinCubeNativeEventListener {
    public abstract void onAdLoaded(List<NativeAd> nativeAds);

    public abstract void onLoadError(String error);
}
