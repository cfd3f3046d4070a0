/*
 * Wraps the myapps SQLite table, one row per package name, behind open, read, write and close
 * calls. open must be called before any other method, since they all use the database it stores,
 * and TableHelper creates the table on first use. updateApp acts as an upsert keyed on the unique
 * package column. fetchAllApps returns the rows sorted by name, ignoring case.
 */
package com.britetix.androidnative.dbadapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database of the applications installed in the device, one row a package. Read back with
 * {@link com.britetix.androidnative.beanslocal.MyAppListDBBean#fillMyAppsList}.
 */
public class MyAppsDBAdapter {

	private static final String DATABASE_NAME = "myapps.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE = "myapps";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PACKAGE = "apppackage";
	public static final String KEY_VERSIONNAME = "versionname";
	public static final String KEY_VERSIONCODE = "versioncode";
	/**
	 * "0" means the row has no app bean.
	 */
	public static final String KEY_APPBEANINFO = "appbeaninfo";

	/**
	 * The unique constraint on the package column lets updateApp treat the package as a key;
	 * appbeaninfo takes its '0' default on insert because updateApp never sets it.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_NAME + " text, " + KEY_PACKAGE + " text not null unique, "
			+ KEY_VERSIONNAME + " text, " + KEY_VERSIONCODE + " text, " + KEY_APPBEANINFO + " text not null default '0');";

	private final TableHelper mDbHelper;
	private SQLiteDatabase mDb;

	public MyAppsDBAdapter(Context mContext) {
		mDbHelper = new TableHelper(mContext, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE, DATABASE_CREATE);
	}

	/**
	 * Throws android.database.SQLException when the database can't be opened.
	 */
	public MyAppsDBAdapter open() {
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Updates the row of the package, or adds it when there is none.
	 */
	public boolean updateApp(String pkg, String name, String versionName, String versionCode) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_PACKAGE, pkg);
		values.put(KEY_VERSIONNAME, versionName);
		values.put(KEY_VERSIONCODE, versionCode);
		// Update comes first, so an existing row keeps its id and appbeaninfo; a new row is
		// inserted only when no row matched.
		if (mDb.update(DATABASE_TABLE, values, KEY_PACKAGE + "=?", new String[] { pkg }) > 0)
			return true;
		return mDb.insert(DATABASE_TABLE, null, values) != -1;
	}

	public boolean deleteApp(String pkg) {
		return mDb.delete(DATABASE_TABLE, KEY_PACKAGE + "=?", new String[] { pkg }) > 0;
	}

	public void deleteAllApps() {
		mDb.delete(DATABASE_TABLE, null, null);
	}

	/**
	 * The caller owns the cursor and must read it before close.
	 */
	public Cursor fetchAllApps() {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_PACKAGE, KEY_VERSIONNAME,
				KEY_VERSIONCODE, KEY_APPBEANINFO }, null, null, null, null, KEY_NAME + " collate nocase");
	}

	/**
	 * Closes the helper first so the file is not in use when it is removed.
	 */
	public void deleteDB(Context mContext) {
		mDbHelper.close();
		mContext.deleteDatabase(DATABASE_NAME);
	}
}
