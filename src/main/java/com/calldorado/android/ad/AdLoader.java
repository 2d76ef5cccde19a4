package com.calldorado.android.ad;

import android.content.Context;

import com.calldorado.android.ad.interfaces.AdLoadedCallback;
import com.calldorado.data.AdProfile;

/**
 * Requests one ad profile from its ad network and records the request on the profile (status,
 * times, what triggered it) for the waterfall and the debug screen.
 */
public class AdLoader {

	/** What started the load a profile was requested in. */
	public enum LoadedFrom {
		REBOOT, INIT_SDK, UPGRADE, TIMER, CALL, SEARCH, RECOVERED
	}

	public static void load(Context context, final AdProfile adProfile, LoadedFrom loadedFrom, final AdLoadedCallback callback) {
		adProfile.setDidSendRequest(true);
		adProfile.setLoadedFrom(loadedFrom);
		adProfile.setRequestStarted(System.currentTimeMillis());
		adProfile.setRequestStatus(String.valueOf(AdStatus.IN_TRANSIT));
		AdNetworks.request(context, adProfile, new AdLoadedCallback() {
			@Override
			public void onSuccess() {
				adProfile.setRequestEnded(System.currentTimeMillis());
				adProfile.setRequestStatus(String.valueOf(AdStatus.SUCCESS));
				callback.onSuccess();
			}

			@Override
			public void onFailed() {
				adProfile.setRequestEnded(System.currentTimeMillis());
				adProfile.setRequestStatus(AdStatus.FAILED + " no fill");
				callback.onFailed();
			}
		});
	}
}
