package com.calldorado.android.blocking;

import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Adds a number from the contacts to the blocked numbers.
 */
public class BlockFromContactsActivity extends BlockPickActivity {

    @Override
    String getTitleText() {
        return "From contacts";
    }

    @Override
    Cursor query() {
        return getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
    }
}
