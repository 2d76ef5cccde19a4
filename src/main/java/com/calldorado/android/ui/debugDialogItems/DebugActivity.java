/*
 * A debug screen built in code. It shows a ViewPager of five debug fragments inside a white
 * RelativeLayout, and keeps the pager and the action bar tabs in step in both directions. The
 * pager's view id is saved and reused across recreation. Intent extras can pick the first tab and
 * show a toast about a failed network provider.
 */
package com.calldorado.android.ui.debugDialogItems;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calldorado.android.ui.debugDialogItems.debugFragments.AdFragment;

import java.text.SimpleDateFormat;

public class DebugActivity extends AppCompatActivity {

    private ViewPager viewPager;
    DebugPagerAdapter pagerAdapter;
    ActionBar actionBar;
    public static boolean debugEnabled = false;
    private static final String adFragmentName = AdFragment.class.getSimpleName();
    private static final String PAGER_ID_KEY = "DEBUG_PAGER_ID";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();

        viewPager = new ViewPager(this);
        // DEBUG_PAGER_ID is saved in onSaveInstanceState and read back here. FragmentPagerAdapter
        // tags its fragments with the container's view id, so keeping the same id lets restored
        // fragments be found again.
        int pagerId = savedInstanceState != null ? savedInstanceState.getInt(PAGER_ID_KEY, View.NO_ID) : View.NO_ID;
        if (pagerId != View.NO_ID) {
            viewPager.setId(pagerId);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            viewPager.setId(AdvertisingIdTask.nextViewId());
        } else {
            viewPager.setId(View.generateViewId());
        }
        pagerAdapter = new DebugPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);


        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the tab fires onTabSelected, which calls setCurrentItem with the page
                // already showing, so the two listeners do not bounce back and forth. The fragment
                // comes from the adapter's cache.
                actionBar.setSelectedNavigationItem(position);
                pagerAdapter.getFragment(position).onLayoutReady();

            }
        });

        // Runs after the adapter is set, because tab titles are read from the adapter's fragments.
        setupTabs();

        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(params);
        relativeLayout.setBackgroundColor(Color.WHITE);
        relativeLayout.addView(viewPager);
        setContentView(relativeLayout);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (getIntent() != null) {
            if (viewPager != null) {
                if (getIntent().hasExtra("DEEPLINK_TAB_KEY")) {
                    // Expects a page index from 0 to 4; it defaults to 0 if the extra is present
                    // but not an int.
                    viewPager.setCurrentItem(getIntent().getIntExtra("DEEPLINK_TAB_KEY", 0));
                }


                // The toast is shown only when both extras are present. The timestamp is in epoch
                // milliseconds and is formatted as HH:mm in the device's default time zone.
                if (getIntent().hasExtra("DEEPLINK_PROVIDER_FAIL_KEY") && getIntent()
                        .hasExtra("DEEPLINK_TIMESTAMP_KEY")) {
                    String time = new SimpleDateFormat("HH:mm").format(getIntent()
                            .getLongExtra
                                    ("DEEPLINK_TIMESTAMP_KEY", 0));

                    Toast.makeText(DebugActivity.this, "Network error from " + getIntent()
                            .getStringExtra("DEEPLINK_PROVIDER_FAIL_KEY") + " at " + time, Toast
                            .LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGER_ID_KEY, viewPager.getId());
    }
    /**
     * Switches the action bar to tab mode and adds five tabs, with titles taken from the adapter.
     * Calling getPageTitle builds and caches all five fragments here. The count of 5 must match
     * the adapter's page count.
     */
    private void setupTabs() {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(false);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
                // A tab tap moves the pager to the matching page, which in turn fires
                // onPageSelected above.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
                // probably ignore this event
            }
        };

        for (int i = 0; i < 5; i++) {
            actionBar.addTab(
                    actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener
                            (tabListener));
        }
    }
}
