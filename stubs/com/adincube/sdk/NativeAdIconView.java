package com.adincube.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for AdinCube's NativeAdIconView (com.adincube.sdk, not served): an empty frame that keeps the ad it
 * shows.
 */
public class NativeAdIconView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdIconView(Context context) {
        super(context);
    }

    public NativeAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }
}
