/*
 * Static helpers used across the app. They cover GZIP text round trips and signed tracking and key
 * requests through JSONfunctions. They also open the store and record the launch in the
 * recent-install database, and build an MD5 signature over a request path and the stored private
 * key. The rest decode, rotate and write images as JPEG and wrap small intent and connectivity
 * tasks. getPublicPrivateKeys stores the private key that md5 later reads.
 */
package com.britetix.androidnative.extras;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.britetix.androidnative.R;
import com.britetix.androidnative.core.JSONfunctions;
import com.britetix.androidnative.dbadapters.RecentInstallDBAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Static helpers shared across the app.
 */
public class Utilities {

	/**
	 * GZIP of the UTF-8 text, or null on failure.
	 */
	public static byte[] compress(String text) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bos);
			gzip.write(text.getBytes("UTF-8"));
			// close writes the GZIP trailer, so the bytes are taken only after it; taken earlier,
			// the output would be cut short.
			gzip.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The text compress gave, or null on failure.
	 */
	public static String decompress(byte[] compressed) {
		try {
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			// Reads in 1024-byte blocks until the end of the stream, so text of any length is
			// rebuilt.
			while ((read = gzip.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			gzip.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reports an app event ("d" download, "i" install) on a background thread; the caller never
	 * waits. The sponsored flag is not sent.
	 */
	public static void appTracking(String event, String appCode, final Context mContext, boolean sponsored, String source, String pkg) {
		// A null appCode is sent as an empty value.
		String url = Constants.URL_APPTRACKING + event + Constants.URL_TRACKINGCODE + (appCode == null ? "" : appCode)
				+ Constants.URL_TRACKINGPKG + pkg;
		if (source != null)
			url += Constants.URL_SOURCE + source;
		final String trackingUrl = url;
		// The request runs on its own thread and its answer is dropped, so failures are never
		// reported back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONfunctions.getJSONfromURLSigned(trackingUrl, mContext);
			}
		}).start();
	}

	/**
	 * Opens the app's Google Play page (the web page when there is no Play app), and records the
	 * download as the WebView path of the callers does. extra is unused: the callers pass null.
	 */
	public static void launchGplay(Activity mActivity, String pkg, String appCode, Object extra, boolean sponsored, String source) {
		// Tracked before the store opens, so the download is counted even if neither intent can
		// start.
		appTracking("d", appCode, mActivity, sponsored, source, pkg);
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_MARKET_APP + pkg)));
		} catch (ActivityNotFoundException e) {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_GPLAY_WEB_APP + pkg)));
		}
		// Written after the intent starts; a second launch for the same package replaces the
		// earlier time.
		RecentInstallDBAdapter mDbRecentInstallHelper = new RecentInstallDBAdapter(mActivity);
		try {
			// Same pattern as RecentInstallDBAdapter's date column, which deleteUnusedDownloads
			// parses back.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			mDbRecentInstallHelper.open();
			mDbRecentInstallHelper.createApp(pkg, df.format(Calendar.getInstance().getTime()), appCode);
			mDbRecentInstallHelper.close();
		} catch (SQLException s) {
			s.printStackTrace();
		}
	}

	/**
	 * The catalog's own host or one of its subdomains; a null host is neither.
	 */
	public static boolean isCatalogHost(String host) {
		// The dot in the suffix test means only whole labels match: for a catalog host h, "m." + h
		// matches, but a host that merely ends in the letters of h does not. The comparison is
		// case-sensitive.
		return host != null && (host.equals(Constants.URL_CONFIG_APPSZOOM) || host.endsWith("." + Constants.URL_CONFIG_APPSZOOM));
	}

	/**
	 * Lowercase hex MD5 of pathAndQuery followed by the stored private key ("" when none).
	 */
	public static String md5(Context mContext, String pathAndQuery) {
		SharedPreferences prefs = mContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// Read on every call, so a key stored by getPublicPrivateKeys takes effect at once.
		String privateKey = prefs.getString(Constants.PRIVATE_TOKEN_KEY, "");
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest((pathAndQuery + privateKey).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Each byte is masked to 0..255 and printed as two hex digits, e.g. byte -1
				// becomes ff and 10 becomes 0a, which gives 32 characters in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Decodes src, rotates it by orientation degrees (not at all for -1, no orientation known) and
	 * writes it as JPEG into dest. Returns the written bitmap, or null when src can't be read.
	 */
	public static Bitmap decodeFile(Context mContext, Uri src, Uri dest, int orientation) {
		try {
			InputStream is = mContext.getContentResolver().openInputStream(src);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (bitmap == null)
				return null;
			// Only positive angles rotate, so both 0 and -1 leave the bitmap as decoded.
			if (orientation > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				// filter true smooths the rotated pixels, and the result takes the rotated size,
				// e.g. 90 degrees turns 400x300 into 300x400.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			OutputStream os = mContext.getContentResolver().openOutputStream(dest);
			// Written as JPEG at quality 90; the returned bitmap is the one written, rotated if
			// needed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Filesystem path of a file:// Uri, or of a content:// Uri through the MediaStore DATA column;
	 * null when there is none.
	 */
	public static String getPath(Context mContext, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = mContext.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}

	public static void shareIt(String url, Activity mActivity, String typeLabel) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, typeLabel);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		mActivity.startActivity(Intent.createChooser(intent, typeLabel));
	}

	public static boolean isOnline(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network and a network that is still connecting both count as offline.
		return netInfo != null && netInfo.isConnected();
	}

	public static void launchApp(Activity mActivity, PackageManager pm, String pkg) {
		// getLaunchIntentForPackage gives null for a package that is not installed or has no
		// launcher activity; in that case only a debug line is written.
		Intent intent = pm.getLaunchIntentForPackage(pkg);
		if (intent != null)
			mActivity.startActivity(intent);
		else
			Log.d("AZ - AD", "No launch intent for " + pkg);
	}

	/**
	 * "Open" on this app's own page: it is already running, so the first tap only says so.
	 */
	public static void launchBriteTix(Activity mActivity, int launchTimes) {
		// Later taps, with launchTimes above 0, do nothing.
		if (launchTimes == 0)
			Toast.makeText(mActivity, R.string.already_using, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Gets a new key pair from the API and stores it. Blocking: called off the main thread.
	 */
	public static boolean getPublicPrivateKeys(Activity mActivity) {
		JSONObject json = JSONfunctions.getJSONfromURLSigned(Constants.URL_TOKEN, mActivity);
		// A missing answer, or a status other than success compared ignoring case, leaves the
		// stored keys unchanged.
		if (json == null || !"success".equalsIgnoreCase(json.optString("status")))
			return false;
		JSONObject data = json.optJSONObject("data");
		// Both keys must be present before either is written, so half a pair is never stored.
		if (data == null || !data.has("publicToken") || !data.has("privateKey"))
			return false;
		SharedPreferences.Editor editor = mActivity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(Constants.PUBLIC_TOKEN_KEY, data.optString("publicToken"));
		editor.putString(Constants.PRIVATE_TOKEN_KEY, data.optString("privateKey"));
		// apply writes to disk in the background, but md5 sees the values at once through the same
		// preferences.
		editor.apply();
		return true;
	}
}
