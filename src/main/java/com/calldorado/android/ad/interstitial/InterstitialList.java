/*
 * An ArrayList of interstitial loaders with a lookup by zone.
 */
package com.calldorado.android.ad.interstitial;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * This class holds an ArrayList of InterstitialLoaders
 *
 */
public final class InterstitialList extends ArrayList<InterstitialLoader>
{

	/**
	 * Returns the last loader whose zone equals the given one. It returns null for a null or empty
	 * zone, an empty list or no match.
	 */
	public final InterstitialLoader findByZone(final String zone)
	{
		InterstitialLoader loader = null;
		if (TextUtils.isEmpty(zone) || this.isEmpty())
		{
			return null;
		}

		for (final InterstitialLoader filter : InterstitialList.this)
		{
			if (zone.equals(filter.getZone()))
			{
				loader = filter;
			}
		}
		return loader;
	}

}
