// Stand-in for the ad networks' interstitial adapters (the network SDKs are not served): each
// interstitial asks AdNetworks for its ad, which never fills, so the loader moves on.
package com.calldorado.android.ad;

import android.content.Context;

import com.calldorado.android.ad.interfaces.AdLoadedCallback;
import com.calldorado.android.ad.interstitial.AbstractInterstitial;
import com.calldorado.data.AdProfile;

public final class InterstitialFactory {

	private InterstitialFactory() {
	}

	public static AbstractInterstitial create(Context context, final AdProfile profile, final AdLoadedCallback loadedCallback) {
		return new AbstractInterstitial() {
			@Override
			public void initialize(Context context) {
				this.context = context;
				this.adProfile = profile;
				this.adCallback = loadedCallback;
				AdLoader.load(context, profile, null, loadedCallback);
			}

			@Override
			public void load() {
			}

			@Override
			public boolean show() {
				return false;
			}

			@Override
			public boolean isExpired() {
				return true;
			}
		};
	}
}
