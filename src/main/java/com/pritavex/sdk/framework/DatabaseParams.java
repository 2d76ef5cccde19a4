/*
 * Bundles a Context, key, SQLiteDatabase, table name and enabled flag as final fields, each fixed
 * once the constructor has run.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

final class DatabaseParams {
	final Context context;
	final String key;
	final SQLiteDatabase database;
	final String table;
	final boolean enabled;

	DatabaseParams(Context context, String key, SQLiteDatabase database,
			String table, boolean enabled) {
		this.context = context;
		this.key = key;
		this.database = database;
		this.table = table;
		this.enabled = enabled;

	}
}
