/*
 * Keeps one shared set of interstitial loaders, one per ad zone, so any activity can start a
 * preload and show it later. addInterstitial replaces any loader for the same zone, builds a new
 * one and starts its load at once. getInterstitials and getLoader let callers find that loader
 * again by zone. canShowInterstitial decides from ad and consent settings whether an interstitial
 * may appear, and checkForExitInterstitial shows a preloaded zone directly.
 */
package com.calldorado.android.ad.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

/**
 * This class serves the purpose of managing the lists of Interstitials that can be accessed and
 * used on
 * different Activities. This class is supposed to
 * ensure that the current lists in memory can be accessed by all classes.
 */
public class InterstitialController
{

	private static final String TAG = "OGL";

	// Interstitial lists
	private InterstitialList interstitials;

	// Context
	private Context context;
	private CalldoradoApplication application;

	/**
	 * Created on the first getInstance call; the context passed then is kept, and later context
	 * arguments are ignored unless setContext replaces it.
	 */
	private static InterstitialController instance;

	public static InterstitialController getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (InterstitialController.class)
			{
				if (instance == null)
				{
					instance = new InterstitialController(context);
					DebugLog.d(TAG, "Creating new interstitial controller singleton");
				}
			}
		}
		return instance;
	}

	private InterstitialController(Context context)
	{
		this.context = context;
		application = CalldoradoApplication.getInstance(context.getApplicationContext());

		this.interstitials = new InterstitialList();
	}

	public final void addInterstitial(final String zone,
									  final InterstitialStatusListener listener)
	{
		// The stored count goes up on every call, even when an existing loader for the zone is
		// being replaced.
		application.getClientConfig().setInterstitialCount(application.getClientConfig().getInterstitialCount() + 1);
		InterstitialList interstitialList = interstitials;

		// Remove before adding to interstitial list
		if (!TextUtils.isEmpty(zone))
		{
			// Matches are collected into a separate list and removed afterwards, because removing
			// from the list while iterating over it would throw a ConcurrentModificationException.
			// A null or empty zone skips this step, so loaders for such zones pile up.
			InterstitialList collection = new InterstitialList();
			for (final InterstitialLoader loader : interstitialList)
			{
				if (zone.equals(loader.getZone()))
				{
					loader.destroy();
					collection.add(loader);
				}
			}
			interstitialList.removeAll(collection);
		}

		InterstitialLoader loader = new InterstitialLoader(context, zone, listener);
		interstitials.add(loader);
		loader.load();
	}

	public final InterstitialList getInterstitials()
	{
		if (interstitials != null)
		{
			DebugLog.d(TAG, "interstitial list size = " + interstitials.size());
		} else
		{
			DebugLog.e(TAG, "interstitial list is null");
		}
		return interstitials;
	}

	public final void clear()
	{
		if (interstitials != null)
		{
			interstitials.clear();
		}
	}

	public final void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns the last loader whose zone matches, or null for an empty zone or an empty list.
	 * Since addInterstitial drops older loaders for a non-empty zone, there is at most one match
	 * unless loaders were added to the list some other way.
	 */
	public final InterstitialLoader getLoader(String zone)
	{
		InterstitialLoader loader = null;
		if (TextUtils.isEmpty(zone) || interstitials.isEmpty())
		{
			return null;
		}

		for (final InterstitialLoader filter : interstitials)
		{
			if (zone.equals(filter.getZone()))
			{
				loader = filter;
			}
		}
		return loader;

	}

	/**
	 * The checks run in order and the first failing one returns false. Ads must be enabled. The
	 * after-call screen also needs the first-time dialog to have been seen, and any other screen
	 * needs the opt-in flag that matches the opt-in scheme in use.
	 */
	public static boolean canShowInterstitial(Context context, boolean isAfterCallActivity)
	{
		CalldoradoApplication capp = CalldoradoApplication.getInstance(context);

		if (!capp.getClientConfig().isAdsEnabled())
		{
			DebugLog.w(TAG, "User is premium, not showing interstitials");
			return false;
		}

		if (isAfterCallActivity)
		{
			if (!capp.getClientConfig().hasSeenFirstTimeDialog())
			{
				DebugLog.w(TAG, "First time dialog showing, not showing interstitials");
				return false;
			}
		} else
		{
			if (capp.usesNewOptIn())
			{
				if (!capp.getClientConfig().isNewOptInAccepted())
				{
					DebugLog.w(TAG, "Opt-in not accepted, not showing interstitials");
					return false;
				}
			} else
			{
				if (!capp.getClientConfig().isOptInAccepted())
				{
					DebugLog.w(TAG, "Opt-in not accepted, not showing interstitials");
					return false;
				}
			}
		}

		return true;
	}

	public static void checkForExitInterstitial(Activity activity, String interstitialZone)
	{

		final InterstitialList list = InterstitialController.getInstance(activity).getInterstitials();
		if (list != null)
		{
			// The result of show is only logged, and nothing else happens when the zone has no
			// loader or its ad cannot be shown.
			if (list.findByZone(interstitialZone) != null)
			{
				DebugLog.d(TAG, "Getting loader from list");
				final InterstitialLoader interstitialSerialLoader = list.findByZone
						(interstitialZone);

				if (interstitialSerialLoader != null)
				{

					boolean loaded = interstitialSerialLoader.show();
					DebugLog.d(TAG, "checkForExitInterstitial loaded = " + loaded);
				}

			}
		}

	}
}
