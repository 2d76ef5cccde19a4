package com.zenrelix.callbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Decides from the contacts tab's record mode (ContactDbList rec_type) whether a call is recorded:
 * "1" (default) all calls except contacts unchecked in the first list; "2" only contacts, except
 * those unchecked in the second list; "3" numbers that are no contact, plus contacts checked in
 * the third list.
 */
public class FilterResolver {
	private static final String TAG = "FilterResolver";
	private final Context m_context;

	public FilterResolver(Context context) {
		m_context = context;
	}

	public boolean FilterShouldRecord(String phone) {
		ContactDbList list = ContactDbList.getinstance(m_context);
		String rectype = list.loadrectype();
		String contactId = findContactId(phone);
		Log.d(TAG, "rec_type:" + rectype + " contact:" + contactId);

		if (rectype.equals("2")) {
			return contactId != null && !list.isunchecked(contactId, 1);
		} else if (rectype.equals("3")) {
			return contactId == null || list.isinlist(contactId, 2);
		}
		return contactId == null || !list.isunchecked(contactId, 0);
	}

	/** The contact id the contacts tab keys its lists by, or null for a private or unknown number. */
	private String findContactId(String phone) {
		if (phone == null || phone.length() == 0) {
			return null;
		}
		Cursor c = null;
		try {
			Uri u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
			c = m_context.getContentResolver().query(u, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "findContactId", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
