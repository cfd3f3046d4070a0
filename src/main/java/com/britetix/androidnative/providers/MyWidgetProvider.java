/*
 * Passes widget update requests on to UpdateWidgetService. Each incoming broadcast first stores
 * its "numbers" page index and its "jsonarray" app list in fields. The base class then calls
 * onUpdate, which puts this provider's widget ids and those stored values into the service intent.
 */
package com.britetix.androidnative.providers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.britetix.androidnative.beans.AppsListBean;
import com.britetix.androidnative.widget.UpdateWidgetService;

public class MyWidgetProvider extends AppWidgetProvider {

	private int pageNumber = 0;
    private AppsListBean appList;

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle b = intent.getExtras();
		// Falls back to page 0 when the intent has no "numbers" extra.
		pageNumber = intent.getIntExtra("numbers", 0);
		if (b != null){
			appList = (AppsListBean) b.getSerializable("jsonarray");
		}else{
			appList=null;
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager Widget, int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
		// Uses every placed instance of this provider, not just the ids passed in.
		int[] allWidgetIds = Widget.getAppWidgetIds(thisWidget);
		Intent mIntent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		mIntent.putExtra("appWidgetIds", allWidgetIds);
		mIntent.putExtra("numbers", pageNumber);
        mIntent.putExtra("jsonarray",appList);
		context.startService(mIntent);
	}

}
