/*
 * Loads one page of a market node's stock list, keeps only Shanghai and Shenzhen symbols and
 * delivers them to a Handler as SN entries. onPreExecute posts UPDATE_START, fetchNodes posts
 * UPDATE_OK with the list or UPDATE_FAILED once a response arrives, and either onPostExecute or
 * onCancelled posts UPDATE_END. With no network the body stays null, so only START and END are
 * sent.
 */
package com.calvinor.android.smartstock.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.URLLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketNodeTask extends AsyncTask<Object, Void, String> {
	private Activity activity;
	private String url;
	public Handler handler;

	public MarketNodeTask(Activity activity, Handler handler, String node, int page) {
		super();
		this.activity = activity;
		this.handler = handler;
		// The caller's page index is zero-based: page 0 requests page 1, 40 entries per page.
		this.url = "http://vip.stock.finance.sina.com.cn/quotes_service/api/json_v2.php/Market_Center.getHQNodeData?num=40&sort=changepercent&asc=0&_s_r_a=page&node=" + node + "&page=" + (page+1);

	}

	@Override
	protected String doInBackground(Object... params) {
		return fetchNodes();
	}

	@Override
	protected void onPostExecute(String result) {
		if (handler != null) {
			handler.sendEmptyMessage(URLLoad.UPDATE_END);
		}
	}

	@Override
	protected void onPreExecute() {
		if (handler != null) {
			handler.sendEmptyMessage(URLLoad.UPDATE_START);
		}
	}

	@Override
	protected void onCancelled() {
		if (handler != null) {
			handler.sendEmptyMessage(URLLoad.UPDATE_END);
		}
	}

	private String fetchNodes() {
		Object result = null;
		String content = null;

		Application app = (Application) activity.getApplication();

		if (!isCancelled()) {
			if (app.isNetworkConnected()) {
				HttpClient httpClient = HttpClient.getInstance(app);

				Map<String, String> httpHeader = new HashMap<String, String>();
				httpHeader.put("Cache-Control", "no-cache");

				content = httpClient.getWithParams(url, httpHeader, "UTF-8", this);
			}
			if (!isCancelled()) {
				if (content != null) {

					try {
						// The literal body "null" leaves an empty list here; the JSONArray parse
						// below then throws, the catch keeps this list, and the receiver gets
						// UPDATE_OK with no entries.
						if (content.equals("null")) {
							result = new ArrayList<SN>();
						}

						JSONArray array = new JSONArray(content);
						List<SN> nameSymbolList = new ArrayList<SN>();

						for (int idx = 0; idx < array.length(); ++idx) {
							JSONObject entry = array.getJSONObject(idx);

							String symbol = entry.getString("symbol");
							symbol = symbol.toLowerCase();

							String name = entry.getString("name");

							if (!symbol.startsWith("sz") && !symbol.startsWith("sh")) {
								continue;
							}

							// "sz" maps to "SHE:" and "sh" to "SHA:", so "sz000001" becomes
							// "SHE:000001".
							String marketPrefix = (symbol.startsWith("sz") ? "SHE:" : "SHA:");

							// Length 8 means the two-letter prefix plus six characters; symbols of
							// any other length and rows without a name are skipped.
							if (symbol.length() != 8 || TextUtils.isEmpty(name)) {
								continue;
							}

							nameSymbolList.add(new SN(marketPrefix + symbol.substring(2), name));
							
						}
						result = nameSymbolList;
					} catch (Throwable t) {

					}

					// Reads the public field once, so the null check and the send use the same
					// reference.
					Handler handler = this.handler;
					if (handler != null) {
						if (result != null) {
							handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_OK, result));
						} else {
							handler.sendEmptyMessage(URLLoad.UPDATE_FAILED);
						}

					}
				}

				// "" marks a run that finished its fetch, null a cancelled one; onPostExecute
				// ignores the value.
				return "";
			}
		}

		return null;
	}

}
