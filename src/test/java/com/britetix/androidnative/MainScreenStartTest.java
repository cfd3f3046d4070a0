package com.britetix.androidnative;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MainScreenStartTest {

	@Test
	public void launcherStartsTheMainScreenWithTheBuiltInDrawerMenu() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(AppsZoomViewActivity.class.getName(), launch.getComponent().getClassName());

		AppsZoomViewActivity activity = Robolectric.buildActivity(AppsZoomViewActivity.class, launch).create().get();

		ListView rows = (ListView) activity.findViewById(R.id.menuList);
		ListAdapter menu = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) {
			TextView name = (TextView) menu.getView(i, null, rows).findViewById(R.id.nav_text_name);
			if (name != null)
				names.add(name.getText().toString());
		}
		assertEquals(Arrays.asList(activity.getString(R.string.apps_android), activity.getString(R.string.todays_pick),
				activity.getString(R.string.top_downloads), activity.getString(R.string.best_apps),
				activity.getString(R.string.all_games), activity.getString(R.string.all_apps),
				activity.getString(R.string.title_section2), activity.getString(R.string.all_articles)), names);
	}
}
