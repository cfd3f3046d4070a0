/*
 * Keeps one row per package that was sent to the store, with its download time and catalog app
 * code, in its own SQLite file. open must run before the other calls. The getters share getValue,
 * which looks up a single column of the package's row. deleteUnusedDownloads prunes entries that
 * are at least a day old, parsing the stored text with the same fixed pattern used to write it.
 */
package com.britetix.androidnative.dbadapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Database of the apps sent to Google Play from this app, with the time of the download, so that
 * PackageChangeReceiver can tell an install that came from here.
 */
public class RecentInstallDBAdapter {

	private static final String DATABASE_NAME = "recentinstall.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE = "recentinstall";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_PACKAGE = "pkg";
	/**
	 * Written and read as "yyyy-MM-dd HH:mm:ss", as the callers format it.
	 */
	public static final String KEY_DATE = "date";
	public static final String KEY_APPCODE = "appcode";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The unique package column is what makes createApp's conflict replacement work per package.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_PACKAGE + " text not null unique, " + KEY_DATE
			+ " text not null, " + KEY_APPCODE + " text);";

	private final TableHelper mDbHelper;
	private SQLiteDatabase mDb;

	public RecentInstallDBAdapter(Context mContext) {
		mDbHelper = new TableHelper(mContext, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLE, DATABASE_CREATE);
	}

	/**
	 * Throws android.database.SQLException when the database can't be opened.
	 */
	public RecentInstallDBAdapter open() {
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * A second download of the same package replaces the first one.
	 */
	public long createApp(String pkg, String date, String appCode) {
		ContentValues values = new ContentValues();
		values.put(KEY_PACKAGE, pkg);
		values.put(KEY_DATE, date);
		values.put(KEY_APPCODE, appCode);
		// Returns the new row id, or -1 when the insert fails.
		return mDb.insertWithOnConflict(DATABASE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean exists(String pkg) {
		// The package column is not null, so any found row counts.
		return getValue(pkg, KEY_PACKAGE) != null;
	}

	public String getDownloadTime(String pkg) {
		return getValue(pkg, KEY_DATE);
	}

	public String getAppCode(String pkg) {
		return getValue(pkg, KEY_APPCODE);
	}

	public boolean deleteApp(String pkg) {
		return mDb.delete(DATABASE_TABLE, KEY_PACKAGE + "=?", new String[] { pkg }) > 0;
	}

	/**
	 * Removes the downloads older than a day: an install after that no longer counts as coming
	 * from this app. Dates are compared as PackageChangeReceiver compares them.
	 */
	public void deleteUnusedDownloads() {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date dayAgo;
		try {
			// Formatted and then parsed again to drop the milliseconds, so both sides of the
			// comparison have the whole-second precision of the stored strings.
			dayAgo = sdf.parse(sdf.format(cal.getTime()));
		} catch (ParseException e) {
			return;
		}
		Cursor c = mDb.query(DATABASE_TABLE, new String[] { KEY_PACKAGE, KEY_DATE }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				boolean old;
				try {
					// A row whose time equals dayAgo counts as old, since only a time strictly
					// after dayAgo survives.
					old = !dayAgo.before(sdf.parse(c.getString(1)));
				} catch (ParseException e) {
					// An unparseable date is treated as old, so a malformed row is removed rather
					// than kept forever.
					old = true;
				}
				if (old)
					deleteApp(c.getString(0));
			}
		} finally {
			c.close();
		}
	}

	public void deleteDB(Context mContext) {
		mDbHelper.close();
		mContext.deleteDatabase(DATABASE_NAME);
	}

	private String getValue(String pkg, String column) {
		Cursor c = mDb.query(DATABASE_TABLE, new String[] { column }, KEY_PACKAGE + "=?", new String[] { pkg }, null,
				null, null);
		try {
			// Only the first row is read; the unique package column allows at most one.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
