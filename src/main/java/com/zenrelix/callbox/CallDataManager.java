/*
 * Persists metadata for each recording in the callbox table of the shared SQLite database, keyed
 * by the recording's full file path, and counts stored calls per day for a weekly graph. Every
 * database method opens the database through CallDbHelper, whose single static connection all
 * callers share. Each of these methods catches any exception and logs it rather than letting it
 * reach the caller. When a path has no row, saveNote and getData fall back to
 * MemoryManager.ParseFilename to build the record from the file itself. Contact names for phone
 * numbers come from the system contacts and are cached in the static meMap, so repeated numbers
 * skip the query.
 */
package com.zenrelix.callbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CallDataManager {
    /**
     * Created lazily by getInstance; meMap is created only in that same step, so it exists once an
     * instance has been obtained through getInstance.
     */
    private static CallDataManager sharedInstance;
    private static String TAG = "CallDataManager";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); getCalls steps back by this amount for each
     * graph bar.
     */
    private long dayMs = 86400000L;
    /**
     * Number of consecutive days getCalls returns, counting back from the moment the week offset
     * points to.
     */
    int daystoDisplay = 7;

    /**
     * Maps a phone number to a contact name and id; filled by getAdditionalContactData and read by
     * both contact lookups. As a ConcurrentHashMap it tolerates reads and writes from several
     * threads.
     */
    static ConcurrentHashMap<String, UserData> meMap;

    public CallDataManager() {

    }

    /**
     * Creates the shared instance and the contact cache on the first call; later calls return the
     * same instance.
     */
    public static CallDataManager getInstance() {
        if(sharedInstance == null) {
            sharedInstance = new CallDataManager();
            meMap = new ConcurrentHashMap<>();
        }
        return sharedInstance;
    }

    /**
     * Sets the note of the recording at fullPath. If no row matched, it builds the record by
     * parsing the file name, attaches the note and inserts it, so a note can be saved for a
     * recording that was never stored.
     */
    public  void saveNote(String fullPath, String note) {
        try {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbHelper.getDbInstance();
            ContentValues values = new ContentValues();
            values.put(CallDbData.CallboxTable.COLUMN_NAME_NOTE, note);
            String selection = CallDbData.CallboxTable.COLUMN_FULL_PATH + " = ?";
            String[] selectionArgs = {
                    fullPath
            };

            int count = db.update(
                    CallDbData.CallboxTable.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);

            // update returns the number of rows changed; FullPath is the primary key, so this is 0
            // or 1, and 0 means the path is not stored yet.
            if(count == 0) {
                File f = new File(fullPath);
                RecFileData data = MemoryManager.ParseFilename(f);
                data.note = note;

                setDbData(data);
            }
        }  catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the stored record for fullPath with fullPath and f attached. When the table has no
     * row for the path, it returns the record MemoryManager.ParseFilename derives from f, which is
     * not written to the table. On an exception it returns whatever data held at that point: null
     * if the failure came before a row was read.
     */
    public RecFileData getData(String fullPath, File f) {
        Cursor cur = null;
        SQLiteDatabase db;
        RecFileData data = null;
         try {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            db = mDbHelper.getDbInstance();

            String selection = CallDbData.CallboxTable.COLUMN_FULL_PATH + " = ?";
            String[] selectionArgs = {
                    fullPath
            };

            cur = db.query(
                    CallDbData.CallboxTable.TABLE_NAME,   // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null               // The sort order
            );

            // At most one row can match because FullPath is the primary key; only the first row is
            // read.
            if (cur.getCount() > 0) {
                data =  new RecFileData();
                cur.moveToFirst();
                String itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_FILENAME));
                data.filename = itemId;
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_PHONE));
                data.Phone = itemId;
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_TYPE));
                data.type = itemId;
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_NAME));
                data.name = itemId;
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_TIMESTAMP));
                data.timestamp = itemId;
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_DURATION));
                data.duration = itemId;
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_USERID));
                data.user_id = itemId;
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_NOTE));
                data.note = itemId;
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_DURATION_STRING));
                data.durationstring = itemId;
                // Size and SyncStatus are INTEGER columns and are read as ints; every other column
                // is TEXT, including the timestamp and duration.
                data.size = cur.getInt(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_SIZE));
                itemId = itemId = cur.getString(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_FORMAT));
                data.format = itemId;
                int sync_status = cur.getInt(cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_SYNC_STATUS));
                data.sync_status = sync_status;
                data.fullPath = fullPath;
                data.file = f;
            } else {
                data = MemoryManager.ParseFilename(f);
            }
        }  catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            if(cur != null) {
                cur.close();
            }
        }
         return data;

     }

     /**
      * Counts how many rows of cur fall on the same day as dayMs by scanning every row, so the
      * cursor's sort order does not affect the count. A timestamp that is not a decimal number
      * throws NumberFormatException, which getCalls catches.
      */
     private SummarizedCallGraphData getCallsforDay(Cursor cur, long dayMs) {
        int numEntries = cur.getCount();
        SummarizedCallGraphData data = new SummarizedCallGraphData();
        data.isToday = LoadFilesTaskFragment.isToday(dayMs);
        data.date =  new Date(dayMs);
        int timeStampCol = cur.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_TIMESTAMP);
        for(int i = 0; i < numEntries; i++) {
           cur.moveToPosition(i);
           String timeStamp = cur.getString(timeStampCol);
           long ts = Long.parseLong(timeStamp);
           if(LoadFilesTaskFragment.isSameDay(dayMs, ts)) {
              data.callNum++;
           }
        }

        return data;
     }

     /**
      * Builds daystoDisplay day summaries, newest first, for the week that lies weekOffset weeks
      * before now. With weekOffset 1 the first entry is for now − 7 × 86,400,000 ms, and each
      * following entry is one day earlier, down to 13 days ago. If any step throws, the returned
      * list holds only the days completed before the failure.
      */
     public ArrayList<SummarizedCallGraphData> getCalls(int weekOffset) {
        Cursor cur = null;
        SQLiteDatabase db;
        ArrayList<SummarizedCallGraphData> list = new ArrayList<>();
        try {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            db = mDbHelper.getDbInstance();
            String sortOrder =
                    CallDbData.CallboxTable.COLUMN_NAME_TIMESTAMP + " desc ";
            cur = db.query(
                    CallDbData.CallboxTable.TABLE_NAME,   // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    null,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder               // The sort order
            );
            // Offset in whole days; weekOffset 0 starts at the current moment.
            long offset =  weekOffset * 7;
            long lastDayMs = System.currentTimeMillis() - (offset * dayMs);
            for(int i = 0; i < daystoDisplay; i++) {
               SummarizedCallGraphData data = getCallsforDay(cur, lastDayMs);
               // Each bar keeps the exact moment used for its day, which has the current time of
               // day, not the start of that day.
               data.timestamp = lastDayMs;
               list.add(data);
               lastDayMs -= dayMs;
            }
        }  catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            if(cur != null) {
                cur.close();
            }
        }
        return list;
     }

     /**
      * Inserts a full row for data. FullPath is the primary key, so inserting a path that already
      * exists does not replace the row: SQLiteDatabase.insert returns -1 on the conflict and the
      * stored values stay as they were.
      */
     public void setDbData(RecFileData data) {
        try {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbHelper.getDbInstance();
            ContentValues values = new ContentValues();
            values.put(CallDbData.CallboxTable.COLUMN_FULL_PATH, data.fullPath);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_FILENAME, data.filename);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_PHONE, data.Phone);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_TYPE, data.type);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_NAME, data.name);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_TIMESTAMP, data.timestamp);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_DURATION, data.duration);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_USERID, data.user_id);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_NOTE, data.note);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_DURATION_STRING, data.durationstring);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_SIZE, data.size);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_FORMAT, data.format);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_SYNC_STATUS, data.sync_status);

// Insert the new row, returning the primary key value of the new row

            long newRowId = db.insert(CallDbData.CallboxTable.TABLE_NAME, null, values);
        }  catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Writes only Duration and DurationString to the row whose FullPath equals data.fullPath; if
     * no row matches, nothing is stored.
     */
    public void updateDuration(RecFileData data) {
        try {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbHelper.getDbInstance();
            ContentValues values = new ContentValues();
            values.put(CallDbData.CallboxTable.COLUMN_NAME_DURATION, data.duration);
            values.put(CallDbData.CallboxTable.COLUMN_NAME_DURATION_STRING, data.durationstring);

            String selection = CallDbData.CallboxTable.COLUMN_FULL_PATH + " = ?";
            String[] selectionArgs = {
                    data.fullPath
            };

            int count = db.update(
                    CallDbData.CallboxTable.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }  catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Follows the same pattern as updateDuration but changes only the Size column.
     */
    public void updateSize(RecFileData data) {
        try {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbHelper.getDbInstance();
            ContentValues values = new ContentValues();
            values.put(CallDbData.CallboxTable.COLUMN_NAME_SIZE, data.size);

            String selection = CallDbData.CallboxTable.COLUMN_FULL_PATH + " = ?";
            String[] selectionArgs = {
                    data.fullPath
            };

            int count = db.update(
                    CallDbData.CallboxTable.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }  catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Follows the same pattern but changes only the SyncStatus column.
     */
    public void updateSyncStatus(RecFileData data) {
        try {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbHelper.getDbInstance();
            ContentValues values = new ContentValues();
            values.put(CallDbData.CallboxTable.COLUMN_NAME_SYNC_STATUS, data.sync_status);

            String selection = CallDbData.CallboxTable.COLUMN_FULL_PATH + " = ?";
            String[] selectionArgs = {
                    data.fullPath
            };

            int count = db.update(
                    CallDbData.CallboxTable.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }  catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Re-keys a row from oldPath to newPath, and replaces FileName only when require_name_change
     * is true. If a row for newPath already exists, the primary key conflict makes update throw;
     * the exception is caught and logged, and the old row stays unchanged.
     */
    public void fileMoved(String oldPath, String newPath, boolean require_name_change, String new_filename) {
        try {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbHelper.getDbInstance();
            ContentValues values = new ContentValues();
            values.put(CallDbData.CallboxTable.COLUMN_FULL_PATH, newPath);
            if(require_name_change) {
                values.put(CallDbData.CallboxTable.COLUMN_NAME_FILENAME, new_filename);
            }

            String selection = CallDbData.CallboxTable.COLUMN_FULL_PATH + " = ?";
            String[] selectionArgs = {
                    oldPath
            };

            int count = db.update(
                    CallDbData.CallboxTable.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }  catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Deletes only the table row for fullPath; the recording file itself is not touched here.
     */
    public void remove(String fullPath) {
        try  {
            CallDbHelper mDbHelper = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbHelper.getDbInstance();
            String selection = CallDbData.CallboxTable.COLUMN_FULL_PATH + " = ?";
            String[] selectionArgs = {
                    fullPath
            };

            int count = db.delete(
                    CallDbData.CallboxTable.TABLE_NAME,
                    selection,
                    selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Wraps fullPath and size in a fresh RecFileData so the update above can read them; no other
     * field of it is written.
     */
    public void updateSize(String fullPath, int size) {
        RecFileData data = new RecFileData();
        data.fullPath = fullPath;
        data.size = size;
        updateSize(data);
    }


    /**
     * Wraps fullPath and status the same way, for the SyncStatus-only update.
     */
    public void updateSyncStatus(String fullPath, int status) {
        RecFileData data = new RecFileData();
        data.fullPath = fullPath;
        data.sync_status = status;
        updateSyncStatus(data);
    }

    /**
     * Only duration is set here, yet updateDuration also writes DurationString, using whatever the
     * fresh RecFileData holds for it.
     */
    public void updateDuration(String fullPath, String duration) {
        RecFileData data = new RecFileData();
        data.fullPath = fullPath;
        data.duration = duration;
        updateDuration(data);
    }

    /**
     * Cache-only lookup. It returns data unchanged when there is no phone number, and data with
     * name and user_id filled from meMap when the number is cached. It returns null when the
     * number is not cached. Unlike the database methods, it only prints exceptions and does not
     * send them to Crashlytics.
     */
    public RecFileData getCacheData(RecFileData data) {
        try {
            if(data.Phone == null || data.Phone.length() == 0 ) {
                return data;
            }

            UserData udata = meMap.get(data.Phone);
            if(udata != null) {
                data.name = udata.userName;
                data.user_id = udata.userId;
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fills name and user_id for data.Phone from meMap, or else from the first contact the system
     * PhoneLookup returns for that number, and then caches the result. Uri.encode turns the number
     * into a single path segment, so characters such as + or # become part of the lookup value.
     */
    public RecFileData getAdditionalContactData(RecFileData data) {
        try {
            if (data.Phone == null || data.Phone.length() == 0) {
                return data;
            }

            UserData udata = meMap.get(data.Phone);
            if (udata != null) {
                data.name = udata.userName;
                data.user_id = udata.userId;
                return data;
            }

            String[] projection = new String[]{
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data._ID};
            Uri u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(data.Phone));
            Cursor c = CallRecorderApp.getInstance().getContentResolver().query(u, projection, null, null, null);
            if (c.moveToFirst()) {
                data.name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
                data.user_id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data._ID));

            }
            c.close();

            // The result is cached even when no contact matched, storing whatever name and user_id
            // data already carried, so the contacts provider is queried at most once per number
            // while meMap lives. If the query throws or returns null, nothing is cached.
            UserData dd = new UserData();
            dd.userName = data.name;
            dd.userId = data.user_id;
            meMap.put(data.Phone, dd);
        } catch (Exception e) {
            // Even on failure the method returns data, possibly without contact details.
            Log.e(TAG, "getAdditionalData", e);
        }
        return data;
    }

}
