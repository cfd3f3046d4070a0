/*
 * Handles pushed cloud messages inside a wakeful broadcast flow and releases the wake lock when
 * done. Each message body is parsed as JSON by sendNotification. Installer messages play a sound
 * and start GPlayLaunchService with the download details. Other types become notifications when
 * the user has them enabled, with app details fetched first for app notifications.
 */
package com.britetix.androidnative;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.britetix.androidnative.beans.AppBean;
import com.britetix.androidnative.beans.NotificationBean;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.receivers.MyGCMBroadcastReceiver;
import com.britetix.androidnative.services.GPlayLaunchService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {

  public GCMIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
      /*
       * Filter messages based on message type; any other message
       * types are ignored.
       * */
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        // The send-error and deleted texts are not JSON, so new JSONObject throws and
        // sendNotification only prints the stack trace.
        sendNotification("Send error: " + extras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        sendNotification("Deleted messages on server: " +
            extras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        // Data messages carry their JSON in the "message" extra.
        sendNotification(extras.getString("message"));
      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    MyGCMBroadcastReceiver.completeWakefulIntent(intent);
  }

  // Parses the JSON message: installer messages (or ones without a type) launch
  // the installation flow, anything else is shown as a notification.
  private void sendNotification(String msg) {
    try {
      JSONObject jsonObject = new JSONObject (msg);

      String type = null;
      if (jsonObject.has("type"))
        type = jsonObject.getString("type");

      // A message without a "type" field is treated the same as "installer".
      if (type == null || type.equalsIgnoreCase("installer")) {
        // The "dong" sound is looked up by name at runtime; the completion listener releases the
        // player after one play.
        int resID = getResources().getIdentifier("dong", "raw",  this.getPackageName());
        MediaPlayer mediaPlayer = MediaPlayer.create(this, resID);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            mp.release();
          }
        });
        mediaPlayer.start();

        Intent mIntent = new Intent(this, GPlayLaunchService.class);
        try {
          mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // A missing dwnurl, code or pkg field throws a JSONException that the outer catch
          // swallows, and nothing is launched.
          mIntent.putExtra ("dwnurl", jsonObject.getString("dwnurl"));
          mIntent.putExtra ("appCode", jsonObject.getString("code"));
          mIntent.putExtra ("pkg", jsonObject.getString("pkg"));
          mIntent.putExtra("launchtype", 1);
          startActivity(mIntent);

        } catch (ActivityNotFoundException anfe) {
          Log.d("AZ - AD", "Application Not Found! Launching browser.");
        }
      }
      else {
        SharedPreferences prefs = getSharedPreferences("ANDROIDZOOMAPP_PREFS", MODE_PRIVATE);
        // Notifications are on unless the user has stored false under "enable_notifications".
        if (prefs.getBoolean("enable_notifications", true)) {
          NotificationBean mNotificationBean = new NotificationBean();
          mNotificationBean.fillNotification(jsonObject, type);
          AppBean mAppBean = null;
          // Type 1 notifications fetch the app by code on this worker thread and pass its "data"
          // object into the notification.
          if (mNotificationBean.notificationType == 1) {
            JSONObject mJsonObject = DAOApps.getAppByCode(mNotificationBean.appCode, this);
            mAppBean = new AppBean();
            mAppBean.fillApp(mJsonObject.getJSONObject("data"));
          }
          mNotificationBean.showNotification(this, mAppBean);
        }
      }
    } catch (JSONException j) {
      j.printStackTrace();
    }
  }
}
