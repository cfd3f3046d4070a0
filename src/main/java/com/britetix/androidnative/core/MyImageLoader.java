/*
 * Fetches bitmaps over HTTP and hands them out either blocking or through the main thread. Every
 * path goes through download, which opens a connection with 20 second connect and read timeouts
 * and decodes the stream. When the decoded bitmap is immutable or not ARGB_8888, download replaces
 * it with a mutable ARGB_8888 copy. The asynchronous paths start a new thread per request and post
 * their results through one Handler bound to the main looper.
 */
package com.britetix.androidnative.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images from urls, either blocking or on a background thread.
 */
public class MyImageLoader {

	public interface MyImageLoaderCallback {
		void downloadFinished(Bitmap bitmap);
	}

	/**
	 * Bound to the main looper so results reach views and callbacks on the UI thread, whichever
	 * thread made the loader.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public MyImageLoader() {
	}

	/**
	 * Without a callback the download blocks and its bitmap (null on failure) is returned. With a
	 * callback it runs on a background thread, the callback gets the bitmap on the main thread and
	 * null is returned. Bitmaps are mutable ARGB_8888.
	 */
	public Bitmap giveMyBitmap(final String url, final MyImageLoaderCallback cb) {
		if (cb == null) {
			return download(url);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				// On failure the callback is never called, so a caller waiting on it gets no
				// signal.
				if (bitmap != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							cb.downloadFinished(bitmap);
						}
					});
				}
			}
		}).start();
		return null;
	}

	/**
	 * Shows the placeholder at once, then the downloaded image when it arrives.
	 */
	public void DisplayImage(final String url, final ImageView imageView, int placeholderRes) {
		imageView.setImageResource(placeholderRes);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				// A failed download leaves the placeholder in place.
				if (bitmap == null)
					return;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (bitmap != null && (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888)) {
				Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				// The original is recycled once copied, since only the copy is returned.
				bitmap.recycle();
				bitmap = copy;
			}
			return bitmap;
		} catch (IOException e) {
			Log.e("AZ - AD", "Error loading image " + url + ": " + e.toString());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
