package com.calldorado.android.contact;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.calldorado.android.DebugLog;

/** Looks numbers up in the address book (needs READ_CONTACTS; without it, finds nothing). */
public class ContactApi {

	private static final ContactApi API = new ContactApi();

	public static ContactApi getApi() {
		return API;
	}

	public Contact getContactByPhone(Context context, String number) {
		if (number == null || number.isEmpty() || context.checkCallingOrSelfPermission(
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri,
					new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null,
					null, null);
			if (c != null && c.moveToFirst()) {
				return new Contact(c.getLong(0), c.getString(1));
			}
		} catch (RuntimeException e) {
			DebugLog.w("ContactApi", "lookup failed: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public Contact getContact(Context context, String number) {
		return getContactByPhone(context, number);
	}

	public String getName(Context context, String number) {
		Contact contact = getContactByPhone(context, number);
		return contact == null ? null : contact.getName();
	}
}
