/*
 * Fetches up to 100 sector money-flow rows, formats each into nine display strings and delivers
 * the table to a Handler. onPreExecute posts UPDATE_START, fetchFlow posts UPDATE_OK with the rows
 * or UPDATE_FAILED, and onPostExecute posts UPDATE_END. detach clears the handler and cancels the
 * task; every send checks the handler for null, so nothing is posted after that.
 */
package com.calvinor.android.smartstock.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.model.URLLoad;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MoneyFlowTask extends AsyncTask<Object, Void, Object> {

	private String url;
	private Activity activity;
	private Handler handler;

	/**
	 * Shared by all instances: prices and percentages use two decimals, amounts none.
	 */
	private static DecimalFormat twoDecimals = new DecimalFormat("0.00");
	private static DecimalFormat noDecimals = new DecimalFormat("0");

	public MoneyFlowTask(Activity activity, Handler handler, int tabIdx) {
		super();
		this.activity = activity;
		this.handler = handler;

		// Any positive tab index requests fenlei=1; zero or a negative index requests fenlei=0.
		if (tabIdx > 0) {
			url = "http://vip.stock.finance.sina.com.cn/quotes_service/api/json_v2.php/MoneyFlow.ssl_bkzj_bk?page=1&num=100&sort=avg_changeratio&asc=0&fenlei=1";
		} else {
			url = "http://vip.stock.finance.sina.com.cn/quotes_service/api/json_v2.php/MoneyFlow.ssl_bkzj_bk?page=1&num=100&sort=avg_changeratio&asc=0&fenlei=0";
		}
	}

	@Override
	protected Object doInBackground(Object... args) {
		return fetchFlow();
	}

	@Override
	protected void onPostExecute(Object result) {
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

	public final void detach() {
		// Clearing the handler before cancelling means a fetch that finishes afterwards has
		// nowhere to post.
		this.handler = null;
		cancel(true);
	}

	private String fetchFlow() {
		List<List<String>> result = null;
		Application app = (Application) activity.getApplication();

		if (!isCancelled()) {
			String content = null;
			if (app.isNetworkConnected()) {
				HttpClient httpClient = HttpClient.getInstance(app);
				content = httpClient.getWithParams(url, null, "UTF-8", this);
			}

			if (!isCancelled()) {
				if (content != null) {
					try {
						JSONArray json = new JSONArray(content);
						result = new ArrayList<List<String>>();

						for (int idx = 0; idx < json.length(); ++idx) {
							JSONObject entry = json.getJSONObject(idx);
							String cat = entry.getString("category");
							String name = entry.getString("name");
							float price = Float.parseFloat(entry.getString("avg_price"));
							float rate = Float.parseFloat(entry.getString("avg_changeratio"));
							float ia = Float.parseFloat(entry.getString("inamount"));
							float oa = Float.parseFloat(entry.getString("outamount"));
							float na = Float.parseFloat(entry.getString("netamount"));
							float ra = Float.parseFloat(entry.getString("ratioamount"));
							String ts = entry.getString("ts_name");

							String p = twoDecimals.format(price);
							// Ratios arrive as fractions: 0.0123 becomes "1.23%".
							String r = twoDecimals.format(rate * 100f) + "%";
							// Amounts are shown in units of 10000: 1234567 becomes "123".
							String i = noDecimals.format(ia / 10000f);
							String o = noDecimals.format(oa / 10000f);
							String n = noDecimals.format(na / 10000f);
							String rr = twoDecimals.format(ra * 100f) + "%";

							// Column order: category, name, price, change, inflow, outflow, net,
							// ratio, ts_name.
							List<String> row = new ArrayList<String>();

							row.add(cat);
							row.add(name);
							row.add(p);
							row.add(r);
							row.add(i);
							row.add(o);
							row.add(n);
							row.add(rr);
							row.add(ts);

							// The row is built before this check, but a row with an empty category
							// or name is not added.
							if (!TextUtils.isEmpty(cat) && !TextUtils.isEmpty(name)) {
								result.add(row);
							}

						}

					} catch (Throwable t) {
						// One bad entry, such as a missing key or a non-numeric amount, discards
						// all rows and leads to UPDATE_FAILED.
						result = null;
					}

					Handler handler = this.handler;
					if (handler != null) {
						// An empty table is reported as a failure too.
						if (result != null && result.size() > 0) {
							handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_OK, result));
						} else {
							handler.sendEmptyMessage(URLLoad.UPDATE_FAILED);
						}
					}
				}

				return "";
			}

		}

		return null;
	}

}
