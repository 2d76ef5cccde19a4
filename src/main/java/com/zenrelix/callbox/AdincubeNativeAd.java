/*
 * Wraps one AdinCube native ad together with its index in the batch that loaded it.
 */
package com.zenrelix.callbox;

import com.adincube.sdk.NativeAd;

public class AdincubeNativeAd {

    public static final String TAG = "AdincubeNativeAd";
    public NativeAd nativeAd = null;
    public int index;

    public AdincubeNativeAd(NativeAd ad) {
        nativeAd = ad;
    }
}
