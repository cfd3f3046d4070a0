/*
 * Parses a push payload into notification fields and then posts one system notification under the
 * fixed id 8901, so a new notification replaces the previous one. The public showNotification
 * first fills a missing title or text from the AppBean. It then either posts at once with the
 * launcher icon, or runs GetNotificationExtras to download the images on a background thread and
 * posts from onPostExecute. The private showNotification chooses the tap target by type, sends a
 * tracking event and picks a big-picture, big-text or plain layout. GetNotificationExtras writes
 * bigPicture on this bean, so that field is shared across threads.
 */
package com.britetix.androidnative.beans;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.AppsZoomViewActivity;
import com.britetix.androidnative.R;
import com.britetix.androidnative.core.MyImageLoader;
import com.britetix.androidnative.services.GPlayLaunchService;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int NOTIFICATION_VIEWAPP = 1;
	public static final int NOTIFICATION_VIEWMESSAGE = 2;

	/**
	 * Stays 0 when fillNotification sees an unknown type, which the private showNotification
	 * handles by simply opening AppsZoomViewActivity.
	 */
	public int notificationType;
	public String contentTitle;
	public String contentText;
	public String appCode; // if notificationType = NOTIFICATION_VIEWAPP
	public String url; // if notificationType = NOTIFICATION_VIEWMESSAGE
	public String section;// if notificationType = NOTIFICATION_VIEWMESSAGE
	public String contentInfo;
	public String ticker;
	public String subText;
	public Bitmap bigPicture;
	public String bigPictureUrl;
	public String largeIconUrl;
	public String bigText;

	/**
	 * The type is matched ignoring case. The required keys ("code", or "url" and "section") throw
	 * when missing. Because one catch surrounds everything, none of the later optional fields are
	 * then read, and contentInfo and ticker stay null instead of getting their defaults.
	 */
	public void fillNotification(JSONObject mJsonObject, String type) {
		try {
			if (type.equalsIgnoreCase("viewapp")) {
				notificationType = NOTIFICATION_VIEWAPP;
				appCode = mJsonObject.getString("code");
			} else if (type.equalsIgnoreCase("viewmessage")) {
				notificationType = NOTIFICATION_VIEWMESSAGE;
				url = mJsonObject.getString("url");
				section = mJsonObject.getString("section");
			}
			if (mJsonObject.has("content_title")) {
				contentTitle = mJsonObject.getString("content_title");
			}
			if (mJsonObject.has("content_text")) {
				contentText = mJsonObject.getString("content_text");
			}
			if (mJsonObject.has("content_info")) {
				contentInfo = mJsonObject.getString("content_info");
			} else {
				// Defaults apply only when parsing reaches this point.
				contentInfo = "AZ";
			}

			if (mJsonObject.has("ticker")) {
				ticker = mJsonObject.getString("ticker");
			} else {
				ticker = "AZ - Notification service";
			}
			if (mJsonObject.has("large_icon")) {
				largeIconUrl = mJsonObject.getString("large_icon");
			}
			if (mJsonObject.has("subtext")) {
				subText = mJsonObject.getString("subtext");
			}
			if (mJsonObject.has("big_picture")) {
				bigPictureUrl = mJsonObject.getString("big_picture");
			}
			if (mJsonObject.has("big_text")) {
				bigText = mJsonObject.getString("big_text");
			}

		} catch (JSONException j) {
			j.printStackTrace();
		}
	}

	/**
	 * The big-picture style needs API 16 or above, so bigPictureUrl triggers a download only
	 * there. Otherwise a download starts only when largeIconUrl is set. Example: on API 15 with
	 * only bigPictureUrl set, the picture is ignored and the notification is posted at once with
	 * the launcher icon.
	 */
	public void showNotification(Context mActivity, AppBean appBean) {
		
		if(contentTitle == null && appBean != null)
			contentTitle = appBean.name;
		if(contentText == null && appBean != null && appBean.hasReview())
			contentText = "\""+appBean.review.title+"\"";
		if (android.os.Build.VERSION.SDK_INT > 15 && this.bigPictureUrl != null) {
			new GetNotificationExtras(mActivity, appBean).execute("");
		} else {
			Bitmap largeIcon;
			if (this.largeIconUrl != null) {
				new GetNotificationExtras(mActivity, appBean).execute("");
				return;
			} else {
				largeIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.launcher_icon);
				showNotification(mActivity, appBean, largeIcon);
			}
		}
	}

	private void showNotification(Context mActivity, AppBean appBean, Bitmap largeIcon) {
		Intent viewIntent;
		NotificationManager notifManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android vibration patterns alternate off and on, so this is off 0 ms, on 500, off 200,
		// on 500, off 200.
		long[] pattern = { 0, 500, 200, 500, 200 };
		if (notificationType == NOTIFICATION_VIEWAPP) {
			viewIntent = new Intent(mActivity, AppsZoomViewActivity.class);
			viewIntent.putExtra("source", 1);
			viewIntent.putExtra("widget_package", appBean);
			kmTrackApp(mActivity, "NOTIFICATION_DISCOVERERAPP_RECEIVED",appBean,"view-app");
		} else if (notificationType == NOTIFICATION_VIEWMESSAGE) {
			Uri urlParsed = Uri.parse(url);
			// Links outside the catalog host (or its subdomains), and links with no host, go to
			// GPlayLaunchService; the rest open in AppsZoomViewActivity.
			if (!com.britetix.androidnative.extras.Utilities.isCatalogHost(urlParsed.getHost())) {
				viewIntent = new Intent(mActivity, GPlayLaunchService.class);
				viewIntent.putExtra("url", url);
				viewIntent.putExtra("launchtype", 2);
			} else {
				viewIntent = new Intent(mActivity, AppsZoomViewActivity.class);
				viewIntent.putExtra("source", 1);
				viewIntent.putExtra("url", url);
			}
			kmTrackApp(mActivity, "NOTIFICATION_DISCOVERERAPP_RECEIVED",null,"view-message");
		} else {
			// Reached for an unknown type: the tap just opens the activity with no app or url.
			viewIntent = new Intent(mActivity, AppsZoomViewActivity.class);
			viewIntent.putExtra("source", 1);
			kmTrackApp(mActivity, "NOTIFICATION_DISCOVERERAPP_RECEIVED",null,"open-discoverer");
		}

		// FLAG_ONE_SHOT lets this PendingIntent fire only once; FLAG_UPDATE_CURRENT gives it this push's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, viewIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		// Notification.Builder with its big styles is used only on API 16 and up; every other case
		// goes through NotificationCompat.Builder.
		if (android.os.Build.VERSION.SDK_INT > 15) {
			if ((this.bigText != null || this.bigPicture != null)) {
				Notification.Builder builder = new Notification.Builder(mActivity);
				// The LED shows the ARGB color for 500 ms on and 1500 ms off, and the sound is a
				// raw resource addressed through an android.resource URI.
				builder.setSmallIcon(R.drawable.icon_notif).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(contentInfo)
						.setTicker(ticker).setLargeIcon(largeIcon).setLights(0xFF2EBAFF, 500, 1500)
						.setContentIntent(pendingIntent).setOnlyAlertOnce(true)
						.setSound(Uri.parse("android.resource://" + mActivity.getPackageName() + "/" + R.raw.dong))
						.setVibrate(pattern).setAutoCancel(true);
				if (subText != null)
					builder.setSubText(subText);
				
				// When both are present, the big picture takes priority over the big text.
				if (this.bigPicture != null) {
					Notification notif = new Notification.BigPictureStyle(builder).bigPicture(bigPicture).build();
					notifManager.notify(8901, notif);
				} else {
					Notification notif;
					if(bigText == null && appBean != null && appBean.hasReview()){
						bigText = appBean.review.getBody();
					}
					notif = new Notification.BigTextStyle(builder).bigText(bigText).build();
						notifManager.notify(8901, notif);
				}
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(mActivity);
				builder.setSmallIcon(R.drawable.icon_notif).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(contentInfo)
						.setTicker(ticker).setLargeIcon(largeIcon).setLights(0xFF2EBAFF, 500, 1500)
						.setContentIntent(pendingIntent).setOnlyAlertOnce(true)
						.setSound(Uri.parse("android.resource://" + mActivity.getPackageName() + "/" + R.raw.dong))
						.setVibrate(pattern).setAutoCancel(true);
				notifManager.notify(8901, builder.build());
			}
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mActivity);
			builder.setSmallIcon(R.drawable.icon_notif).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(contentInfo)
					.setTicker(ticker).setLargeIcon(largeIcon).setLights(0xFF2EBAFF, 500, 1500)
					.setContentIntent(pendingIntent).setOnlyAlertOnce(true)
					.setSound(Uri.parse("android.resource://" + mActivity.getPackageName() + "/" + R.raw.dong))
					.setVibrate(pattern).setAutoCancel(true);
			notifManager.notify(8901, builder.build());
		}
	}

	/**
	 * doInBackground runs off the main thread and loads the images. onPostExecute runs on the main
	 * thread and posts the notification with the result. The String argument is not read.
	 */
	private class GetNotificationExtras extends AsyncTask<String, Void, Void> {
		Context mActivity;
		Bitmap largeIcon;
		AppBean mAppBean;
		public GetNotificationExtras(Context mActivity, AppBean appBean) {
			this.mActivity = mActivity;
			this.mAppBean = appBean;
		}

		protected Void doInBackground(String... args) {
			MyImageLoader myImageLoader = new MyImageLoader();
			// Written to the outer bean's field so the private showNotification sees it through
			// this.bigPicture.
			if (bigPictureUrl != null) {
				bigPicture = myImageLoader.giveMyBitmap(bigPictureUrl, null);
			}
			if (largeIconUrl != null) {
				largeIcon = myImageLoader.giveMyBitmap(largeIconUrl, null);
			} else {
				// Without a largeIconUrl, the launcher icon is used, matching the non-download
				// path.
				largeIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.launcher_icon);
			}
			return null;
		}

		protected void onPostExecute(Void bitmap) {
			showNotification(mActivity, mAppBean, largeIcon);
		}
	}
	/**
	 * Collects the app's category, review status and rating, price, name, code and campaign flag,
	 * with the price "FREE" reported as "0". It sends them with the event name through the
	 * application object, which must be an AppsZoomApplication or the cast throws.
	 */
	private void kmTrackApp(Context mActivity, String trackEvent , AppBean mAppBean, String type) {
		HashMap<String, String> properties = new HashMap<String, String>();
		if (mAppBean != null) {
			if (mAppBean.hasCategorie())
				properties.put("app_categorie", "" + mAppBean.categorie);
			properties.put("app_has_review", mAppBean.hasReview() ? "yes" : "no");
			if (mAppBean.hasReview())
				properties.put("app_review_note", "" + mAppBean.review.rating);
			properties.put("app_price", mAppBean.price.equals("FREE") ? "0" : mAppBean.price);
			properties.put("app_name", mAppBean.name);
			properties.put("app_code", mAppBean.code);
			properties.put("app_in_campaign", mAppBean.isInCampaign ? "yes" : "no");
		}
		// Added in every case, so events without an app still carry their notification type.
		properties.put("notif_type", type);
		((AppsZoomApplication) mActivity.getApplicationContext()).kmTrackEvent(trackEvent, properties);

	}
}
