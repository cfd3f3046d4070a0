/*
 * Shared test helpers: polling the main looper until a condition holds, setting the device's hour,
 * and reading the drawer's menu names. It also holds a content provider whose call method answers
 * with a file Uri for the given path.
 */
package com.britetix.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work by idling the main looper until a condition holds. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// The wait gives up after 20 seconds of wall-clock time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each pass runs every task queued on the main looper, such as results posted back
			// from background threads, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				// The pause lets background threads make progress between passes; an interrupt
				// fails the test.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sets the default time zone so that the device's clock reads this hour now (tests restore the zone after). */
	public static void deviceClockReads(int hour) {
		// The offset is in whole hours from the current UTC hour and is kept in -12..11. At UTC
		// hour 3 with hour 16: floorMod(16 - 3 + 12, 24) - 12 = 1 - 12 = -11, and 3 - 11 = -8
		// reads as 16.
		int offset = Math.floorMod(hour - (int) (System.currentTimeMillis() / 3600000L % 24) + 12, 24) - 12;
		TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "device"));
	}

	/** The names the drawer's menu rows show, in order (separators have none). */
	public static List<String> drawerRowNames(ListView rows) {
		// The list carries header views, so the wrapped adapter is read to count only menu rows.
		ListAdapter menu = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) {
			// A fresh row is inflated for each position; rows without the name view are skipped.
			TextView name = (TextView) menu.getView(i, null, rows).findViewById(R.id.nav_text_name);
			if (name != null)
				names.add(name.getText().toString());
		}
		return names;
	}

	/**
	 * The device's media store, which Robolectric lacks: the camera intent asks it to index the file it writes.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle indexed = new Bundle();
			// Answers any call with the given path as a file Uri under EXTRA_STREAM; the other
			// provider methods do nothing.
			indexed.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return indexed;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
