/*
 * Fetches several years of daily price history for one stock code and hands the parsed rows to a
 * Handler. onPreExecute posts 0, doInBackground runs fetchHistory, and onPostExecute posts 1 with
 * the list, or -1 when nothing usable came back. fetchHistory reads the content cache first and
 * falls back to the network, while parseHistory turns the CSV text into HistoryData rows. Only
 * text that parses to at least one row is kept in the cache.
 */
package com.calvinor.android.smartstock.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.cache.CacheStore;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.model.HistoryData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class HistoryDataTask extends AsyncTask<Object, Void, Object> {

	private Activity activity;
	String code;
	/**
	 * How many calendar years before the current one the requested range begins.
	 */
	int yearsBack = 4;
	String requestKey;
	Handler handler;

	public HistoryDataTask(Activity activity, Handler handler, String code) {
		super();
		this.code = code;
		this.activity = activity;
		// A code starting with "SHA:" gets "0" and any other code gets "1", followed by the code
		// with its market prefix removed by MarketUtils.
		this.requestKey = ((code.indexOf("SHA:") == 0) ? "0" : "1") + MarketUtils.stripMarketPrefix(code);
		this.handler = handler;
	}

	private String buildUrl() {
		String url = "http://quotes.money.163.com/service/chddata.html?code=XXX&start=YYY&end=ZZZ&fields=TCLOSE;HIGH;LOW;TOPEN;VATURNOVER";

		String encodedRequestKey = requestKey;

		try {
			encodedRequestKey = URLEncoder.encode(this.requestKey, "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		// getYear counts years from 1900, hence the addition; with yearsBack 4 the range starts on
		// January 1 four years before the current year and ends today.
		url = url.replace("YYY", (new Date().getYear() + 1900 - yearsBack) + "0101").replace("XXX", encodedRequestKey);
		url = url.replace("ZZZ", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		return url;
	}

	private List<HistoryData> fetchHistory() {
		List<HistoryData> result = null;

		if (handler == null) {
			return null;
		}

		String url = buildUrl();

		Application app = (Application) activity.getApplication();
		CacheStore cacheStore = app.watchlist.getContentCache();

		if (!isCancelled()) {
			// try to find it from the cache
			long cacheTimeInMillSec = 1000L * 60 * 60;

			String json = cacheStore.getString(url, cacheTimeInMillSec);
			if (json != null) {
				result = parseHistory(json);

				// A cached body that no longer yields any row is dropped, so the next run fetches
				// fresh data.
				if (result == null || result.size() == 0) {
					cacheStore.remove(url);
				} else {
					return result;
				}
			}

			if (!isCancelled()) {
				// cache is not available, get from server
				HttpClient httpClient = HttpClient.getInstance(app);

				String content = httpClient.get(url, this);

				if (!isCancelled()) {
					if (TextUtils.isEmpty(content)) {
						return null;
					}

					result = parseHistory(content);

					// Only responses that produce at least one row are cached; the cache key is
					// the full URL, which carries today's date as the end, so each day uses a
					// different entry.
					if (result != null && result.size() > 0) {
						try {
							cacheStore.put(url, content.getBytes("UTF-8"));
						} catch (Exception e) {

						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		}
		return result;
	}

	private List<HistoryData> parseHistory(String content) {
		List<HistoryData> result = new ArrayList<HistoryData>();

		try {
			String[] lines = content.split("\\n");

			// Starts at 1 to skip the header line; a row needs at least eight columns, with close,
			// high, low, open and volume in columns 3 to 7.
			for (int idx = 1, N = lines.length; idx < N; ++idx) {
				String[] entry = lines[idx].split(",");
				if (entry.length > 7) {
					HistoryData data = new HistoryData();

					data.date = entry[0].trim();

					if (data.date.length() != 10) {
						// invalid date, skip
						continue;
					}
					data.close = Float.parseFloat(entry[3]);
					data.high = Float.parseFloat(entry[4]);
					data.low = Float.parseFloat(entry[5]);
					data.open = Float.parseFloat(entry[6]);
					data.volume = Float.parseFloat(entry[7]);

					// A row that fails isValid is still kept when its volume is zero and
					// MarketUtils treats the code as an index.
					if (data.isValid() || (data.volume == 0 && MarketUtils.isIndexSymbol(code))) {
						result.add(data);
					}
				}
			}

			if (result.size() == 0) {
				return null;
			}

			return result;
		} catch (Exception e) {

		}

		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return fetchHistory();
	}

	@Override
	protected void onPostExecute(Object result) {
		final List<HistoryData> history = (List<HistoryData>) result;
		if (handler != null) {
			if (history != null) {
				handler.sendMessage(handler.obtainMessage(1, history));
			} else {
				handler.sendEmptyMessage(-1);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		handler.sendEmptyMessage(0);
	}

}
