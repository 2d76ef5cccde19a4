package com.zenrelix.callbox;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * Pages of the call graph, one per week: the last page (CURRENT_WEEK) is this week, each page to
 * the left one week earlier.
 */
public class GraphViewFragmentAdapter extends FragmentStatePagerAdapter {

    static final int CURRENT_WEEK = 1000;

    private Fragment current;

    public GraphViewFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return GraphViewFragment.newInstance(CURRENT_WEEK - position);
    }

    @Override
    public int getCount() {
        return CURRENT_WEEK + 1;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        current = (Fragment) object;
    }

    /** The page on screen. */
    public Fragment getExistingItem() {
        return current;
    }
}
