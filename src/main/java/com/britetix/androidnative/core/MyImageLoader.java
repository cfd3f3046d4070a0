package com.britetix.androidnative.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Downloads images from urls, either blocking or on a background thread.
 */
public class MyImageLoader {

	public interface MyImageLoaderCallback {
		void downloadFinished(Bitmap bitmap);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Bitmaps shown by DisplayImage, at most 4 MB of pixels.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	/**
	 * The last url asked for each view, so a late download does not overwrite a newer one.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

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
		imageViews.put(imageView, url);
		Bitmap cached = url == null ? null : memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(placeholderRes);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null)
					return;
				memoryCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView)))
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
