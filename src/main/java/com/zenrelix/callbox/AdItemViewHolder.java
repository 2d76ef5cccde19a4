/*
 * Groups the views of one ad item, from the Google ads library and from AdinCube, together with
 * the item's position. It has package-visible fields only and no methods.
 */
package com.zenrelix.callbox;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adincube.sdk.AdChoicesView;
import com.adincube.sdk.NativeAdIconView;
import com.adincube.sdk.NativeAdMediaView;
import com.google.android.gms.ads.formats.MediaView;

public class AdItemViewHolder {

    RelativeLayout adHolder;
    FrameLayout adChoicesHolder;
    AdChoicesView adChoicesView;
    FrameLayout adDelimiter;
    TextView adTitle;
    MediaView mediaView;
    TextView adCtaText;

    RelativeLayout adBackground;
    NativeAdIconView adIcon;
    NativeAdMediaView myAdCoverMediaView;

    int position;
}
