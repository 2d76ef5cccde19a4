/*
 * Shows a debug screen where each ad zone is a ViewPager page, lets the user add, remove or clear
 * zones from the options menu, and saves the edited zones as JSON in shared preferences when the
 * activity pauses. onCreate builds the zone list from the ad manager, keeping only interstitial
 * zones and one named bottom zone, and hands it to ZonePagerAdapter. The adapter holds the live
 * AdZoneList: the menu handlers read it with getZones, change it in place and pass it back through
 * setZones so the pager redraws. Each page is a ZoneFragment whose profile edits come back through
 * ZoneChangeListener and are written into its AdZone, so onPause saves them with the list.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ad.AdManager;
import com.calldorado.android.ui.debugDialogItems.waterfall.fragment_zones.ZoneFragment;
import com.calldorado.data.AdProfileList;
import com.calldorado.data.AdZone;
import com.calldorado.data.AdZoneList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WaterfallActivity extends AppCompatActivity {

    private static final String TAG = "WaterfallActivity";
    private ViewPager viewPager;
    private ZonePagerAdapter pagerAdapter;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cdo_activity_waterfall);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The ad manager can be null, so every later use of it is guarded.
        adManager = CalldoradoApplication.getInstance(this).getAdManager();

        SharedPreferences prefs = getSharedPreferences("calldorado.banners", 0);

        // With nothing stored, the default empty string is not a valid JSON array, so the
        // constructor throws, the stack trace is printed and jsonArray stays null.
        String zones = prefs.getString("adZones", "");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(zones);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The parsed list is only written to the debug log; the pages are built from the ad
        // manager's zones below.
        AdZoneList adZoneList2 = AdZoneList.fromJsonArray(jsonArray);

        DebugLog.i(TAG, "Loading this adZoneList = " + adZoneList2.toString());

        viewPager = findViewById(R.id.activity_waterfall_vp);

        AdZoneList adZones = new AdZoneList();

        // The filter works on names: for example, "aftercall_enter_interstitial" is kept because
        // it contains "interstitial", while any other non-interstitial name is dropped unless it
        // is exactly the bottom-zone name.
        if (adManager != null  && adManager.getAdZones() != null) {
            for (AdZone adZone : adManager.getAdZones()) {
                if (adZone.getName().contains("interstitial") ||
                        adZone.getName().equals("completed_in_phonebook_business_bottom")) {
                    adZones.add(adZone);
                }
            }
        }

        pagerAdapter = new ZonePagerAdapter(WaterfallActivity.this, getSupportFragmentManager(), adZones, R.id.activity_waterfall_vp);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onPause() {
        // The adapter's current list includes every add and remove, and any profile changes the
        // fragments wrote into their zones.
        AdZoneList adZoneList = pagerAdapter.getZones();
        DebugLog.i(TAG, "Saving this adZoneList = " + adZoneList.toString());
        SharedPreferences.Editor editor = getSharedPreferences("calldorado.banners", 0).edit();
        // The list is stored under the same preferences file and key that onCreate reads.
        editor.putString("adZones", String.valueOf(AdZoneList.toJson(this, adZoneList)));
        // commit writes synchronously, so the data is on disk before the ad manager is released
        // below.
        editor.commit();
        // Saving an edited list also switches the client config to use the custom waterfall.
        CalldoradoApplication.getInstance(this).getClientConfig().setCustomWaterfallEnabled(true);
        if (adManager != null) {
            adManager.release();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cdo_waterfall_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_zone) {
            final List<String> listItems = new ArrayList<>();
            // These five names are the only zones this dialog can offer.
            listItems.add(com.calldorado.android.ad.AdZone.getDefaultZoneName());
            listItems.add("aftercall_enter_interstitial");
            listItems.add("aftercall_exit_interstitial");
            listItems.add("settings_enter_interstitial");
            listItems.add("settings_exit_interstitial");
            List<String> listItemsCurrent = new ArrayList<>();
            for (AdZone current : pagerAdapter.getZones()) {
                listItemsCurrent.add(current.getName());
            }
            // removeAll drops every candidate already in the pager, so if
            // "aftercall_exit_interstitial" is present the dialog shows only the other four names.
            listItems.removeAll(listItemsCurrent);
            AlertDialog alertDialog = new AlertDialog.Builder(WaterfallActivity.this).create();
            LayoutInflater inflater = getLayoutInflater();
            View convertView = (View) inflater.inflate(R.layout.cdo_list, null);
            alertDialog.setView(convertView);
            alertDialog.setTitle("Add zone");
            ListView listView = (ListView) convertView.findViewById(R.id.listView1);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listItems);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    AdZoneList adZones = pagerAdapter.getZones();
                    // The zone is appended to the live list, so setZones gets back the same list
                    // and its notifyDataSetChanged adds the new page.
                    adZones.add(new AdZone(listItems.get(position)));
                    pagerAdapter.setZones(adZones);
                    // size() is one past the last index; ViewPager clamps an index beyond its
                    // count to the last page, which is the new zone.
                    viewPager.setCurrentItem(pagerAdapter.zones.size());
                    // With at least one zone present, each open page gets its floating button
                    // enabled.
                    pagerAdapter.refreshZones();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return true;
        } else if (id == R.id.action_remove_zone) {
            final List<String> listItems = new ArrayList<>();
            for (AdZone cur : pagerAdapter.getZones()) {
                listItems.add(cur.getName());
            }
            AlertDialog alertDialog = new AlertDialog.Builder(WaterfallActivity.this).create();
            LayoutInflater inflater = getLayoutInflater();
            View convertView = (View) inflater.inflate(R.layout.cdo_list, null);
            alertDialog.setView(convertView);
            alertDialog.setTitle("Remove zone");
            ListView listView = (ListView) convertView.findViewById(R.id.listView1);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(WaterfallActivity.this, android.R.layout.simple_list_item_1, listItems);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final AdZoneList adZones = pagerAdapter.getZones();
                    final String zoneName = listItems.get(position);
                    DebugLog.log(TAG, "removing zone: " + zoneName);

                    // Matches are gathered first and removed afterwards, because removing from
                    // adZones while the for-each loop iterates it would fail; every zone with the
                    // picked name is removed, and an empty name removes none.
                    AdZoneList toRemove = new AdZoneList();
                    if (zoneName != null && !TextUtils.isEmpty(zoneName)) {
                        for (AdZone adZone1 : adZones) {
                            if (zoneName.equals(adZone1.getName())) {
                                toRemove.add(adZone1);
                            }
                        }
                    }
                    adZones.removeAll(toRemove);
                    pagerAdapter.setZones(adZones);
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return true;
        } else if (id == R.id.action_remove_all) {
            final List<String> itemLists = new ArrayList<>();
            itemLists.add("Remove all zones!!!");
            AlertDialog alertDialog = new AlertDialog.Builder(WaterfallActivity.this).create();
            LayoutInflater inflater = getLayoutInflater();
            View convertView = (View) inflater.inflate(R.layout.cdo_list, null);
            alertDialog.setView(convertView);
            alertDialog.setTitle("Remove all");
            ListView listView = (ListView) convertView.findViewById(R.id.listView1);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(WaterfallActivity.this, android.R.layout.simple_list_item_1, itemLists);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Going back to the first page precedes the swap to an empty list.
                    viewPager.setCurrentItem(0);
                    // An empty list makes setZones clear each page's adapter before the pager
                    // drops all pages.
                    pagerAdapter.setZones(new AdZoneList());
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Backs the ViewPager with one ZoneFragment per AdZone; FragmentPagerAdapter keeps made
     * fragments in the fragment manager, so getItem runs only for positions it has not yet made.
     */
    public static final class ZonePagerAdapter extends FragmentPagerAdapter {

        /**
         * getZones returns this very list rather than a copy, so callers that change it must call
         * setZones for the pager to notice.
         */
        AdZoneList zones;
        private WaterfallActivity activity;
        private FragmentManager fragmentManager;
        private int containerId;

        public ZonePagerAdapter(WaterfallActivity activity, FragmentManager fm, AdZoneList zones, int containerId) {
            super(fm);
            this.zones = zones;
            this.activity = activity;
            this.fragmentManager = fm;
            this.containerId = containerId;
        }


        @Override
        public final int getCount() {
            return zones.size();
        }

        /**
         * here we're using AdZone names as the fragments titles
         */
        @Override
        public final CharSequence getPageTitle(int position) {
            // getCount is zero when the list is empty, so this default title is only used if a
            // title is asked for with no zones.
            if (zones.size() == 0) {
                return "make zone";
            } else {
                return zones.get(position).getName();
            }
        }

        public final AdZoneList getZones() {
            return zones;
        }

        public final void setZones(AdZoneList zones) {
            // Every fragment in the manager is cast to ZoneFragment, so this relies on the manager
            // holding only zone pages.
            if (zones.isEmpty()) {
                for (Fragment f : fragmentManager.getFragments()) {
                    ((ZoneFragment) f).clearAdapter();
                }
            }
            this.zones = zones;
            notifyDataSetChanged();
        }

        /**
         * Does nothing when there are no zones; otherwise enables the floating button on each
         * fragment.
         */
        public final void refreshZones() {
            if (!zones.isEmpty()) {
                for (Fragment f : fragmentManager.getFragments()) {
                    ((ZoneFragment) f).enableFab();
                }
            }
        }

        /**
         * Gives the fragment its zone and a listener that writes edited profile lists back into
         * that zone.
         */
        @Override
        public final Fragment getItem(final int position) {
            ZoneFragment fragment = ZoneFragment.newInstance();
            final AdZone zone = zones.get(position);
            fragment.setAdZone(zone);
            fragment.setAdProfileListener(new ZoneChangeListener() {
                @Override
                public final void onZoneUpdated(AdProfileList adProfileList) {
                    // The zone itself is captured when the fragment is made, so after zones are
                    // removed or reordered the update still goes to the fragment's own zone.
                    zone.setAdProfileList(adProfileList);
                }
            });

            return fragment;
        }

    }


    /**
     * Called by a zone page with its edited profile list so the adapter can store it on the zone.
     */
    public interface ZoneChangeListener {
        void onZoneUpdated(AdProfileList adProfileList);
    }
}
