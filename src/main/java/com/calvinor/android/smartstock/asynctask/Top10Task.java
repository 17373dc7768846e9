/*
 * Fetches three top-10 lists for one market type, extracts their entries and posts them to a
 * Handler as a Top10Result. The constructor picks the URL from the type. doInBackground reads the
 * content cache, falls back to the network, splits the response and caches text that came from the
 * network. UPDATE_START and UPDATE_END from onPreExecute and onPostExecute bracket the run.
 */
package com.calvinor.android.smartstock.asynctask;

import android.os.AsyncTask;
import android.os.Handler;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.cache.CacheStore;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.model.URLLoad;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Top10Task extends AsyncTask<Object, Void, Object> {

	/**
	 * Pairs the entries with the type that requested them, so a receiver can tell which market
	 * they belong to.
	 */
	public static class Top10Result implements Serializable {
		public String type;
		public List<String> results;
	}

	private String type;
	private String url;
	private Activity activity;
	private Handler handler;

	public Top10Task(Activity activity, Handler handler, String type) {
		super();
		this.activity = activity;
		this.handler = handler;
		this.type = type;
		// Each recognised type sets the URL; any other type leaves url null.
		if (type.equals("sa")) {
			// a share
			url = "http://qt.gtimg.cn/q=aszzdftop10,aszzdfend10,aszcjetop10";
		}

		if (type.equals("ha")) {
			// ha share
			url = "http://qt.gtimg.cn/q=ashzdftop10,ashzdfend10,ashcjetop10";
		}

		if (type.equals("sb")) {
			// b share
			url = "http://qt.gtimg.cn/q=bszzdftop10,bszzdfend10,bszcjetop10";
		}

		if (type.equals("hb")) {
			// hb share
			url = "http://qt.gtimg.cn/q=bshzdftop10,bshzdfend10,bshcjetop10";
		}

		if (type.equals("hk")) {
			// hk share
			url = "http://qt.gtimg.cn/q=r_main_hzdftop10,r_main_hzdfend10,r_main_hcjetop10";
		}
	}

	@Override
	protected Object doInBackground(Object... args) {
		List<String> result = null;

		if (!isCancelled()) {
			String content = null;
			Application app = (Application) activity.getApplication();
			CacheStore cacheStore = app.watchlist.getContentCache();
			// Cached text counts as fresh for 30 seconds: 1000 ms × 30.
			long cacheTimeInMilliSec = 1000L * 30;

			// first check cache
			content = cacheStore.getString(url, cacheTimeInMilliSec);

			boolean isCacheInvalid = false;
			if (content == null) {
				isCacheInvalid = true;

				// cache is not available, get from server
				if (app.isNetworkConnected()) {
					HttpClient httpClient = HttpClient.getInstance(app);
					// The timestamp parameter makes each request URL distinct, while the cache key
					// stays the bare url so later lookups still find the entry.
					String urlWithTimeStamp = url + "&s" + "=" + System.currentTimeMillis();
					if (!isCancelled()) {
						content = httpClient.getWithParams(urlWithTimeStamp, null, "UTF-8", this);
					} else {
						return result;
					}
				}
			}

			if (!isCancelled() && content != null) {
				result = new ArrayList<String>();
				// entries are the quoted, '~'-separated segments of the response
				String[] resultArray = content.split("\"");
				// Splitting on quotes alternates between text outside and inside quotes; only
				// segments holding '~' are kept, so the names and separators around them drop out.
				for (String r : resultArray) {
					if (r.contains("~")) {
						result.add(r);
					}
				}

				Top10Result top10Result = new Top10Result();
				top10Result.type = type;
				top10Result.results = result;

				handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_OK, top10Result));

				// Only network responses are written back; a cache hit is not saved again.
				if (isCacheInvalid) {
					try {
						cacheStore.put(url, content.getBytes("UTF-8"));
					} catch (Exception e) {

					}
				}
			}
		}

		// The list goes to onPostExecute, which ignores it; receivers get the entries only through
		// UPDATE_OK.
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		handler.sendEmptyMessage(URLLoad.UPDATE_END);
	}

	@Override
	protected void onPreExecute() {
		handler.sendEmptyMessage(URLLoad.UPDATE_START);
	}

}
