/*
 * Binds phone-contact cursor rows to list rows showing name, number, avatar, initials and a
 * selection checkbox, and runs name or number prefix searches for filtering. newView and bindView
 * read columns by position (1 name, 2 number, 4 contact id), tag the checkbox with the contact id
 * and restore its checked state from ContactDbList against the fragment's selectedlist.
 * MyCheckedChangeListener writes user toggles back through that same list.
 * runQueryOnBackgroundThread supplies the cursors the filter swaps in.
 */
package com.zenrelix.callbox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ContactsAdapter extends CursorAdapter implements
		Filterable {
	/**
	 * Column order matters: the row binders read index 1 as the name, 2 as the number and 4 as the
	 * contact id, which is also the avatar key.
	 */
	public static final String[] PHONES_PROJECTION_ECLAIR = new String[] {
		"_id", "display_name", "data1", "lookup", "contact_id"
	};
	
	public static  final String[] PHONES_PROJECTION = new String[] {
		"_id", "name", "number", "person"
	};


	boolean searchActive;
	String mSearchString;
	private LayoutInflater mInflater;

	private ContentResolver mContent;
	private Activity m_activity;
	private Context m_context;
	private ContactListFragment m_clf;

	public ContactsAdapter(Activity a, Context context, Cursor c, ContactListFragment clf) {
		super(context, c);
		mContent = context.getContentResolver();
		mInflater = LayoutInflater.from(context);
		m_activity = a;
		m_context = context;
		m_clf = clf;
	}

	public void setSearch(String searchString) {
		mSearchString = searchString;
		searchActive = true;
		this.notifyDataSetChanged();
	}

	/**
	 * Does nothing unless a search is active, so repeated calls cause no extra redraws.
	 */
	public void stopSearch() {
		if (!searchActive) {
			return;
		}
		searchActive = false;
		this.notifyDataSetChanged();
	}

	/**
	 * Persists a checkbox toggle: the contact id comes from the view's tag and is stored as
	 * selected (1) or not (0) for the fragment's current selectedlist.
	 */
	public class MyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {


		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			String uniqueid = (String)buttonView.getTag();

			if (isChecked == true)
			{
				ContactDbList.getinstance(m_context).updateSelected(uniqueid, m_clf.selectedlist, 1);
			}
			else
			{
				ContactDbList.getinstance(m_context).updateSelected(uniqueid, m_clf.selectedlist, 0);
			}
		}

	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflate a view template
		View view = mInflater.inflate(R.layout.contact_row, parent, false);

		TextView contactName = (TextView) view.findViewById(R.id.user_name);
		TextView contactNumber = (TextView) view
				.findViewById(R.id.phone_number);

		ImageView contactImage = (ImageView) view
				.findViewById(R.id.avatar_image);
		CheckBox ckContact = (CheckBox) view.findViewById(R.id.check_contact);


		String uniqueId = cursor.getString(4);


		// The listener is cleared before restoring the checked state so the programmatic
		// setChecked is not written back to ContactDbList as a user change.
		ckContact.setOnCheckedChangeListener(null);

		if (ContactDbList.getinstance(m_context).isinlist(uniqueId, m_clf.selectedlist))
		{
			ckContact.setChecked(true);
		}
		ckContact.setOnCheckedChangeListener(new MyCheckedChangeListener());

		contactImage.setImageDrawable(null);
		// The contact id is passed as the image URI; having no scheme, it is served by
		// CustomImageDownloader, which opens the contact's photo. Clearing the drawable first
		// keeps an earlier avatar from showing while it loads.
		ImageLoader.getInstance().displayImage(uniqueId, contactImage, CallRecorder.getimageoptions());

		contactName.setText(cursor.getString(1));
		String cnumber = cursor.getString(2);

		contactNumber.setText(cnumber);


		ckContact.setTag(uniqueId);


		return view;
	}

	/**
	 * Rebinds a recycled row; unlike newView it also sets the checkbox to false explicitly, so a
	 * row reused from a selected contact does not stay checked.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Get all of the widgets
		TextView contactName = (TextView) view.findViewById(R.id.user_name);
		TextView contactNumber = (TextView) view
				.findViewById(R.id.phone_number);
		CheckBox ckContact = (CheckBox) view.findViewById(R.id.check_contact);
		ImageView contactImage = (ImageView) view
				.findViewById(R.id.avatar_image);
		TextView firstLetter = (TextView) view.findViewById(R.id.first_letter);
		TextView secondLetter = (TextView) view.findViewById(R.id.second_letter);

		String contact = cursor.getString(1);
		contactName.setText(contact);
		String cnumber = cursor.getString(2);

		contactNumber.setText(cnumber);



		String uniqueId = cursor.getString(4);
		ckContact.setTag(uniqueId);

		contactImage.setImageDrawable(null);
		ImageLoader.getInstance().displayImage(uniqueId, contactImage, CallRecorder.getimageoptions());

		ckContact.setOnCheckedChangeListener(null);


		if (ContactDbList.getinstance(m_context).isinlist(uniqueId, m_clf.selectedlist))
		{
			ckContact.setChecked(true);
		} else
		{
			ckContact.setChecked(false);
		}
		ckContact.setOnCheckedChangeListener(new MyCheckedChangeListener());



		// An empty or missing name shows "?" as the only initial.
		if (contact==null || contact.length()==0)
		{
			firstLetter.setText("?");
			secondLetter.setText("");
			return;
		}


		// Show the initials of the first two name parts
		firstLetter.setText("");
		secondLetter.setText("");
		// Splits on runs of whitespace and takes the first letter of the first two parts: "Ana
		// Maria Lopez" gives "A" and "M". Leading spaces yield an empty first part, so " Bob"
		// shows "" and "B".
		String[] fields = contact.split("\\s+");
		if (fields !=null && fields.length>0)
		{
			if (fields[0] != null && fields[0].length()>0)
			{
				String firstName = fields[0];
				firstLetter.setText(fields[0].substring(0, 1));
			}
			if (fields.length>1 && fields[1] != null && fields[1].length()>0)
			{
				String lastName = fields[1];
				secondLetter.setText(fields[1].substring(0, 1));
			}
		}


	}

	/**
	 * Gives the number column as the row's text when CursorAdapter converts a filtered row to a
	 * string.
	 */
	@Override
	public String convertToString(Cursor cursor) {
		// The phone number column of this row
		return cursor.getString(2);
	}

	/**
	 * A set FilterQueryProvider takes over entirely. Otherwise a null constraint builds no
	 * selection and returns every phone row.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}

		StringBuilder buffer = null;
		String[] args = null;
		if (constraint != null) {

			if (ContactWrapper.PRE_ECLAIR)
			{
				buffer = new StringBuilder();
				buffer.append("UPPER(");

				buffer.append(Contacts.Phones.NAME);
			} else
			{
				buffer = new StringBuilder();
				buffer.append("UPPER(");

				buffer.append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			}
			// SQLite GLOB is case-sensitive, so the name is upper-cased and matched against the
			// upper-cased constraint plus "*": typing "an" gives "AN*", matching names starting
			// "An" or "an". The same pattern is applied to the number, so "05" matches numbers
			// starting with 05.
			buffer.append(") GLOB ? ");
			buffer.append(" OR ");



			if (ContactWrapper.PRE_ECLAIR)
			{
				buffer.append(Contacts.Phones.NUMBER);
			} else
			{
				buffer.append(ContactsContract.CommonDataKinds.Phone.NUMBER);
			}

			buffer.append(" GLOB ?");
			args = new String[] { constraint.toString().toUpperCase() + "*",constraint.toString().toUpperCase() + "*" };
		}

		Cursor cc = null;
		if (ContactWrapper.PRE_ECLAIR)
		{
			cc = mContent.query(Contacts.Phones.CONTENT_URI,
					PHONES_PROJECTION,
					buffer == null ? null : buffer.toString(), args,
					Contacts.Phones.DEFAULT_SORT_ORDER);
		} else
		{
			cc = mContent.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,

					PHONES_PROJECTION_ECLAIR,
					buffer == null ? null : buffer.toString(), args,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
					+ " ASC");
		}

		return cc;
	}

}
