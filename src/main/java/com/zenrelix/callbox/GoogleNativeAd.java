/*
 * Wraps one AdMob native ad, either a content ad or an app-install ad, and exposes its headline,
 * body, call to action and icon. It also picks the layout and binds views to match the kind of ad
 * held. setNativeAd fills one of two private fields, and each getter checks the app-install field
 * first, then the content field, then returns an empty or null value. A caller inflates the layout
 * from getGoogleNativeLayout, calls populate to register the asset views, then calls setAdView to
 * attach the ad. The public view fields and index are holders for callers, and GoogleNativeListAds
 * sets index to the wrapper's list position.
 */
package com.zenrelix.callbox;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

public class GoogleNativeAd {
    /**
     * The text getters return this when no ad has been set, so callers get an empty sequence
     * instead of null.
     */
    private static final CharSequence noValue = "";

    private NativeContentAd contentAd = null;
    private NativeAppInstallAd appInstallAd = null;

    public RelativeLayout adHolder;
    public View convertView;
    public TextView adTitle;
    public TextView adSubtitle;
    public ImageView adIcon;
    public FrameLayout adChoicesHolder;
    public AdChoicesView adChoicesView;
    /**
     * Position of this wrapper in GoogleNativeListAds' list at the moment it was added.
     */
    public int index;

    public CharSequence getAdBody() {
        if (appInstallAd != null) {
            return appInstallAd.getBody();
        } else if (contentAd != null) {
            return contentAd.getBody();
        } else {
            return noValue;
        }
    }

    /**
     * Install ads use their icon. Content ads use the first entry of getImages, or the logo when
     * that list is empty. Example: a content ad with two images and a logo returns the first
     * image's drawable. The result is null when no ad is set or the chosen image is absent.
     */
    public Drawable getAdIcon() {
        Drawable drawable = null;
        if (appInstallAd != null) {
            NativeAd.Image icon = appInstallAd.getIcon();
            if (icon != null) {
                drawable = icon.getDrawable();
            }
        } else if (contentAd != null) {
            List<NativeAd.Image> images = contentAd.getImages();
            if (images.size() > 0) {
                drawable = images.get(0).getDrawable();
            } else {
                NativeAd.Image logo = contentAd.getLogo();
                if (logo != null) {
                    drawable = logo.getDrawable();
                }
            }
        }

        return drawable;
    }

    /**
     * Makes the same choice as getAdIcon, so the URI and the drawable always come from the same
     * image.
     */
    public Uri getAdIconUri() {
        Uri uri = null;
        if (appInstallAd != null) {
            NativeAd.Image icon = appInstallAd.getIcon();
            if (icon != null) {
                uri = icon.getUri();
            }
        } else if (contentAd != null) {
            List<NativeAd.Image> images = contentAd.getImages();
            if (images.size() > 0) {
                uri = images.get(0).getUri();
            } else {
                NativeAd.Image logo = contentAd.getLogo();
                if (logo != null) {
                    uri = logo.getUri();
                }
            }
        }

        return uri;
    }

    public CharSequence getAdTitle() {
        if (appInstallAd != null) {
            return appInstallAd.getHeadline();
        } else if (contentAd != null) {
            return contentAd.getHeadline();
        } else {
            return noValue;
        }
    }

    public CharSequence getCallToAction() {
        if (appInstallAd != null) {
            return appInstallAd.getCallToAction();
        } else if (contentAd != null) {
            return contentAd.getCallToAction();
        } else {
            return noValue;
        }
    }

    /**
     * With no ad set, the app-install layout is returned, so the caller always gets a layout
     * resource id.
     */
    public int getGoogleNativeLayout() {
        if (appInstallAd != null) {
            return R.layout.list_native_google_app_ad;
        } else if (contentAd != null) {
            return R.layout.list_native_google_content_ad;
        } else {
            return R.layout.list_native_google_app_ad;
        }
    }

    public boolean isInstallAd() {
        return appInstallAd != null;
    }

    /**
     * adView must be the view type that matches the stored ad, inflated from
     * getGoogleNativeLayout, or the cast throws ClassCastException. With no ad set, nothing
     * happens.
     */
    public void populate(View adView) {
        if (appInstallAd != null) {
            NativeAppInstallAdView appView = (NativeAppInstallAdView) adView;
            populateView(appView);
        } else if (contentAd != null) {
            NativeContentAdView conntentView = (NativeContentAdView) adView;
            populateView(conntentView);
        }
    }

    /**
     * Both layouts must contain ad_title, ad_subtitle, txt_cta and ad_icon. For install ads,
     * ad_icon is registered as the icon view; for content ads, it is registered as the logo view.
     */
    public void populateView(NativeAppInstallAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_title));
        adView.setBodyView(adView.findViewById(R.id.ad_subtitle));
        adView.setCallToActionView(adView.findViewById(R.id.txt_cta));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
    }

    public void populateView(NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_title));
        adView.setBodyView(adView.findViewById(R.id.ad_subtitle));
        adView.setCallToActionView(adView.findViewById(R.id.txt_cta));
        adView.setLogoView(adView.findViewById(R.id.ad_icon));
    }

    /**
     * The ad is attached only when the view's class matches the stored ad kind; a mismatched view
     * or no ad leaves the view untouched. The media view is set before setNativeAd, so it is
     * registered when the ad is bound.
     */
    public void setAdView(View adView, MediaView mediaView) {
        if (appInstallAd != null && adView instanceof NativeAppInstallAdView) {
            NativeAppInstallAdView ad = (NativeAppInstallAdView) adView;
            ad.setMediaView(mediaView);
            ad.setNativeAd(appInstallAd);
        } else if (contentAd != null && adView instanceof NativeContentAdView) {
            NativeContentAdView ad = (NativeContentAdView) adView;
            ad.setMediaView(mediaView);
            ad.setNativeAd(contentAd);
        }
    }

    /**
     * Any ad that is not a content ad is cast to an app-install ad, so only these two kinds may be
     * passed. The other field is not cleared, so after a second call with the other kind both
     * fields are set and the app-install ad takes precedence everywhere.
     */
    public void setNativeAd(NativeAd nativeAd) {
        if (nativeAd instanceof NativeContentAd) {
            contentAd = (NativeContentAd) nativeAd;
        } else {
            appInstallAd = (NativeAppInstallAd) nativeAd;
        }
    }
}
