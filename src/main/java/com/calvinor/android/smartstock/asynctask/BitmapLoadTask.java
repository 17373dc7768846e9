/*
 * Downloads an image for one list item in the background, caches its raw bytes and reports the
 * outcome to a Handler. doInBackground first looks for a fresh copy in the shared image cache,
 * then requires a network connection, then fetches the bytes and test-decodes them. Each path
 * posts one UPDATE_OK or UPDATE_FAILED followed by UPDATE_END, and every message carries itemIndex
 * so the receiver knows which row changed.
 */
package com.calvinor.android.smartstock.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import com.calvinor.android.common.cache.CacheStore;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.model.URLLoad;

public final class BitmapLoadTask extends AsyncTask<Object, Void, Object> {

	private Context context;
	private Application app;
	private Handler handler;
	/**
	 * Row position sent back as the obj of every message; nothing else reads it.
	 */
	private int itemIndex;
	private String url;
	/**
	 * Maximum cache age passed to isCached; an entry older than this counts as missing and leads
	 * to a download.
	 */
	private long cacheTime;

	public BitmapLoadTask(Context context, Handler handler, int itemIndex, String url, long cacheTime) {
		super();
		this.context = context;
		this.app = (Application) context.getApplicationContext();
		this.handler = handler;
		this.itemIndex = itemIndex;
		this.url = url;
		this.cacheTime = cacheTime;
	}

	@Override
	protected Object doInBackground(Object... params) {
		CacheStore imageCacheStore = app.watchlist.getImageCache();

		if (imageCacheStore.isCached(url, cacheTime)) {
			// there is a valid image in cache, send result
			handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_OK, Integer.valueOf(itemIndex)));
			handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_END, Integer.valueOf(itemIndex)));
		} else {
			if (!app.isNetworkConnected()) {
				handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_FAILED, Integer.valueOf(itemIndex)));
				handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_END, Integer.valueOf(itemIndex)));
			} else {
				HttpClient httpClient = HttpClient.getInstance(app);

				byte[] imageBytes = httpClient.getBytes(url, this);
				Bitmap bitmap = null;

				// 1 << 17 is 131072 bytes, so an image of 128 KB or more is never decoded and ends
				// as UPDATE_FAILED.
				if (imageBytes != null && imageBytes.length < (1 << 17)) {// skip
																			// images
																			// of
																			// 128kb
																			// or
																			// more
					bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				}

				if (bitmap != null) {
					// The bitmap only proves that the bytes decode; it is released at once, and
					// the raw bytes, not the bitmap, go into the cache.
					bitmap.recycle();

					app.watchlist.getImageCache().put(url, imageBytes);
					handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_OK, Integer.valueOf(itemIndex)));
				} else {
					handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_FAILED, Integer.valueOf(itemIndex)));
				}

				handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_END, Integer.valueOf(itemIndex)));
			}
		}
		return null;
	}

}
