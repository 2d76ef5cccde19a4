package com.calldorado.android.blocking;

import android.database.Cursor;
import android.provider.CallLog;

/**
 * Adds a number from the call log, newest call first, to the blocked numbers.
 */
public class BlockFromCallLogActivity extends BlockPickActivity {

    @Override
    String getTitleText() {
        return "From call log";
    }

    @Override
    Cursor query() {
        return getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER},
                null, null, CallLog.Calls.DATE + " DESC");
    }
}
