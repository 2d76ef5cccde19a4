package com.calldorado.android.blocking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The one store of blocked numbers and prefixes ("cdoblockdb", table tbl_blocked). The overlay's
 * block action (through BlockedNumbers), the add screens, My list and CallBlocker all use it.
 */
public class BlockDbHandler extends SQLiteOpenHelper {

    private static final String TAG = "BlockDbHandler";

    /** One stored entry; a prefix blocks every number that starts with it. */
    public static final class BlockedNumber {
        public final String number;
        public final String name;
        public final boolean prefix;

        BlockedNumber(String number, String name, boolean prefix) {
            this.number = number;
            this.name = name;
            this.prefix = prefix;
        }
    }

    public BlockDbHandler(Context context) {
        super(context.getApplicationContext(), "cdoblockdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_blocked (number TEXT PRIMARY KEY, name TEXT, is_prefix INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Spaces, dashes, dots and brackets are dropped and a leading 00 becomes +. */
    public static String cleanNumber(String number) {
        String cleaned = number.replaceAll("[\\s\\-().]", "");
        if (cleaned.startsWith("00")) {
            cleaned = "+" + cleaned.substring(2);
        }
        return cleaned;
    }

    public void addNumber(String number, String name) {
        add(number, name, false);
    }

    public void addPrefix(String prefix, String countryName) {
        add(prefix, countryName, true);
    }

    private void add(String number, String name, boolean prefix) {
        DebugLog.d(TAG, "add " + number + " prefix=" + prefix);
        ContentValues values = new ContentValues();
        values.put("number", cleanNumber(number));
        values.put("name", name);
        values.put("is_prefix", prefix ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("tbl_blocked", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    public void removeNumber(String number) {
        getWritableDatabase().delete("tbl_blocked", "number = ?", new String[]{number});
        close();
    }

    public List<BlockedNumber> getBlockedNumbers() {
        List<BlockedNumber> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT number, name, is_prefix FROM tbl_blocked ORDER BY is_prefix, number", null);
        while (cursor.moveToNext()) {
            list.add(new BlockedNumber(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1));
        }
        cursor.close();
        close();
        return list;
    }

    /** True when the number equals a stored number or starts with a stored prefix. */
    public boolean isBlocked(String number) {
        String cleaned = cleanNumber(number);
        for (BlockedNumber entry : getBlockedNumbers()) {
            if (entry.prefix ? cleaned.startsWith(entry.number) : cleaned.equals(entry.number)) {
                return true;
            }
        }
        return false;
    }
}
