/*
 * Shows one ad zone's providers as a list the user can reorder, and lets the user add providers
 * from a dialog. BaseZoneFragment's onCreateView calls setupViews, and setAdZone has to run before
 * that. setAdZone binds the zone and its profile list, which the adapter, the add button's handler
 * and the listener then share. Picking an option creates an AdProfile and appends it to that list.
 * The list is then pushed to the adapter, written back into the zone and reported through the
 * ZoneChangeListener. clearAdapter and enableFab let the host switch adding off and on again.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall.fragment_zones;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ui.debugDialogItems.waterfall.DragStartListener;
import com.calldorado.android.ui.debugDialogItems.waterfall.ItemTouchCallback;
import com.calldorado.android.ui.debugDialogItems.waterfall.RecyclerListAdapter;
import com.calldorado.android.ui.debugDialogItems.waterfall.WaterfallActivity;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;
import com.calldorado.data.AdZone;

public class ZoneFragment extends BaseZoneFragment {
	private static final String TAG = "GUS";
	private RecyclerView recyclerView;
	/**
	 * Assigned only at the end of setupViews; the drag callback reads it, which is safe because no
	 * drag can start before the list is shown.
	 */
	private ItemTouchHelper touchHelper;
	private RecyclerListAdapter adapter;
	/**
	 * Taken from the zone in setAdZone; each added provider goes into it, and the list is then set
	 * back on the zone.
	 */
	private AdProfileList adProfileList;
	private AdZone adZone;
	/**
	 * Optional; it stays null unless the host sets it, and each add checks for null before calling
	 * it.
	 */
	private WaterfallActivity.ZoneChangeListener adProfileListener;
	private FloatingActionButton fab;

	/**
	 * Fragments must keep a public no-argument constructor so the system can recreate them;
	 * newInstance is the way to create one with arguments.
	 */
	public ZoneFragment() {
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.cdo_fragment_zone;
	}

	@Override
	protected final View setupViews(View view) {
		// A page the system recreates finds its zone again by the name kept in the arguments.
		if (adZone == null) {
			setAdZone(CalldoradoApplication.getInstance(getContext()).getAdManager()
					.getZoneConfig(getArguments().getString("adZone")));
		}

		recyclerView = (RecyclerView) view.findViewById(
				R.id.content_waterfall_rc_view);
		fab = (FloatingActionButton) view.findViewById(R.id.fab);
		// Every new view starts with adding enabled, even if clearAdapter disabled it on an
		// earlier view.
		fab.setEnabled(true);

		// Both states map to the same orange, so the button keeps one tint whether it is just
		// enabled or also pressed.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled}, // enabled
				new int[]{android.R.attr.state_pressed}  // pressed
		};

		int[] colors = new int[]{
				ContextCompat.getColor(getContext(),R.color.cdo_orange),
				ContextCompat.getColor(getContext(),R.color.cdo_orange)
		};
		ColorStateList myColorList = new ColorStateList(states, colors);

		fab.setBackgroundTintList(myColorList);


		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String[] profileOptions;
				// The test ignores case and matches the text anywhere in the name, so
				// "Main_Interstitial" picks the interstitial options.
				if(adZone.getName().toLowerCase().contains("interstitial")){
					profileOptions = getResources().getStringArray(
							R.array.interstitial_items);
				}else{
					profileOptions = getResources().getStringArray(
							R.array.default_items);
				}

				AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
				LayoutInflater inflater = getLayoutInflater();
				View convertView = inflater.inflate(R.layout.cdo_list, null);
				alertDialog.setView(convertView);
				alertDialog.setTitle("Add provider");
				ListView lv = (ListView) convertView.findViewById(R.id.listView1);
				ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, profileOptions);
				lv.setAdapter(listAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View itemView, final int i, long l) {
						// With no adapter nothing is added, but the dialog still closes and the
						// snackbar still shows.
						if (adapter != null) {
							if(adZone.getName().toLowerCase().contains("interstitial")){
								AdProfile adProfile = new AdProfile(profileOptions[i]);
								// Only interstitial zones set a size; other profiles keep whatever
								// the AdProfile constructor gives them.
								adProfile.setAdSize("INTERSTITIAL");
								adProfileList.add(adProfile);
							}else{
								adProfileList.add(new AdProfile(profileOptions[i]));
							}
							// The adapter is refreshed and the zone updated before the listener
							// runs, so the listener sees the zone already holding the new
							// provider.
							adapter.setItems(adProfileList);
							adZone.setAdProfileList(adProfileList);
							if (adProfileListener != null)
								adProfileListener.onZoneUpdated(adProfileList);
							DebugLog.log(TAG, adZone.toString());
						}
						alertDialog.dismiss();
						// The view here is the button that was clicked in onClick, so the snackbar
						// is anchored to it.
						Snackbar.make(view,profileOptions[i]+" added",Snackbar.LENGTH_SHORT).show();
					}
				});

				alertDialog.show();
			}
		});

		// The adapter reports a drag start through this callback, and the callback hands the row
		// to touchHelper.
		adapter = new RecyclerListAdapter(getContext(), adProfileList, new DragStartListener() {
			@Override
			public final void onDragStart(RecyclerView.ViewHolder viewHolder) {
				touchHelper.startDrag(viewHolder);
			}
		});
		recyclerView.setHasFixedSize(true);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// The touch helper works through the same adapter, so drag gestures act on the rows that
		// show adProfileList.
		ItemTouchCallback onItemTouchListener = new ItemTouchCallback(
				adapter);
		touchHelper = new ItemTouchHelper(onItemTouchListener);
		touchHelper.attachToRecyclerView(recyclerView);

		return view;
	}

	/**
	 * Must be called before the view is set up, since the adapter and click handler read adZone
	 * and its profile list; a null zone throws here. The zone's name is kept in the arguments.
	 */
	public final void setAdZone(AdZone adZone) {
		this.adZone = adZone;
		this.adProfileList = adZone.getAdProfileList();
		getArguments().putString("adZone", adZone.getName());
	}

	/**
	 * The arguments bundle starts empty; setAdZone puts the zone's name in it.
	 */
	public static ZoneFragment newInstance() {
		Bundle args = new Bundle();
		ZoneFragment fragment = new ZoneFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Empties the list shown and disables the add button so no provider can be added afterwards.
	 * Before setupViews has run there is no adapter, so it only logs.
	 */
	public final void clearAdapter() {
		if (adapter != null) {
			adapter.clearItems();
			adapter.notifyDataSetChanged();
			fab.setEnabled(false);
		} else {
			DebugLog.log(TAG, "Can't clear adapter since its null");
		}
	}

	public final void setAdProfileListener(WaterfallActivity.ZoneChangeListener adProfileListener) {
		this.adProfileListener = adProfileListener;
	}

	@Override
	public String toString() {
		return "ZoneFragment{" +
				"recyclerView=" + recyclerView +
				", touchHelper=" + touchHelper +
				", recyclerAdapter=" + adapter +
				", adProfileListForZone=" + adProfileList +
				", adZone=" + adZone +
				", adProfileListener=" + adProfileListener +
				'}';
	}

	/**
	 * The null check lets the host call this before the view exists, in which case nothing
	 * happens.
	 */
	public final void enableFab() {
		if(fab != null){
			fab.setEnabled(true);
		}

	}

}
