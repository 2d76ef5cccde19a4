/*
 * Shows the device's phone-number contacts in a list, with a three-way radio choice whose value is
 * saved through ContactDbList and also kept in the static selectedlist. If the app-wide contacts
 * data is not ready when the view is built, the fragment registers a local broadcast receiver for
 * the contacts-loaded intent. That receiver is built around a NotificationHandler made from this
 * fragment as its IPendingTask, and onPendingTaskStatus then builds the cursor and adapter once.
 * Search text is passed to the adapter's filter, and onDestroy unregisters the receiver and closes
 * the cursor.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class ContactListFragment extends Fragment  implements IPendingTask {

	View root = null;
	private ListView m_contactlistview = null;
	private ContactsAdapter m_adapter = null;
	private int lastvisibleitem = 0;
	ProgressBar m_progresbar;
	FinishBroadcastReceiver receiver = null;
	LocalBroadcastManager lbm = null;
	/**
	 * Set only where onCreateView registers the receiver, so lbm and receiver are non-null exactly
	 * when this is true.
	 */
	boolean reciverRegistered = false;
	/**
	 * Becomes true once checkAdapter finds contacts ready, so a later contacts-loaded callback
	 * does not rebuild the adapter.
	 */
	boolean adapterSet = false;
	Handler mHandler;
	private boolean firstlaunch = false;
	static final String TAG = "ContactListFragment";

	private Context m_context;

	private TextView tvinstructions;

	TextView label1;
	TextView label2;
	TextView label3;

	/**
	 * Static, so every instance shares it; 0, 1 and 2 pair with buttons rb1, rb2, rb3 and saved
	 * types "1", "2", "3".
	 */
	public static int selectedlist = 0;

	private RadioGroup rg;



	/**
	 * Both parameters are ignored; the fragment gets no arguments bundle.
	 */
	public static ContactListFragment newInstance(String param1, String param2) {
		ContactListFragment fragment = new ContactListFragment();
		return fragment;
	}

	/**
	 * Does nothing until setAdapter has made an adapter, which needs a non-empty cursor; filter
	 * errors are only printed.
	 */
	public void setSearch(String txt) {
		try {
			if (m_adapter != null) {
				m_adapter.getFilter().filter(txt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same guard as setSearch, filtering with an empty string instead of the user's text.
	 */
	public void stopSearch() {
		try {
			if (m_adapter != null) {
				m_adapter.getFilter().filter("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ContactListFragment() {
		// Required empty public constructor
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (reciverRegistered) {
			lbm.unregisterReceiver(receiver);
			Log.e(TAG, "UNREGISTERING_RECEIVER");
		}
		try {
			// The cursor stays null if contacts never became ready or the query threw.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.contact_list, null);
		m_contactlistview = (ListView) root.findViewById(R.id.contact_list);
		ViewCompat.setNestedScrollingEnabled(m_contactlistview, true);

		// When contacts are already created, no receiver is registered and checkAdapter below sets
		// the adapter straight away.
		if (!MainAppData.getInstance().getContactsCreated()) {
			Log.e(TAG, "REGISTERING_RECEIVER");
			reciverRegistered = true;
			noti = new NotificationHandler(this);
			receiver = new FinishBroadcastReceiver(noti);
			lbm = LocalBroadcastManager.getInstance(getActivity());
			lbm.registerReceiver(receiver, new IntentFilter(Consts.CONTACTS_LOADED_INTENT));
		}

		m_context = getActivity().getApplicationContext();

		tvinstructions = (TextView) root.findViewById(R.id.detail_incstructions);

		rg = (RadioGroup) root.findViewById(R.id.rg_call_type);
		rg.setOnCheckedChangeListener(m_radiolistener);

		// The stored type is parsed as an int, so a non-numeric value throws NumberFormatException
		// out of onCreateView.
		String recstate = ContactDbList.getinstance(m_context).loadrectype();
		int recType = Integer.parseInt(recstate);

		label1 = (TextView) root.findViewById(R.id.label1);
		label2 = (TextView) root.findViewById(R.id.label2);
		label3 = (TextView) root.findViewById(R.id.label3);

		// 999 is treated as type 1, so a stored "999" selects rb1 with selectedlist 0; any value
		// other than 1, 2, 3 or 999 checks no button and keeps the layout's label colours.
		if (recType == 999) {
			recType = 1;
		}

		if (recType == 1) {
			selectedlist = 0;
			// The listener is already attached, so a check that changes the selection also runs
			// m_radiolistener, which saves the type again, e.g. "1" for a stored 999.
			rg.check(R.id.rb1);
			tvinstructions.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));

			label1.setTextColor(getResources().getColor(R.color.text_color_gray));
			label2.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
			label3.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
		} else if (recType == 2) {
			selectedlist = 1;
			rg.check(R.id.rb2);
			tvinstructions.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));

			label1.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
			label2.setTextColor(getResources().getColor(R.color.text_color_gray));
			label3.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
		}
		// A plain if rather than else-if, but recType holds one value, so at most one branch runs.
		if (recType == 3) {
			selectedlist = 2;
			rg.check(R.id.rb3);
			tvinstructions.setText(getResources().getString(R.string.detail_instructions_record_contacts));

			label1.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
			label2.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
			label3.setTextColor(getResources().getColor(R.color.text_color_gray));
		}

		m_progresbar = (ProgressBar) root.findViewById(R.id.loadingprogress);
		// m_progresbar must be looked up before this call, because checkAdapter hides it when
		// contacts are ready.
		checkAdapter();


    	return root;
	}


	
	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Builds the adapter only when the app-wide contacts flag is set; otherwise the progress bar
	 * stays visible and adapterSet stays false.
	 */
	private void checkAdapter() {
		if (MainAppData.getInstance().getContactsCreated()) {
			setAdapter();
			if (m_progresbar != null) {
				m_progresbar.setVisibility(View.GONE);
			}
			adapterSet = true;
		}
	}

	Cursor cursor;
	// The receiver holds its handler weakly: the fragment keeps it, or it may be collected before
	// CONTACTS_LOADED arrives.
	NotificationHandler noti;

	/**
	 * With an empty or null cursor no adapter is set, m_adapter stays null and search calls do
	 * nothing; exceptions here are swallowed.
	 */
	private void setAdapter() {
		createCursor();
		try {
			if (cursor != null && cursor.getCount()>0) {

				m_adapter = new ContactsAdapter(getActivity(), getActivity().getApplicationContext(), cursor, this);
				m_contactlistview.setAdapter(m_adapter);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Before Eclair the legacy Contacts.Phones table is queried, otherwise the contacts data
	 * phones URI; both sort by name ascending. If the query throws, the cursor keeps its previous
	 * value and the error is sent to Crashlytics.
	 */
	private void createCursor() {
		try {
			if (ContactWrapper.PRE_ECLAIR) {
				cursor = getActivity().getContentResolver().query(Contacts.Phones.CONTENT_URI, new String[]{"_id", "name", "number", "person"}, null, null, "name ASC");
			} else {
				cursor = getActivity().getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones"), new String[]{"_id", "display_name", "data1", "lookup", "contact_id"}, null, null, "display_name ASC");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * The status, required and finished counts are ignored; any call only retries checkAdapter if
	 * no adapter is set yet.
	 */
	@Override
	public void onPendingTaskStatus(int status, int required, int finished) {
		Log.i(TAG, "RECEIVED CONTACTS_LOADED");
		try{
			if (adapterSet == false) {
				Log.i(TAG, "SETTING ADAPTER");
				checkAdapter();
			} else {
				Log.i(TAG, "NOT SETTING ADAPTER");
			}
		} catch (Exception e){ e.printStackTrace(); }
	}

	/**
	 * Each branch updates the shared selectedlist, saves the matching type string, sets the
	 * instruction text, refreshes the list so rows can reflect the new choice, and highlights only
	 * that button's label.
	 */
	RadioGroup.OnCheckedChangeListener m_radiolistener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			if (checkedId == R.id.rb1) {
				selectedlist = 0;
				ContactDbList.getinstance(m_context).saverectype("1");
				tvinstructions.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
				if (m_adapter != null) {
					m_adapter.notifyDataSetChanged();
				}
				label1.setTextColor(getResources().getColor(R.color.text_color_gray));
				label2.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
				label3.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
			} else if (checkedId == R.id.rb2) {
				selectedlist = 1;
				ContactDbList.getinstance(m_context).saverectype("2");
				tvinstructions.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
				if (m_adapter != null) {
					m_adapter.notifyDataSetChanged();
				}
				label1.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
				label2.setTextColor(getResources().getColor(R.color.text_color_gray));
				label3.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
			} else if (checkedId == R.id.rb3) {
				selectedlist = 2;
				ContactDbList.getinstance(m_context).saverectype("3");
				tvinstructions.setText(getResources().getString(R.string.detail_instructions_record_contacts));
				if (m_adapter != null) {
					m_adapter.notifyDataSetChanged();
				}
				label1.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
				label2.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
				label3.setTextColor(getResources().getColor(R.color.text_color_gray));
			}

		}
	};

}
