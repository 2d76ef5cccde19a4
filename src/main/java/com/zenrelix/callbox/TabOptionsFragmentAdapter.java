/*
 * Pager adapter for three tabs: all calls and favorites as RecListFragment pages of types 0 and 1,
 * followed by a contact list. getItem copies the overlayParent view into each list page when it
 * creates it, so overlayParent has to be set before the pager asks for pages.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

/**
 * {@link FragmentPagerAdapter} derivative, which will keep every
 * loaded fragment in memory. If this becomes too memory intensive, it
 * may be best to switch to a
 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
 */
class TabOptionsFragmentAdapter extends FragmentPagerAdapter {
	private static final String TAG = "TabOptions";
	private Context m_context;

	private static final int TabOptionsCount = 3;
	private static int[] tabtitles = new int[] { R.string.all_calls, R.string.favorites,
			R.string.contacts};

	private RecListFragment fallcalls;
	private RecListFragment favcalls;

	private int mCount = TabOptionsCount;
	RecListFragment rlf;
	public TabOptionsFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
		m_context = context;
	}

	/**
	 * Goes through instantiateItem, so a page that is already added is returned instead of a new
	 * one; only positions 0 and 1 return a list, and any other position returns null.
	 */
	public RecListFragment getfratposition(ViewPager vp, int position) {
		
		switch(position) {
		case 0:
			return (RecListFragment) instantiateItem(vp, 0);
		case 1:
			return (RecListFragment) instantiateItem(vp, 1);
			
		}
		return null;
	}
	
	@Override
	public Fragment getItem(int position) {
		switch(position) {
		case 0:
			
			// rlf holds the latest all-calls page this adapter created.
			rlf = RecListFragment.newInstance(0);
			rlf.overlayParent = overlayParent;
			return rlf;
				
		}
		if(position ==1) {
			
			RecListFragment favorites = RecListFragment.newInstance(1);
			favorites.overlayParent = overlayParent;
			return favorites;
		}
		if(position ==2) {

			return ContactListFragment.newInstance("", "");
		}
		
		return null;
		
	}

	public View overlayParent;
	
	@Override
	public int getCount() {
		return mCount;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are looked up in tabtitles by position; positions above mCount are logged and
		// titled UNKNOWN.
		if(mCount >= position)
		return m_context.getResources().getString(tabtitles[position]);
		else{
			Log.w(TAG, "getPageTitle: " + position);
			return "UNKNOWN";
		}
	}


}
