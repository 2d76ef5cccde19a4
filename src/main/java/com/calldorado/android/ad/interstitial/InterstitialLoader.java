/*
 * Works through a zone's ad profiles one at a time until one of them loads an interstitial. load
 * starts the chain, and requestAd builds an interstitial for the profile at index and starts its
 * request. Each failure or unusable profile calls tryNext, which advances index and tries again.
 * The chain ends either with onSuccess on the status listener or, once past the last profile, with
 * onExhausted and the targeting's onLoadingFinished. The loaded interstitial can then be shown
 * once through show.
 */
package com.calldorado.android.ad.interstitial;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.Targeting;
import com.calldorado.android.ad.InterstitialFactory;
import com.calldorado.android.ad.interfaces.AdLoadedCallback;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;

/**
 * This class is to load Interstitial serially
 *
 */
public class InterstitialLoader
{

	private static final String TAG = "d7n";
	private InterstitialStatusListener listener = null;
	private InterstitialResultListener resultListener = null;
	private final String zone;


	private Context context;
	private Targeting targeting;
	/**
	 * Null when the ad manager has no zone list or no entry for this zone, and load then does
	 * nothing.
	 */
	private AdProfileList adProfiles;
	private CalldoradoApplication application;
	// Status variables
	private int index = 0;
	/**
	 * Set on success and also once every profile has been tried, so it means loading stopped, not
	 * that it succeeded.
	 */
	private boolean finishedLoading = false;
	private boolean resultReceived = false;
	private int retries = 0;

	// Held object
	private AbstractInterstitial currentInterstitial;

	public InterstitialLoader(Context context, String zone,
							  InterstitialStatusListener listener)
	{
		this.context = context;
		this.zone = zone;
		this.listener = listener;
		this.application = CalldoradoApplication.getInstance(context);
		this.targeting = application.getTargeting();

		// Determine exit interstitial model list
		if (application.getAdManager() != null && application.getAdManager().getZoneList() != null
				&& application.getAdManager().getZoneList()
				.getZone(zone) != null)
		{
			this.adProfiles = application.getAdManager().getZoneList()
					.getZone(zone).getAdProfiles();

		} else
		{
			DebugLog.w(TAG, "adProfileList is null");
		}
	}

	public final void load()
	{
		// Requests start only with a non-empty profile list and ads enabled. Otherwise only a
		// warning is logged and no listener is called.
		if (this.adProfiles != null && !adProfiles.isEmpty() && application.getClientConfig().isAdsEnabled())
		{
			DebugLog.d(TAG, "loading, adProfileList size = "
					+ adProfiles.size());
			// Load interstitials
			requestAd();
		} else
		{
			if (adProfiles == null)
			{
				DebugLog.w(TAG, "adProfileList is null");
			} else
			{
				if (adProfiles.isEmpty())
				{
					DebugLog.w(TAG, "adProfileList is empty");

				} else
				{
					DebugLog.e(TAG, "Premium=" + application.getClientConfig().isAdsEnabled());
				}
			}
		}
	}

	private void requestAd()
	{
		// Catches an index already at the end, as when load runs again after the chain has
		// finished. tryNext then moves past the end and reports exhaustion again.
		if (this.adProfiles == null || this.adProfiles.isEmpty() || this.index == this.adProfiles.size())
		{
			tryNext();
			DebugLog.e(TAG, "Trying next because list is null, empty or reached the end");
			return;
		}

		// Start by fetching valid models
		AdProfile adProfile = adProfiles.get(index);

		// A profile is used when it is valid or set to use a test ad unit. Any other profile is
		// skipped without creating an interstitial.
		if (adProfile.isValid() || adProfile.isUseTestAdunit())
		{
			DebugLog.d(TAG, "Adprofile is valid. Creating request");

		} else
		{
			DebugLog.w(TAG, "Adprofile is not valid. May be caused by the format of the " +
					"AdUnit ID. Trying next in list");
			DebugLog.w(TAG, adProfile.toString());
			tryNext();
			return;
		}

		// This callback keeps the chain going: success stops it and failure moves on to the next
		// profile.
		currentInterstitial = InterstitialFactory.create(context,
				adProfile, new AdLoadedCallback()
				{

					@Override
					public void onSuccess()
					{
						DebugLog.d(TAG, "onSuccess loader");
						finishedLoading = true;
						resultReceived = true;
						if (listener != null)
						{
							listener.onSuccess();
						}
						if (resultListener != null)
						{
							InterstitialResultListener result = resultListener;
							AbstractInterstitial interstitial = currentInterstitial;
						}
					}

					@Override
					public void onFailed()
					{
						tryNext();
					}
				});

		if (currentInterstitial != null)
		{
			// Only profiles whose provider is "dfp" get the targeting object passed on as their
			// callback.
			if ("dfp".equals(adProfile.getProvider()))
			{
				currentInterstitial.setCallback(targeting);
			}

			DebugLog.d(TAG, "Valid provider " + adProfile.getProvider()
					+ ", requesting ad");
			currentInterstitial.initialize(context);
			return;
		} else
		{
			DebugLog.d(TAG,
					"mCurrentInterstitial == null, trying next");

			tryNext();
			return;
		}

	}

	public final void tryNext()
	{
		DebugLog.d(TAG, "Trying next adprofile model on index${} "
				+ index);
		// index moves before the bounds check. With three profiles that all fail, index goes 1, 2,
		// 3, and at 3 the end branch reports onExhausted.
		index++;
		if (adProfiles != null && index < adProfiles.size())
		{
			requestAd();
		} else
		{
			// Reached the end
			finishedLoading = true;
			if (listener != null)
			{
				listener.onExhausted();
			}

			if (targeting != null)
			{
				targeting.onLoadingFinished();
			}
		}
	}

	public final void destroy()
	{
		if (currentInterstitial != null)
		{
			currentInterstitial.load();
		} else
		{
			DebugLog.e(TAG,
					"Cannot destroy current interstitial because it is null");
		}

	}

	public final boolean show()
	{
		if (currentInterstitial != null)
		{
			// Each interstitial is shown at most once, because shown is set after the call
			// whatever it returned.
			if (!currentInterstitial.shown)
			{
				// Check if the interstitial is expired
				if (!currentInterstitial.isExpired())
				{
					boolean show = currentInterstitial.show();
					currentInterstitial.shown = true;
					DebugLog.d(TAG, "Showing interstitial " + show);
					return show;
				} else
				{
					DebugLog.e(TAG,
							"The interstitial has expired! Requesting new.");
					// An expired ad is requested again, starting from the profile at the current
					// index, and this call still returns false.
					load();
				}
			} else
			{
				DebugLog.e(TAG, "Not showing interstitial, already shown!");
			}
		} else
		{
			DebugLog.e(TAG,
					"Cannot show current interstitial because it is null");
		}

		return false;
	}

	public final void setListener(InterstitialListener listener)
	{
		// Only the interstitial held now gets the listener; one created later by tryNext does not
		// inherit it.
		if (currentInterstitial != null)
		{
			DebugLog.d(TAG, "Setting interface on interstitial ");
			currentInterstitial.setListener(listener);
		} else
		{
			DebugLog.e(TAG,
					"Cannot set interface on current interstitial because it is null");
		}

	}

	public final String getZone()
	{
		return zone;
	}

	public final boolean isResultReceived()
	{
		return resultReceived;
	}

	public final AbstractInterstitial getInterstitial()
	{
		// After exhaustion this returns whatever interstitial was created last, which may be one
		// that failed, or null.
		if (finishedLoading)
		{
			return currentInterstitial;
		} else
		{
			DebugLog.e(TAG, "Not done loading interstitial...");
			return null;
		}
	}

	@Override
	public String toString()
	{
		return "InterstitialSerialLoader{" + "zone='" + zone + '\'' +
				", interstitialStatusListener=" + listener +
				", context=" + context + ", targeting=" + targeting +
				", adProfileList=" + adProfiles + ", capp=" + application +
				", index=" + index + ", finishedLoading=" +
				finishedLoading + ", hasInterstitialResult=" +
				resultReceived + ", mCurrentInterstitial=" + currentInterstitial
				+ '}';
	}
}
