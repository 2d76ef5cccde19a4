package com.calldorado.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test stand-in for a system content provider (contacts, call log): one in-memory table with the
 * columns the SDK reads, queried with the caller's projection, selection and order.
 */
public class TableProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // SQLiteDatabase.create(null) opens an in-memory database, so every provider instance
        // starts with an empty table that ends with the test.
        db = SQLiteDatabase.create(null);
        // One table carries both the contact and the call-log columns. Every URI maps to it, and
        // one instance per authority keeps their rows apart.
        db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, number TEXT, name TEXT,"
                + " date INTEGER, duration TEXT, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("t", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the caller's URI. A failed insert yields -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("t", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("t", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("t", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
