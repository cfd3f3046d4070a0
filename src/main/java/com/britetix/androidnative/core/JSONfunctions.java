/*
 * Sends signed requests to a JSON API: getJSONfromURLSigned issues a GET, and myUploadFile issues
 * a multipart POST carrying a downscaled JPEG. Both read the session and public token from the
 * "ANDROIDZOOMAPP_PREFS" preferences, sign "/api" plus the path with Utilities.md5, and add
 * device, language and version headers. Each then reads the whole response body and parses it into
 * a JSONObject, returning null on a connection error, an empty or "1" body, or invalid JSON. For
 * uploads, the image is decoded with power-of-two sampling, re-encoded into one temporary file
 * from generateImageUri, and that file is deleted once the response arrives.
 */
package com.britetix.androidnative.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.extras.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to get Json from urls.
 */
public class JSONfunctions {
	/**
	 * urls is the path appended after the base ".../api" URL, and the same path prefixed with
	 * "/api" is what gets signed.
	 */
	public static JSONObject getJSONfromURLSigned(String urls, Context mActivity) {
		InputStream is = null;
		String result = "";
		JSONObject jArray = null;
		
		SharedPreferences userPrefs = mActivity.getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
		String azSession = userPrefs.getString("azsession", null);
		String publicKey = userPrefs.getString("public_token", null);
		
		// The signature is always computed, but it is only sent when a public token is stored.
		String apisign = Utilities.md5(mActivity, "/api"+urls);
				
		// http get
		try {
			 
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect timeout and the read timeout are 20000 ms; the upload method sets
			// neither.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			
			// A new cookie store is made for each call, so no cookies carry over between requests;
			// the session travels in the azsession header instead.
			CookieStore cookieStore = new BasicCookieStore();
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			
			String locale="";
			try {
				locale = mActivity.getResources().getConfiguration().locale.getLanguage();
			} catch (NullPointerException e){
				e.printStackTrace();
			}
			String mUrlAPI = "https://www.appcatalog.example/api";
			if (!locale.isEmpty()) {
				if (locale.equalsIgnoreCase("es")) {
					mUrlAPI="https://"+locale+"."+"appcatalog.example"+"/api";
				}
			}
			
			HttpGet httppost = new HttpGet(mUrlAPI+urls);
 
			if (publicKey!=null) {
				httppost.addHeader("aztoken",publicKey);		
				httppost.addHeader("azsignature", apisign);
			}
			if (azSession!=null) {
				httppost.addHeader("azsession", azSession);
			}
			// "ERROR" marks a device id that could not be obtained, and in that case the deviceid
			// header is left out.
			if (!AppsZoomApplication.getOpenUDID().equalsIgnoreCase("ERROR")) {
				httppost.addHeader("deviceid", AppsZoomApplication.getOpenUDID());
			}
			
			if (!locale.isEmpty()) {
				httppost.addHeader("Accept-Language", locale);
			}
			try {
				int versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
				httppost.addHeader("versioncode", ""+versionCode);
			} catch (NullPointerException e){
				e.printStackTrace();
			}
			HttpResponse response = httpclient.execute(httppost, localContext);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			// Any failure while building or executing the request returns null before the body is
			// read.
			try {
				Log.e("AZ - AD", "Error in http connection " + e.toString());
			} catch (NullPointerException p){
				p.printStackTrace();
			}
			return jArray;
		}
		try {
			// Reads the body line by line as ISO-8859-1 and adds "\n" after each line, so a body
			// of "1" becomes "1\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			try {
				Log.e("AZ - AD", "Error converting result " + e.toString());
			} catch (NullPointerException p){
				p.printStackTrace();
			}
		}
		// Parse JSON data
		try {
			
			// A body of exactly "1\n" or an empty body counts as no data, so jArray stays null.
			if (result.compareToIgnoreCase("1\n")!=0 && result.compareToIgnoreCase("")!=0) {
				jArray = new JSONObject(result);
			}
		} catch (JSONException e) {
			try {
				Log.e("AZ - AD", "Error parsing data "+e.toString()+" from "+urls);
			} catch (NullPointerException p){
				p.printStackTrace();
			}
		}
		return jArray;
	}
	/**
	 * api_name_file is the name of the multipart field; filename is either a Google Photos content
	 * URI or a filesystem path.
	 */
	public static JSONObject myUploadFile(String urls, String filename, Context mActivity, String api_name_file) {
		InputStream is = null;
		String result = "";
		JSONObject jArray = null;
		
		SharedPreferences userPrefs = mActivity.getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
		String azSession = userPrefs.getString("azsession", null);
		String publicKey = userPrefs.getString("public_token", null);
		
		String apisign = Utilities.md5(mActivity, "/api"+urls);
				
		// http post
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// This client uses default parameters and no cookie context, unlike the GET above.
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			
			String mUrlAPI="https://www.appcatalog.example/api";
			HttpPost httppost = new HttpPost(mUrlAPI+urls);
			
			if (publicKey!=null) {
				httppost.addHeader("aztoken",publicKey);		
				httppost.addHeader("azsignature", apisign);
			}
			if (azSession!=null) {
				httppost.addHeader("azsession", azSession);
			}
			if (!AppsZoomApplication.getOpenUDID().equalsIgnoreCase("ERROR")) {
				httppost.addHeader("deviceid", AppsZoomApplication.getOpenUDID());
			}
			// Here the language header is added whenever it can be read, and the host is never
			// switched by language.
			try {
				String locale = mActivity.getResources().getConfiguration().locale.getLanguage();
				httppost.addHeader("Accept-Language", locale);
			} catch (NullPointerException e){
				e.printStackTrace();
			}
			try {
				int versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
				httppost.addHeader("versioncode", ""+versionCode);
			} catch (NullPointerException e){
				e.printStackTrace();
			}
			File file;
			// Content URIs from the photos provider are opened through the ContentResolver; every
			// other value is treated as a file path.
			if (filename.startsWith("content://com.google.android.apps.photos.content")) {
				file = optimizeImageLollipop(filename, mActivity);
			} else {
				File changeResolutionFile = new File(filename);
				file = optimizeImage(changeResolutionFile, mActivity);
			}				
				
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(MIME.UTF8_CHARSET);

			// If image optimization returned null, the POST is sent with an empty multipart body.
			if (file != null) {
				builder.addBinaryBody(api_name_file, file, ContentType.create("image/jpeg"), file.getName());
			}
			httppost.setEntity(builder.build());
			
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			// The temporary JPEG is deleted only after a response is received; if an exception is
			// thrown first, the file stays until generateImageUri recreates it.
			if (file != null)
				file.delete();
		} catch (Exception e) {
			try {
				Log.e("AZ - AD upload", "Error in http connection " + e.toString());
			} catch (NullPointerException p){
				p.printStackTrace();
			}
			return jArray;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			
			result = sb.toString();
		} catch (Exception e) {
			try {
				Log.e("AZ - AD", "Error converting result " + e.toString());
			} catch (NullPointerException p){
				p.printStackTrace();
			}
		}
		// Parse JSON data
		try {
			
			if (result.compareToIgnoreCase("1\n")!=0 && result.compareToIgnoreCase("")!=0) {
				jArray = new JSONObject(result);
			}
		} catch (JSONException e) {
			try {
				Log.e("AZ - AD", "Error parsing data "+e.toString()+" from "+urls);
			} catch (NullPointerException p){
				p.printStackTrace();
			}
		}
		return jArray;
	}
	//Calculates and downscales the image	
	private static File optimizeImageLollipop(String filename, Context mActivity) {
		File f = null;
			try {
				Bitmap bitmapToUpload = decodeFileLollipop(filename, mActivity);
				Uri resultImageUri = generateImageUri();	
				OutputStream fOut = mActivity.getContentResolver().openOutputStream(resultImageUri);
				bitmapToUpload.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.close();
				f = new File(Utilities.getPath(mActivity, resultImageUri));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		return f;
	}
	// Return a not too big bitmap
	private static File optimizeImage(File f, Context mActivity) {
		Bitmap bitmapToUpload = decodeFile(f);
		File file = null;
		try {
			Uri resultImageUri = generateImageUri();	
			OutputStream fOut = mActivity.getContentResolver().openOutputStream(resultImageUri);
			bitmapToUpload.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.close();
			file = new File(Utilities.getPath(mActivity, resultImageUri));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return file;
	}	
	// Bitmap of the image, downscaled by powers of 2 while both halves stay at least 512
	private static Bitmap decodeFileLollipop(String filename, Context mActivity) {
		try {
			int tmp_scale = 1;
			int tmp_width = 0;
			int tmp_height = 0;

			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decoding bounds only reads the width and height without allocating pixels; because
			// that read consumes the stream, it is reopened for the real decode.
			o.inJustDecodeBounds = true;
			InputStream stream = mActivity.getContentResolver().openInputStream(Uri.parse(filename));
			BitmapFactory.decodeStream(stream, null, o);
			stream.close();
			tmp_width = o.outWidth;
			tmp_height = o.outHeight;

			// Example: for 3000x2000, the first pass halves to 1500x1000 with scale 2; the next
			// check finds 1000/2 = 500 < 512 and stops, so the image is decoded at about
			// 1500x1000.
			while (true) {
				if (tmp_width / 2 < 512 || tmp_height / 2 < 512) {
					break;
				}
				tmp_width /= 2;
				tmp_height /= 2;
				tmp_scale *= 2;
			}

			BitmapFactory.Options mOptions = new BitmapFactory.Options();
			mOptions.inSampleSize = tmp_scale;

			stream = mActivity.getContentResolver().openInputStream(Uri.parse(filename));
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, mOptions);
			stream.close();
			return bitmap;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same sampling rule as decodeFileLollipop, but reads from a File instead of a
	 * content URI.
	 */
	private static Bitmap decodeFile(File f) {
		try {
			//decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, options);
			stream1.close();

			//Find the correct scale value. It should be the power of 2.
			final int IMAGE_MAX_SIZE = 512; //The maximum size of the resized image
			int width_tmp = options.outWidth, height_tmp = options.outHeight;
			int scale = 1;
			// Example: for 1024x768, 768/2 = 384 < 512 stops the loop at once, so scale stays 1
			// and the image is decoded at full size.
			while (true) {
				if (width_tmp / 2 < IMAGE_MAX_SIZE || height_tmp / 2 < IMAGE_MAX_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			//decode with inSampleSize
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			FileInputStream stream2 = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, options2);
			stream2.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		// Null is returned when the file cannot be opened or read.
		return null;
	}
	
	//Recreate the temporary image file and return its Uri
	private static Uri generateImageUri() {
		// Always uses the same path, Pictures/Appszoom/az_tmp.jpg on external storage, so each
		// upload overwrites the previous temporary image.
		File fileImageFolder = new File(Environment.getExternalStorageDirectory()+"/Pictures/Appszoom");
		fileImageFolder.mkdirs();
	    File file = new File(fileImageFolder, "az_tmp.jpg");
	    if (!file.exists()) {
	    	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    } else {
	    	// An existing file is deleted and recreated so the JPEG written afterwards starts from
	    	// an empty file.
	    	file.delete();
	    	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    Uri imageUri = Uri.fromFile(file);
	    return imageUri;
	}
}
