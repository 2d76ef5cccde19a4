/*
 * Rebuilds the stored contact lists from the phone's contacts off the UI thread, then announces
 * completion. The background step queries every phone row sorted by name, clears ContactDbList and
 * re-adds each row's contact id to lists 0, 1 and 2. It also records the highest numeric contact
 * id and marks contacts as created in MainAppData. onPostExecute then sends CONTACTS_LOADED_INTENT
 * through LocalBroadcastManager on the main thread.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Contacts;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class CreateContactListAsyncTask extends AsyncTask<String, String, String> {

    private final String TAG = "CallRecorder";
    Context m_ctx;

    public CreateContactListAsyncTask(Context ctx) {
        m_ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {

        start();
        return null;
    }

    /**
     * Held as a field so the finally block can close it whatever the outcome.
     */
    Cursor cursor;

    private void start() {

        try {
            if (ContactWrapper.PRE_ECLAIR) {
                cursor = m_ctx.getContentResolver().query(
                        Contacts.Phones.CONTENT_URI,
                        new String[]{"_id", "name", "number", "person"}, null, null,
                        "name ASC");
            } else {
                // The newer query puts contact_id at index 4, which createlists reads as each
                // row's id.
                cursor = m_ctx.getContentResolver().query(
                        Uri.parse("content://com.android.contacts/data/phones"),
                        new String[]{"_id", "display_name", "data1",
                                "lookup", "contact_id"}, null, null,
                        "display_name ASC");
            }

            if (cursor != null) {
                createlists(cursor);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }


    private void createlists(Cursor cursor1) {
        try {

            ContactDbList contactDbList = ContactDbList.getinstance(m_ctx);
            contactDbList.deleteLists();
            int lastLookupInt = 0;

            for (int i = 0; i < cursor1.getCount(); i++) {
                cursor1.moveToPosition(i);

                String uniqueid = cursor1.getString(4);

                int myLookupInt = 0;

                // Tracks the largest contact id that parses as an int: ids "12", "7", "30" leave
                // 30. An id that fails to parse is only logged and is still added below.
                try {
                    myLookupInt = Integer.parseInt(uniqueid);
                    if (myLookupInt > lastLookupInt) {
                        lastLookupInt = myLookupInt;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A contact with several phone numbers has several rows, so its id is added once
                // per row.
                contactDbList.addtolist(uniqueid, 0, 1);
                contactDbList.addtolist(uniqueid, 1, 1);
                contactDbList.addtolist(uniqueid, 2, 0);


            }

            cursor1.moveToFirst();

            // Stored only when the whole loop finished; an exception anywhere skips both this
            // value and the created flag.
            MainAppData.getInstance().setLastContactId(lastLookupInt);

            MainAppData.getInstance().setContactsCreated(true);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            Crashlytics.logException(e);

        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The broadcast is sent even when the query or the list building failed, because those
        // errors were caught and only reported.
        sendBroadcast();
    }

    private void sendBroadcast() {
        Log.i(TAG, "SENDING BROADCAST CONTACTS_LOADED_INTENT");
        Intent intentloaded = new Intent(Consts.CONTACTS_LOADED_INTENT);

        intentloaded.putExtra("sync_status",
                1);
        intentloaded.putExtra("index",
                0);
        LocalBroadcastManager.getInstance(m_ctx).sendBroadcast(intentloaded);
    }
}
