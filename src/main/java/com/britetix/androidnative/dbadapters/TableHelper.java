/*
 * Lets each adapter open its own single-table database from a name, a version and a create
 * statement. Any version change drops the table and recreates it empty, so stored rows don't
 * survive an upgrade.
 */
package com.britetix.androidnative.dbadapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database of one table, made from its create statement; an upgrade makes the table anew.
 */
class TableHelper extends SQLiteOpenHelper {

	private final String table;
	private final String create;

	TableHelper(Context context, String name, int version, String table, String create) {
		// Uses the application context so a helper never holds on to an activity.
		super(context.getApplicationContext(), name, null, version);
		this.table = table;
		this.create = create;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(create);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + table);
		onCreate(db);
	}
}
