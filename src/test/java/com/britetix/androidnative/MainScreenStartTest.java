/*
 * Checks that the launcher intent resolves to the main screen and that, after create() alone, the
 * drawer lists the built-in menu rows in a fixed order. It also renders one row's view from the
 * adapter to confirm that its icon token is drawn rather than shown as text.
 */
package com.britetix.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class MainScreenStartTest {

	@Test
	public void launcherStartsTheMainScreenWithTheBuiltInDrawerMenu() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(AppsZoomViewActivity.class.getName(), launch.getComponent().getClassName());

		// Only create() runs, so the drawer is inspected before start or resume can begin any
		// later menu update.
		AppsZoomViewActivity activity = Robolectric.buildActivity(AppsZoomViewActivity.class, launch).create().get();

		ListView rows = (ListView) activity.findViewById(R.id.menuList);
		assertEquals(Arrays.asList(activity.getString(R.string.apps_android), activity.getString(R.string.todays_pick),
				activity.getString(R.string.top_downloads), activity.getString(R.string.best_apps),
				activity.getString(R.string.all_games), activity.getString(R.string.all_apps),
				activity.getString(R.string.title_section2), activity.getString(R.string.all_articles)), AppTestSupport.drawerRowNames(rows));
		// the row's {fa-name} token is drawn as an icon, not shown as text
		TextView icon = (TextView) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getView(1, null, rows).findViewById(R.id.nav_image);
		assertFalse(icon.getText().toString().contains("{fa-"));
	}
}
