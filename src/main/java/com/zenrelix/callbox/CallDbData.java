/*
 * Names the tables and columns of the app's SQLite database and holds the SQL that creates and
 * upgrades them. CallDbHelper runs these statements, and CallDataManager builds its queries from
 * the names. The callbox table stores one row per recording, keyed by its full path. Three contact
 * tables share one shape: an autoincrement id, a user id and a selected flag.
 */
package com.zenrelix.callbox;

import android.provider.BaseColumns;

public final class CallDbData {
    // To prevent someone from accidentally instantiating the contract class,
    // give it a private constructor.
    private CallDbData() {}

    /* Inner class that defines the table contents */
    public static class CallboxTable implements BaseColumns {
        /**
         * Holds one row per recording; FullPath, the primary key, is the column every lookup,
         * update and delete in CallDataManager matches on.
         */
        public static final String TABLE_NAME = "callbox";
        public static final String COLUMN_FULL_PATH = "FullPath";
        public static final String COLUMN_NAME_FILENAME = "FileName";
        public static final String COLUMN_NAME_PHONE = "Phone";
        public static final String COLUMN_NAME_TYPE = "Type";
        public static final String COLUMN_NAME_NAME = "Name";
        /**
         * Stored as TEXT; getCallsforDay parses it as a decimal long and compares it with
         * millisecond day values.
         */
        public static final String COLUMN_NAME_TIMESTAMP = "Timestamp";
        public static final String COLUMN_NAME_DURATION = "Duration";
        public static final String COLUMN_NAME_USERID = "Userid";
        public static final String COLUMN_NAME_NOTE = "Note";
        public static final String COLUMN_NAME_DURATION_STRING = "DurationString";
        public static final String COLUMN_NAME_SIZE = "Size";
        public static final String COLUMN_NAME_FORMAT = "Format";
        public static final String COLUMN_NAME_SYNC_STATUS = "SyncStatus";
    }

    /**
     * Each column holds a name; the id column autoincrements as created by
     * SQL_CREATE_CONTACTS_CONTACTS.
     */
    public static class ContactsTable implements BaseColumns {
        public static final String TABLE_NAME = "contact_contact_list";
        public static final String COLUMN_ID = "id";
        public static final String USER_ID = "userid";
        public static final String USER_SELECTED = "selected";
    }

    /**
     * Has the same columns as ContactsTable; only the table name and the default its selected
     * column gets on upgrade differ.
     */
    public static class UnknownContactsTable implements BaseColumns {
        public static final String TABLE_NAME = "unknown_contact_list";
        public static final String COLUMN_ID = "id";
        public static final String USER_ID = "userid";
        public static final String USER_SELECTED = "selected";
    }

    /**
     * Has the same shape again; its upgrade default for selected is 1, as for ContactsTable.
     */
    public static class AllContactsTable implements BaseColumns {
        public static final String TABLE_NAME = "all_contact_list";
        public static final String COLUMN_ID = "id";
        public static final String USER_ID = "userid";
        public static final String USER_SELECTED = "selected";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Creates callbox. Only Size and SyncStatus are INTEGER; FullPath is the PRIMARY KEY, so a
     * second insert of the same path fails.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CallboxTable.TABLE_NAME + " (" +
                    CallboxTable.COLUMN_FULL_PATH + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_FILENAME + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_PHONE + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_TIMESTAMP + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_DURATION + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_USERID + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_NOTE + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_DURATION_STRING + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_SIZE + INT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_FORMAT + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_SYNC_STATUS + INT_TYPE +
                    " )";

    /**
     * Newly created contact tables already include the selected column, declared without a
     * default, so the DEFAULT values below apply only to databases upgraded from version 1.
     */
    public static final String SQL_CREATE_CONTACTS_CONTACTS =
            "CREATE TABLE " + ContactsTable.TABLE_NAME + " (" +
                    ContactsTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ContactsTable.USER_ID + INT_TYPE + COMMA_SEP +
                    ContactsTable.USER_SELECTED + INT_TYPE +
                    ")";

    public static final String SQL_CREATE_UNKNOWN_CONTACTS =
            "CREATE TABLE " + UnknownContactsTable.TABLE_NAME + " (" +
                    UnknownContactsTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    UnknownContactsTable.USER_ID + INT_TYPE + COMMA_SEP +
                    UnknownContactsTable.USER_SELECTED + INT_TYPE +
                    ")";


    public static final String SQL_CREATE_ALL_CONTACTS =
            "CREATE TABLE " + AllContactsTable.TABLE_NAME + " (" +
                    AllContactsTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    AllContactsTable.USER_ID + INT_TYPE + COMMA_SEP +
                    AllContactsTable.USER_SELECTED + INT_TYPE +
                    ")";

    /**
     * Run by onUpgrade from version 1. Existing rows, and later inserts that omit the column, get
     * selected = 1 here, 0 in the unknown table and 1 in the all-contacts table.
     */
    public static final String DATABASE_ALTER_CONTACT_CALLS = "ALTER TABLE "
            + ContactsTable.TABLE_NAME + " ADD COLUMN " + ContactsTable.USER_SELECTED + " INTEGER DEFAULT 1;";

    public static final String DATABASE_ALTER_UNKNOWN_CALLS = "ALTER TABLE "
            + UnknownContactsTable.TABLE_NAME + " ADD COLUMN " + UnknownContactsTable.USER_SELECTED + " INTEGER DEFAULT 0;";

    public static final String DATABASE_ALTER_ALL_CALLS = "ALTER TABLE "
            + AllContactsTable.TABLE_NAME + " ADD COLUMN " + AllContactsTable.USER_SELECTED + " INTEGER DEFAULT 1;";
}
