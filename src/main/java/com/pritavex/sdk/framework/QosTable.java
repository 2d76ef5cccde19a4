/*
 * Converts QoS test results into rows for the QoS table and reads single fields back from the most
 * recently inserted row. buildValues packs a long argument list into one ContentValues. The three
 * readers choose that row with ORDER BY _id DESC LIMIT 1. Each reader first asks DatabaseUtil
 * whether the table is empty, then gets the shared database from SdkGlobals, runs its query and
 * closes the cursor in a finally block. A null database, missing row, blank value or any exception
 * inside the query step yields a fallback: TUException.getErrorCode(), or -1 for the trigger.
 * Exceptions are also logged through QuotaLogger.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

class QosTable {

    static final String qosTable = DatabaseTables.qosTable;
    /**
     * Used only as the QuotaLogger tag in this class; every SQL query uses qosTable instead.
     */
    static final String tableName = "TNAT_DBTABLE_QoS";

    // define columns in qos table
    static final String startTimeColumn = "CD";
    /**
     * There is no TQ12 constant, so the TQ series runs 11, then 13 through 47.
     */
    static final String timing10Column = "T10";
    static final String extra11Column = "TQ11";
    static final String extra13Column = "TQ13";
    static final String extra14Column = "TQ14";
    static final String extra15Column = "TQ15";
    static final String extra16Column = "TQ16";
    static final String extra17Column = "TQ17";
    static final String extra18Column = "TQ18";
    static final String extra19Column = "TQ19";
    static final String extra20Column = "TQ20";
    static final String extra21Column = "TQ21";
    static final String extra22Column = "TQ22";
    static final String extra23Column = "TQ23";
    static final String extra24Column = "TQ24";
    static final String extra25Column = "TQ25";
    static final String extra26Column = "TQ26";
    /**
     * TQ27 is the column getLastTrigger parses; buildValues fills it from the extra27 argument.
     */
    static final String triggerColumn = "TQ27";
    static final String extra28Column = "TQ28";
    static final String extra29Column = "TQ29";
    static final String extra30Column = "TQ30";
    static final String extra31Column = "TQ31";
    static final String extra32Column = "TQ32";
    static final String extra33Column = "TQ33";
    static final String extra34Column = "TQ34";
    static final String extra35Column = "TQ35";
    static final String extra36Column = "TQ36";
    /**
     * CID and CD also serve as the Bundle keys returned by getLastStartAndConnId.
     */
    static final String connectionIdColumn = "CID";
    static final String qosStartColumn = "Q0";
    static final String metric1Column = "Q1";
    static final String metric2Column = "Q2";
    static final String metric3Column = "Q3";
    static final String metric4Column = "Q4";
    static final String metric5Column = "Q5";
    static final String metric6Column = "Q6";
    static final String timing1Column = "T1";
    static final String timing2Column = "T2";
    static final String timing3Column = "T3";
    static final String timing4Column = "T4";
    static final String timing5Column = "T5";
    static final String timing6Column = "T6";
    static final String extra37Column = "TQ37";
    static final String extra38Column = "TQ38";
    static final String extra39Column = "TQ39";
    static final String extra40Column = "TQ40";
    static final String extra41Column = "TQ41";
    static final String extra42Column = "TQ42";
    static final String extra43Column = "TQ43";
    static final String extra44Column = "TQ44";
    static final String extra45Column = "TQ45";
    static final String extra46Column = "TQ46";
    static final String extra47Column = "TQ47";

    /**
     * Parameter order does not follow column order, so only the put calls below decide each
     * value's column. For example, qosStartTime goes to CID, startTime to Q0, startTime10 to CD
     * and extra27 to TQ27. Each of the 52 column constants receives exactly one put, so the row
     * holds all 52 keys. An argument passed in the wrong position is stored under another column,
     * with no compile error when the types match.
     */
    static ContentValues buildValues(int qosStartTime, long startTime, double extraQos1,
                                     double extracQos2, String extraQos3, int extraQos4,
                                     int extraQos5, String extraQos6, String extraTiming1,
                                     String extraTiming2, long extraTiming3, long extraTiming4,
                                     long extraTiming5, long extraTiming6, String timing10,
                                     long startTime10, String extra11, long extra13, double extra14,
                                     double extra15, int extra16, long extra17, long extra18,
                                     long extra19, int extra20, int extra21, int extra22,
                                     int extra23, int extra24, int extra36, int extra37,
                                     int extra38, int extra39, int extra40, String extra41,
                                     long extra25, long extra26, int extra27, long extra28,
                                     String extra29, String extra30, String extra31, int extra32,
                                     int extra33, String extra34, int extra35, int extra42,
                                     int extra43, int extra44, int extra45, int extra46,
                                     int extra47) {
        ContentValues cv = new ContentValues();

        // The int qosStartTime fills CID, which getLastStartAndConnId parses back as the
        // connection id.
        cv.put(connectionIdColumn, qosStartTime);
        // Q0 is the column getLastStartTime reads; CD is filled separately, from startTime10,
        // further down.
        cv.put(qosStartColumn, startTime);
        cv.put(metric1Column, extraQos1);
        cv.put(metric2Column, extracQos2);
        cv.put(metric3Column, extraQos3);
        cv.put(metric4Column, extraQos4);
        cv.put(metric5Column, extraQos5);
        cv.put(metric6Column, extraQos6);

        cv.put(timing1Column, extraTiming1);
        cv.put(timing2Column, extraTiming2);
        cv.put(timing3Column, extraTiming3);
        cv.put(timing4Column, extraTiming4);
        cv.put(timing5Column, extraTiming5);
        cv.put(timing6Column, extraTiming6);
        cv.put(timing10Column, timing10);

        cv.put(startTimeColumn, startTime10);
        cv.put(extra11Column, extra11);
        cv.put(extra13Column, extra13);
        cv.put(extra14Column, extra14);
        cv.put(extra15Column, extra15);
        cv.put(extra16Column, extra16);
        cv.put(extra17Column, extra17);
        cv.put(extra18Column, extra18);
        cv.put(extra19Column, extra19);
        cv.put(extra20Column, extra20);
        cv.put(extra21Column, extra21);
        cv.put(extra22Column, extra22);
        cv.put(extra23Column, extra23);
        cv.put(extra24Column, extra24);
        cv.put(extra25Column, extra25);
        cv.put(extra26Column, extra26);
        cv.put(triggerColumn, extra27);
        cv.put(extra28Column, extra28);
        cv.put(extra29Column, extra29);
        cv.put(extra30Column, extra30);
        cv.put(extra31Column, extra31);
        cv.put(extra32Column, extra32);
        cv.put(extra33Column, extra33);
        cv.put(extra34Column, extra34);
        cv.put(extra35Column, extra35);
        cv.put(extra36Column, extra36);
        cv.put(extra37Column, extra37);
        // TQ39 is put before TQ38; ContentValues is keyed by name, so put order has no effect on
        // the row.
        cv.put(extra39Column, extra39);
        cv.put(extra38Column, extra38);
        cv.put(extra40Column, extra40);
        cv.put(extra41Column, extra41);
        cv.put(extra42Column, extra42);
        cv.put(extra43Column, extra43);
        cv.put(extra44Column, extra44);
        cv.put(extra45Column, extra45);
        cv.put(extra46Column, extra46);
        cv.put(extra47Column, extra47);


        return cv;
    }

    // returns a long representing the start time of the last qos test
    // if there was no last qos test then returns the default value
    static long getLastStartTime() {
        long startTime = TUException.getErrorCode(); // default value if no last test
        // An empty table returns the error code without running a query.
        if (DatabaseUtil.isTableEmpty(qosTable)) {
            return startTime;
        }
        Cursor qosStartTimeCursor = null;
        try {
            SQLiteDatabase db = SdkGlobals.getDatabase();
            if (db == null) {
                return startTime;
            }
            // Selects only Q0 from the newest row by _id.
            String sql = "Select " + qosStartColumn + " FROM " + qosTable + " ORDER BY _id DESC"
                    + " LIMIT 1";
            qosStartTimeCursor = db.rawQuery(sql, new String[]{});

            // A null cursor or a result with no rows falls back to the error code.
            if (qosStartTimeCursor == null || !qosStartTimeCursor.moveToFirst()) {
                return startTime;
            }

            int startIndex = qosStartTimeCursor.getColumnIndex(qosStartColumn);
            // getColumnIndex gives -1 when Q0 is not in the result.
            if (startIndex == -1) {
                return startTime;
            }

            // The value is read as text and parsed, so stored "1700" becomes 1700L; a null or
            // empty value returns the error code.
            String startTimeString = DatabaseUtil.getStringSafe(qosStartTimeCursor, startIndex);
            if (startTimeString == null || startTimeString.equals("")) {
                return TUException.getErrorCode();
            }

            // Non-numeric text such as "abc" makes parseLong throw NumberFormatException, which
            // the catch turns into the error code.
            startTime = Long.parseLong(startTimeString);
            return startTime;

        } catch (Exception ex) {
            QuotaLogger.logError(tableName, "Error retrieving start of last qos test", ex);
            return TUException.getErrorCode();
        } finally {
            // Runs on every exit from the try, including the early returns, so the cursor is
            // closed on each path.
            DatabaseUtil.closeCursor(qosStartTimeCursor);
        }
    }

    // returns an int representing the reason for the last qos test
    // -1 if there was no last qos test
    static int getLastTrigger() {
        // The fallback here is -1, not the error code that getLastStartTime uses.
        if (DatabaseUtil.isTableEmpty(qosTable)) {
            return -1;
        }
        Cursor lastTestStartCursor = null;
        try {
            SQLiteDatabase db = SdkGlobals.getDatabase();
            if (db == null) {
                return -1;
            }

            String sql =
                    "Select " + triggerColumn + " FROM " + qosTable + " ORDER BY _id DESC LIMIT 1";
            lastTestStartCursor = db.rawQuery(sql, new String[]{});

            if (lastTestStartCursor == null || !lastTestStartCursor.moveToFirst()) {
                return -1;
            }

            int startIndex = lastTestStartCursor.getColumnIndex(triggerColumn);
            if (startIndex == -1) {
                return -1;
            }

            // Read with Cursor.getString directly, not through DatabaseUtil.getStringSafe as in
            // getLastStartTime.
            String startTimeString = lastTestStartCursor.getString(startIndex);
            if (startTimeString == null || startTimeString.equals("")) {
                return -1;
            }

            // For example, TQ27 text "2" gives 2. Non-numeric text, or a number beyond int range,
            // throws, and the catch returns -1.
            int lastTrigger = Integer.parseInt(startTimeString);
            return lastTrigger;

        } catch (Exception ex) {
            QuotaLogger.logError(tableName, "Error retrieving the last qos test trigger", ex);
            return -1;
        } finally {
            DatabaseUtil.closeCursor(lastTestStartCursor);
        }
    }

    // gets the connection id and start time of the last qos test, or default values if none.
    static Bundle getLastStartAndConnId() {
        // The result is keyed by column name: CID holds an int and CD a long, so callers read them
        // with getInt and getLong.
        Bundle startAndConnId = new Bundle();
        // These two fallbacks are used only when the query returns no row; both hold the error
        // code.
        long systemTime = TUException.getErrorCode();
        int zeroId = TUException.getErrorCode();

        if (DatabaseUtil.isTableEmpty(qosTable)) {
            startAndConnId.putInt(connectionIdColumn, TUException.getErrorCode());
            startAndConnId.putLong(startTimeColumn, TUException.getErrorCode());
            return startAndConnId;
        }
        Cursor qosStartConnIdCursor = null;
        try {
            SQLiteDatabase db = SdkGlobals.getDatabase();
            if (db == null) {
                startAndConnId.putInt(connectionIdColumn, TUException.getErrorCode());
                startAndConnId.putLong(startTimeColumn, TUException.getErrorCode());
                return startAndConnId;
            }
            // Selects CID then CD, so index 0 below is the connection id and index 1 the start
            // time.
            String sql = "Select " + connectionIdColumn + ", " + startTimeColumn + " FROM "
                    + qosTable + " ORDER BY _id DESC" + " LIMIT 1";
            qosStartConnIdCursor = db.rawQuery(sql, new String[]{});

            if (!qosStartConnIdCursor.moveToFirst()) {
                startAndConnId.putInt(connectionIdColumn, zeroId);
                startAndConnId.putLong(startTimeColumn, systemTime);
                return startAndConnId;
            }

            String connString = qosStartConnIdCursor.getString(0);
            String startTimeString = qosStartConnIdCursor.getString(1);

            // Blank fields become the error code's text so the parses below get numeric input. For
            // example, CID "7" with an empty CD yields cid 7 and cd equal to the error code.
            if (startTimeString == null || startTimeString.equals("")) {
                startTimeString = String.valueOf(TUException.getErrorCode());
            }

            if (connString == null || connString.equals("")) {
                connString = String.valueOf(TUException.getErrorCode());
            }

            // A parse failure reaches the catch before anything is put, and the catch fills both
            // entries with the error code.
            long cd = Long.parseLong(startTimeString);
            int cid = Integer.parseInt(connString);

            startAndConnId.putInt(connectionIdColumn, cid);
            startAndConnId.putLong(startTimeColumn, cd);

            return startAndConnId;

        } catch (Exception ex) {
            QuotaLogger.logError(tableName,
                    "Error retrieving start and connID of last qos test", ex);
            startAndConnId.putInt(connectionIdColumn, TUException.getErrorCode());
            startAndConnId.putLong(startTimeColumn, TUException.getErrorCode());
            return startAndConnId;
        } finally {
            DatabaseUtil.closeCursor(qosStartConnIdCursor);
        }
    }
}
