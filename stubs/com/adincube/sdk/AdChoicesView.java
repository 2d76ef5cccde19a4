package com.adincube.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for AdinCube's AdChoicesView (com.adincube.sdk, not served): an empty frame that keeps the ad it
 * shows.
 */
public class AdChoicesView extends FrameLayout {
    private NativeAd nativeAd;

    public AdChoicesView(Context context) {
        super(context);
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }
}
