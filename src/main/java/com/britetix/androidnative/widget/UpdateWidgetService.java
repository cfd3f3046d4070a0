/*
 * Builds the content of a home-screen widget that shows four apps at a time from a list and lets
 * the user page through that list. onHandleIntent reads the widget ids, the index of the first app
 * and an optional list passed in the intent, then starts GetWidgetAsyncTask. That task fetches the
 * list through DAOApps when none was passed and the device is online. For each widget it sets
 * placeholder images, app names, next/back buttons and one launch intent per app, then starts
 * GetWidgetImagesAsyncTask to fetch the logos. Both tasks read the fields set in onHandleIntent,
 * so those must be assigned before either task runs.
 */
package com.britetix.androidnative.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.britetix.androidnative.R;
import com.britetix.androidnative.beans.AppsListBean;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.gui.helpers.ImageHelper;
import com.britetix.androidnative.providers.MyWidgetProvider;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class UpdateWidgetService extends IntentService {

	/**
	 * Replaced for every widget id in the loop; the image task writes bitmaps into whatever
	 * instance this field holds when it runs.
	 */
	private RemoteViews remoteViews;
	private Context mContext;
	private int[] allWidgetIds;
	/**
	 * Index of the first of the four apps shown; the paging buttons move it in steps of four.
	 */
	private int pageNumber;
	private AppWidgetManager appWidgetManager;
	/**
	 * The list actually displayed: the fetched list, the received list, or null when neither is
	 * available.
	 */
	private AppsListBean appListBean;
	/**
	 * List carried back in by a paging click, so paging can skip the network fetch.
	 */
	private AppsListBean appListReceived;

	public UpdateWidgetService() {
		super("UpdateWidgetService");
	}

    public UpdateWidgetService(String name) {
        super(name);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		mContext=getApplicationContext();


		if(appWidgetManager!=null && intent!=null) {
			allWidgetIds = intent.getIntArrayExtra("appWidgetIds");
			// A missing extra means the first page. The step of four gives starts 0, 4, 8 and 12:
			// "next" from 12 sends 16, which becomes 0, and "back" from 0 sends -4, which becomes
			// 12.
			pageNumber = intent.getIntExtra("numbers", 0);
			// Wrap paging around the list
			if (pageNumber > 12) {
				pageNumber = 0;
			}
			if (pageNumber < 0) {
				pageNumber = 12;
			}
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Reads the list that a previous run put under "jsonarray" in the paging intents.
				appListReceived = (AppsListBean) bundle.getSerializable("jsonarray");
			} else appListReceived = null;

			GetWidgetAsyncTask asyncFeat = new GetWidgetAsyncTask();
			asyncFeat.execute("");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Opens the URL content as a stream and decodes it. If the stream is null, decoding yields
	 * nothing, or any exception occurs, the stub drawable is returned instead.
	 */
	private Drawable loadImageFromWebOperations(String url) {
		Drawable d=null;

		try {
			InputStream is = (InputStream) new URL(url).getContent();
			if(is!=null) d = Drawable.createFromStream(is, "src name");
			else d=mContext.getResources().getDrawable(R.drawable.stub);
			if(is!=null) is.close();

			if(d==null) d=mContext.getResources().getDrawable(R.drawable.stub);
		} catch (Exception e) {
			e.printStackTrace();
			d=mContext.getResources().getDrawable(R.drawable.stub);
		}
		return d;
	}

	/**
	 * Fetches the four logos for one widget off the main thread and pushes a second update once
	 * all four are set.
	 */
	private class GetWidgetImagesAsyncTask extends AsyncTask<String, Void, String> {
			private int widgetId;


			public GetWidgetImagesAsyncTask(int widgetId){
				this.widgetId=widgetId;
			}

			@Override
			protected String doInBackground(String... params) {
				final float scale = mContext.getResources().getDisplayMetrics().density;
				// Converts 56 dp to pixels with rounding. At density 2.0 this gives 56*2+0.5 =
				// 112.5, which truncates to 112.
				int imageViewSize=(int)(56 * scale + 0.5f);

				try {
					// The requested size goes in a suffix on the logo URL, e.g. ":w112h112" at
					// density 2.0.
					Drawable drawable1 = loadImageFromWebOperations(appListBean.getApp(pageNumber).logo + ":w"+imageViewSize+"h"+imageViewSize);

					// The bitmap is passed through ImageHelper.getRoundedCornerBitmap with the
					// value 12 before going into the first image slot.
					remoteViews.setBitmap(R.id.picture, "setImageBitmap",
							ImageHelper.getRoundedCornerBitmap(((BitmapDrawable) drawable1).getBitmap(), 12));

					Drawable drawable2 = loadImageFromWebOperations(appListBean.getApp(pageNumber + 1).logo + ":w" + imageViewSize + "h" + imageViewSize);

					remoteViews.setBitmap(R.id.picture2, "setImageBitmap",
							ImageHelper.getRoundedCornerBitmap(((BitmapDrawable) drawable2).getBitmap(), 12));

					Drawable drawable3 = loadImageFromWebOperations(appListBean.getApp(pageNumber + 2).logo + ":w" + imageViewSize + "h" + imageViewSize);

					remoteViews.setBitmap(R.id.picture3, "setImageBitmap",
							ImageHelper.getRoundedCornerBitmap(((BitmapDrawable) drawable3).getBitmap(), 12));

					Drawable drawable4 = loadImageFromWebOperations(appListBean.getApp(pageNumber + 3).logo + ":w" + imageViewSize + "h" + imageViewSize);

					remoteViews.setBitmap(R.id.picture4, "setImageBitmap",
							ImageHelper.getRoundedCornerBitmap(((BitmapDrawable) drawable4).getBitmap(), 12));

					// Runs only if all four images were set; any of the caught exceptions skips
					// this update, so the widget keeps the stub images from the first pass.
					appWidgetManager.updateAppWidget(widgetId, remoteViews);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}catch (NullPointerException n){
					n.printStackTrace();
				}catch(IllegalArgumentException i){
					i.printStackTrace();
				}
				return "";
				}
			}

	private class GetWidgetAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			JSONObject jsonObject;

			// The network is used only when no list came with the intent. Otherwise, or when the
			// fetch returns null, the received list (possibly null) is used.
			if(appListReceived==null && isOnline()){
				jsonObject = DAOApps.getLatestReview(mContext);
				if(jsonObject!=null){
					appListBean = new AppsListBean();
					appListBean.fillObject(jsonObject, false);
				} else{
					if(appListReceived==null)
						appListBean=null;
					else appListBean=appListReceived;
				}
			} else{
				if(appListReceived==null)
					appListBean=null;
				else appListBean=appListReceived;
			}


			// Each widget id gets the same page and the same list.
			for (int widgetId : allWidgetIds) {

				remoteViews = new RemoteViews(mContext
						.getPackageName(), R.layout.widget_layout);

				// With no connection or no list, only the logo click handler below is set and the
				// widget is pushed without app content.
				if(isOnline() && appListBean!=null) {
					try {
						// Stub images fill every slot so the widget shows something before the
						// image task finishes.
						remoteViews.setBitmap(R.id.picture, "setImageBitmap",
								((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.stub)).getBitmap());
						remoteViews.setBitmap(R.id.picture2, "setImageBitmap",
								((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.stub)).getBitmap());

						remoteViews.setBitmap(R.id.picture3, "setImageBitmap",
								((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.stub)).getBitmap());
						remoteViews.setBitmap(R.id.picture4, "setImageBitmap",
								((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.stub)).getBitmap());
					}catch (NullPointerException n){
						n.printStackTrace();
					}

					// A short list sets the names it has; the slots past its end are not set.
					try {
						remoteViews.setTextViewText(R.id.featuredapptext,
								appListBean.getApp(pageNumber).name);
						remoteViews.setTextViewText(R.id.featuredapptext2,
								appListBean.getApp(pageNumber + 1).name);
						remoteViews.setTextViewText(R.id.featuredapptext3,
								appListBean.getApp(pageNumber + 2).name);
						remoteViews.setTextViewText(R.id.featuredapptext4,
								appListBean.getApp(pageNumber + 3).name);
					} catch (NullPointerException n) {
						n.printStackTrace();
					}


					Intent clickIntentNext = new Intent(mContext,
							MyWidgetProvider.class);

					clickIntentNext.setAction(
							AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					// The full id array travels with the click, so paging from one widget updates
					// all of them together.
					clickIntentNext.putExtra(
							AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
					// MyWidgetProvider is expected to bring this value back to onHandleIntent as
					// "numbers", where out-of-range starts wrap around.
					clickIntentNext.putExtra("numbers", pageNumber + 4);
					// Add data to Bundle
					clickIntentNext.putExtra("jsonarray", appListBean);

					// Request codes 0 and 1 keep the next and back broadcasts as separate
					// PendingIntents. FLAG_UPDATE_CURRENT replaces their extras with this run's
					// page and list.
					PendingIntent pendingIntentnext = PendingIntent.getBroadcast(
							mContext, 0, clickIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);


					remoteViews.setOnClickPendingIntent(R.id.nextgroup,
							pendingIntentnext);

					Intent clickIntentBack = new Intent(mContext,
							MyWidgetProvider.class);

					clickIntentBack.setAction(
							AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					clickIntentBack.putExtra(
							AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
					clickIntentBack.putExtra("numbers", pageNumber - 4);
					// Add data to Bundle
					clickIntentBack.putExtra("jsonarray", appListBean);

					PendingIntent pendingIntentback = PendingIntent.getBroadcast(
							mContext, 1, clickIntentBack, PendingIntent.FLAG_UPDATE_CURRENT);


					remoteViews.setOnClickPendingIntent(R.id.backgroup,
							pendingIntentback);


					// A random category keeps each app intent distinct
					Random rand = new Random();
					// The value is between 1 and 2000.
					int n = rand.nextInt(2000) + 1;

					Intent clickIntentFirstApp = new Intent(Intent.ACTION_MAIN)
							.addCategory(n + "")
							.setComponent(new ComponentName("com.britetix.androidnative",
									"com.britetix.androidnative.AppsZoomViewActivity"));
					// Each slot passes the app object at its own index to AppsZoomViewActivity.
					clickIntentFirstApp.putExtra("widget_package", appListBean.getApp(pageNumber));
					clickIntentFirstApp.putExtra("source", 0);

					// Request codes 0 to 3 separate the four slot intents.
					PendingIntent pendingIntentFirstApp = PendingIntent.getActivity(mContext,
							0, clickIntentFirstApp, 0);

					remoteViews.setOnClickPendingIntent(R.id.picturelayout,
							pendingIntentFirstApp);

					n = rand.nextInt(2000) + 1;
					Intent clickIntentSecondApp = new Intent(Intent.ACTION_MAIN)
							.addCategory(n + "")
							.setComponent(new ComponentName("com.britetix.androidnative",
									"com.britetix.androidnative.AppsZoomViewActivity"));
					clickIntentSecondApp.putExtra("widget_package", appListBean.getApp(pageNumber+1));
					clickIntentSecondApp.putExtra("source", 0);

					PendingIntent pendingIntentSecondApp = PendingIntent.getActivity(mContext,
							1, clickIntentSecondApp, 0);

					remoteViews.setOnClickPendingIntent(R.id.picturelayout2,
							pendingIntentSecondApp);

					n = rand.nextInt(2000) + 1;
					Intent clickIntentThirdApp = new Intent(Intent.ACTION_MAIN)
							.addCategory(n + "")
							.setComponent(new ComponentName("com.britetix.androidnative",
									"com.britetix.androidnative.AppsZoomViewActivity"));
					clickIntentThirdApp.putExtra("widget_package", appListBean.getApp(pageNumber+2));
					clickIntentThirdApp.putExtra("source", 0);

					PendingIntent pendingIntentThirdApp = PendingIntent.getActivity(mContext,
							2, clickIntentThirdApp, 0);

					remoteViews.setOnClickPendingIntent(R.id.picturelayout3,
							pendingIntentThirdApp);

					n = rand.nextInt(2000) + 1;
					Intent clickIntentFourthApp = new Intent(Intent.ACTION_MAIN)
							.addCategory(n + "")
							.setComponent(new ComponentName("com.britetix.androidnative",
									"com.britetix.androidnative.AppsZoomViewActivity"));
					clickIntentFourthApp.putExtra("widget_package", appListBean.getApp(pageNumber+3));
					clickIntentFourthApp.putExtra("source", 0);

					PendingIntent pendingIntentFourthApp = PendingIntent.getActivity(mContext,
							3, clickIntentFourthApp, 0);

					remoteViews.setOnClickPendingIntent(R.id.picturelayout4,
							pendingIntentFourthApp);


					// One image task per widget, started after the text and click handlers are
					// set.
					GetWidgetImagesAsyncTask asyncFeat = new GetWidgetImagesAsyncTask(widgetId);
					asyncFeat.execute("");

				}

				// The logo opens the same activity with the launcher category and no app extra,
				// under request code 6. It is set whether or not the device is online.
				Intent mIntent2 = new Intent(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_LAUNCHER)
						.setComponent(new ComponentName("com.britetix.androidnative",
								"com.britetix.androidnative.AppsZoomViewActivity"));
				PendingIntent myPI = PendingIntent.getActivity(mContext,
						6, mIntent2, 0);

				remoteViews.setOnClickPendingIntent(R.id.britetix,
						myPI);

				// This first update shows names with stub images; the image task sends the logos
				// in a later update.
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
			return "";
		}
	}
	/**
	 * A network that is still connecting also counts as online.
	 */
	private boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}
