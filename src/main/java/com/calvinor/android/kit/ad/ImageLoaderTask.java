/*
 * Loads an ad image into an ImageView off the main thread. doInBackground first looks the URL up
 * in the shared cache, then downloads it when the network is up, and onPostExecute sets the bitmap
 * on the view. release drops the held references and cancels the task, so AsyncTask skips
 * onPostExecute.
 */
package com.calvinor.android.kit.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.cache.ImageCache;

public final class ImageLoaderTask extends AsyncTask<Object, Object, Object> {

	String				url;
	AbsApplication			app;
	Context				context;
	ImageView			imageView;

	/**
	 * Shared by every task and created once, by the first constructor call, under the name
	 * "ad-image".
	 */
	static ImageCache	imageCache;

	public ImageLoaderTask(Context context, ImageView view, String url) {
		this.context = context;
		this.app = (AbsApplication) context.getApplicationContext();
		this.imageView = view;
		this.url = url;

		if (imageCache == null) {
			imageCache = new ImageCache(this.context, "ad-image");
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		Bitmap bm = null;

		bm = imageCache.get(url);
		if (bm != null) {
			Log.d("AdWhirlSDK", "use cached image");
		} else {
			if (app.isNetworkConnected()) {
				byte[] bytes = app.getHttpClient().getBytes(url, this);
				if (bytes != null) {
					// Only payloads under 131072 bytes are decoded; a larger one leaves bm null
					// and nothing is cached.
					if (bytes.length < 128 * 1024) {
						bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					}
				}

				if (bm != null) {
					imageCache.put(url, bytes);
					return bm;
				}
			}
			bm = null;
		}

		return bm;
	}

	@Override
	protected void onPostExecute(Object result) {
		Bitmap bitmap = (Bitmap) result;
		if (bitmap != null && imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	public final void release() {
		context = null;
		imageView = null;
		app = null;
		cancel(true);
	}

}
