package com.adincube.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for AdinCube's NativeAdMediaView (com.adincube.sdk, not served): an empty frame that keeps the ad it
 * shows.
 */
public class NativeAdMediaView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdMediaView(Context context) {
        super(context);
    }

    public NativeAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    public void setStartsMuted(boolean muted) {
    }
}
