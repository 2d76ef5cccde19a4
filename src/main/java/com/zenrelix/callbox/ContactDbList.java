/*
 * Stores a selection flag for each contact in three database tables, chosen by the uplist
 * argument: 0 for all_contact_list, 1 for contact_contact_list and 2 for unknown_contact_list.
 * getinstance returns a lazily created shared instance and replaces the stored context on every
 * call. That context is used only by the record type preference methods; the database methods open
 * a CallDbHelper on the application instance each time. isinlist reads a contact's flag and
 * inserts a default row when none exists, updateSelected changes the flag, and deleteLists clears
 * all three tables. Errors are printed, logged to Crashlytics and swallowed.
 */
package com.zenrelix.callbox;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.zenrelix.lib.util.SharedPreferencesCompat;

public class ContactDbList {

    private static ContactDbList instance;
	private static Context m_context;

	/**
	 * The last caller's context wins, and loadrectype and saverectype need getinstance to have
	 * been called with a non-null context first.
	 */
	public static ContactDbList getinstance(Context c) {
		m_context = c;
		if (instance == null) {
			instance = new ContactDbList();
		}
		return instance;
	}

    /**
     * 
     * @param uid
     *            The user id of the contact
     * @param uplist
     *            list that the contact is chosen from
     * @param checked
     *            selected or not
     */

    public void updateSelected(String uid, int uplist, int checked) {
        try {
            // numeric id only, so the value cannot alter the SQL statement
            long userId = Long.parseLong(uid);
            // A fresh helper is created for each call. Parsing happens inside the try, so a
            // non-numeric uid throws NumberFormatException, which is logged, and nothing is
            // written.
            CallDbHelper mDbInstance = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbInstance.getDbInstance();
            // An uplist other than 0, 1 or 2 matches no branch, and the call then changes nothing.
            if (uplist == 0) {
                db.execSQL("UPDATE all_contact_list SET selected = "
                        + checked + " WHERE userid = " + userId);
            } else if (uplist == 1) {
                db.execSQL("UPDATE contact_contact_list SET selected = "
                        + checked + " WHERE userid = " + userId);
            } else if (uplist == 2) {
                db.execSQL("UPDATE unknown_contact_list SET selected = "
                        + checked + " WHERE userid = " + userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * 
     * @param uid
     *            The user id of the contact
     * @param uplist
     *            list that the contact is chosen from
     * @return true the contact is not checked
     */

    public boolean isunchecked(String uid, int uplist) {
        Cursor mCursor = null;
        try {
            long userId = Long.parseLong(uid);
            CallDbHelper mDbInstance = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbInstance.getDbInstance();
            if (uplist == 0) {
                mCursor = db
                        .rawQuery(
                                "SELECT * FROM all_contact_list WHERE userid = " + userId + " AND selected = 0",
                                null);
            } else if (uplist == 1) {
                mCursor = db
                        .rawQuery(
                                "SELECT * FROM contact_contact_list WHERE userid = "
                                        + userId + " AND selected = 0", null);
            } else if (uplist == 2) {
                mCursor = db
                        .rawQuery(
                                "SELECT * FROM unknown_contact_list WHERE userid = "
                                        + userId + " AND selected = 0", null);
            }

            // Only an existing row with selected = 0 counts as unchecked. For example, a contact
            // with no row at all gives zero rows and false.
            int numrows = mCursor.getCount();

            if (numrows > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        } finally {
            // The cursor is closed on every path, including the returns from inside the try.
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    /**
     * 
     * @param uid
     *            The user id of the contact
     * @param uplist
     *            list that the contact is chosen from
     * @return true the contact is in list
     */
    public boolean isinlist(String uid, int uplist) {
        Cursor mCursor = null;
        try {
            long userId = Long.parseLong(uid);
            CallDbHelper mDbInstance = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbInstance.getDbInstance();
            if (uplist == 0) {
                mCursor = db.rawQuery(
                        "SELECT * FROM all_contact_list WHERE userid = " + userId,
                        null);
            } else if (uplist == 1) {
                mCursor = db.rawQuery(
                        "SELECT * FROM contact_contact_list WHERE userid = "
                                + userId, null);
            } else if (uplist == 2) {
                mCursor = db.rawQuery(
                        "SELECT * FROM unknown_contact_list WHERE userid = "
                                + userId, null);
            }

            int numrows = mCursor.getCount();

            // When a row exists, its selected column decides the result: 1 gives true and any
            // other value gives false.
            if (numrows > 0) {
                mCursor.moveToFirst();
                int column = mCursor.getColumnIndex("selected");
                int selected = mCursor.getInt(column);
                if (selected == 1) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // When no row exists yet, a default row is inserted so later calls find one:
                // selected for lists 0 and 1, unselected for list 2.
                if (uplist == 0) {
                    addtolist(uid, 0, 1);
                } else if (uplist == 1) {
                    addtolist(uid, 1, 1);
                } else if (uplist == 2) {
                    addtolist(uid, 2, 0);
                }

                // The returned value matches the default just inserted, so the first call reports
                // the same state that later calls will read back.
                if (uplist == 0
                        || uplist == 1) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    /**
     * Removes every row from the three tables but keeps the tables themselves. The method is
     * synchronized on this instance with addtolist, so a clear and an insert cannot interleave.
     */
    public synchronized void deleteLists() {
        try {
            CallDbHelper mDbInstance = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbInstance.getDbInstance();

            db.delete("all_contact_list", null, null);
            db.delete("contact_contact_list", null, null);
            db.delete("unknown_contact_list", null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * 
     * @param uid
     *            The user id of the contact
     * @param uplist
     *            list to which the contact will be added
     * @param selected
     *            1 if it is selected, 0 if it is not
     */
    public synchronized void addtolist(String uid, int uplist, int selected) {
        try {
            int userId = Integer.parseInt(uid);
            CallDbHelper mDbInstance = new CallDbHelper(CallRecorderApp.getInstance());
            SQLiteDatabase db = mDbInstance.getDbInstance();
            // insert is called without checking for an existing row; isinlist calls this method
            // only after its query has found none.
            if (uplist == 0) {
                ContentValues values = new ContentValues();
                values.put("userid", userId);
                values.put("selected", selected);
                db.insert("all_contact_list", null, values);
            } else if (uplist == 1) {
                ContentValues values = new ContentValues();
                values.put("userid", userId);
                values.put("selected", selected);
                db.insert("contact_contact_list", null, values);
            } else if (uplist == 2) {
                ContentValues values = new ContentValues();
                values.put("userid", userId);
                values.put("selected", selected);
                db.insert("unknown_contact_list", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Preference key shared by loadrectype and saverectype.
     */
    final static String rec_type_key = "rec_type";

    /**
     * @return rectype record type
     */
    public String loadrectype() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(m_context);

        // Returns the string "999" when no record type has been saved yet.
        String rectype = prefs.getString(rec_type_key, "999");
        return rectype;
    }

    /**
     * @param : rectype record type
     */
    public void saverectype(String rectype) {
        SharedPreferences.Editor prefs = PreferenceManager
                .getDefaultSharedPreferences(m_context).edit();
        prefs.putString(rec_type_key, rectype);
        SharedPreferencesCompat.apply(prefs);
    }

}
