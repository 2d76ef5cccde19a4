/*
 * Supplies the five debug pages to a ViewPager. Positions 0 to 4 map to the ad, server, stats,
 * settings and network debug fragments. Each fragment is built once per adapter and kept in a
 * FragmentCache. As a result, getItem, getPageTitle and the activity's onLayoutReady call all work
 * on the same instance for a given position.
 */
package com.calldorado.android.ui.debugDialogItems;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import app.callerid.FragmentCache;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.debugDialogItems.debugFragments.AdFragment;
import com.calldorado.android.ui.debugDialogItems.debugFragments.BaseDebugFragment;
import com.calldorado.android.ui.debugDialogItems.debugFragments.NetworkDebugFragment;
import com.calldorado.android.ui.debugDialogItems.debugFragments.ServerFragment;
import com.calldorado.android.ui.debugDialogItems.debugFragments.SettingsDebugFragment;
import com.calldorado.android.ui.debugDialogItems.debugFragments.StatsDebugFragment;

public class DebugPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "GUS";
    private FragmentCache fragmentCache = new FragmentCache();


    public DebugPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Returns the cached fragment for a position if there is one. Otherwise it creates the
     * fragment for that position and stores it, so later calls return the same object.
     */
    public final BaseDebugFragment getFragment(int position) {
        if (fragmentCache.contains(position)) {
            DebugLog.debug(TAG, "Fragment exists, returning it");
            return fragmentCache.get(position);
        }
        else {
            DebugLog.debug(TAG, "Fragment does not exists, making new");
            BaseDebugFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = AdFragment.newInstance();
                    break;
                case 1:
                    fragment = ServerFragment.newInstance();
                    break;
                case 2:
                    fragment = StatsDebugFragment.newInstance();
                    break;
                case 3:
                    fragment = SettingsDebugFragment.newInstance();
                    break;
                case 4:
                    fragment = NetworkDebugFragment.newInstance();
                    break;
            }
            fragmentCache.add(fragment);
            return fragment;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when no fragment for that position is attached
        // yet. Here it reuses the cached instance instead of creating a new one.
        return getFragment(position);
    }

    // Set name on tab
    @Override
    public CharSequence getPageTitle(int position) {
        // Reading a title also creates the fragment if it is not cached yet.
        return getFragment(position).getPageName();
    }

    // Update count here to add more fragments!
    private static final int PAGE_COUNT = 5;

    @Override
    public int getCount() {
        // This count must match the cases in getFragment and the tab loop in
        // DebugActivity.setupTabs.
        return PAGE_COUNT;
    }
}
