// Stand-in for the ad network SDKs the waterfall requests from (play-services-ads, audience-network,
// mopub, smaato, flurry: not served or not reachable here). Every request ends without fill.
package com.calldorado.android.ad;

import android.content.Context;

import com.calldorado.android.ad.interfaces.AdLoadedCallback;
import com.calldorado.data.AdProfile;

public final class AdNetworks {

	private AdNetworks() {
	}

	/** Asks the profile's network for an ad: no fill. */
	public static void request(Context context, AdProfile adProfile, AdLoadedCallback callback) {
		callback.onFailed();
	}
}
