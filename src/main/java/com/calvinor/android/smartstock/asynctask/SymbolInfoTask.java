/*
 * Loads a symbol's descriptive info as JSON text, preferring the row stored in TransactionStore
 * and otherwise fetching it from the app's server and saving it. Messages go UPDATE_START, then
 * UPDATE_OK with the JSON string when one is available, then UPDATE_END. A response that is empty,
 * "null" or not a JSON object yields no UPDATE_OK, only START and END.
 */
package com.calvinor.android.smartstock.asynctask;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstock.utils.TransactionStore;

import org.json.JSONObject;

public final class SymbolInfoTask extends AsyncTask<Object, Void, Object> {
	Activity activity;
	String symbol;
	String url;
	Handler handler;

	/**
	 * cacheDuration is not read; a stored row is used whatever its age.
	 */
	private static long cacheDuration = 1000L * 60 * 30;

	public SymbolInfoTask(Activity activity, Handler handler, String symbol) {
		super();
		this.activity = activity;
		this.handler = handler;
		this.symbol = symbol;
		// Base request URL; loadInfo appends the symbol and an encoded language code.
		this.url = ((Application) activity.getApplication()).appHelper.getServerUrl() + "/smartstock/info_engine?v=1&q=";
	}

	@Override
	protected Object doInBackground(Object... args) {
		return loadInfo();
	}

	@Override
	protected void onPostExecute(Object result) {
		handler.sendEmptyMessage(URLLoad.UPDATE_END);
	}

	@Override
	protected void onPreExecute() {
		handler.sendEmptyMessage(URLLoad.UPDATE_START);
	}

	private String loadInfo() {
		Application app = (Application) activity.getApplication();
		TransactionStore store = app.dataStore.transactionStore;

		TransactionStore.SymbolInfo symbolInfo = store.getSymbolInfo(symbol);

		if (isCancelled()) {
			return null;
		} else {
			// A stored row is sent as it is, with no network request.
			if (symbolInfo != null) {
				handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_OK, symbolInfo.info));
				return "";
			}

			String lang = AppInfoUtils.getLanguage(app);
			// The language is URL-encoded so it can be appended as the lang parameter.
			lang = HttpClient.urlEncode(lang);

			String requestUrl = url + symbol + "&lang=" + lang;

			String result = null;

			if (app.isNetworkConnected()) {
				if (isCancelled()) {
					return null;
				} else {
					HttpClient httpClient = HttpClient.getInstance(app);
					result = httpClient.getWithParams(requestUrl, null, "UTF-8", this);
				}
			}

			if (!isCancelled()) {
				if (result != null && result.length() > 0 && !result.equals("null")) {
					// validate the json

					try {
						// Parsed only to reject text that is not a JSON object; the original
						// string is what gets stored and sent.
						JSONObject validate = new JSONObject(result);

						// store the info, updating an existing row for the symbol
						SQLiteDatabase database = null;
						// Holding the write lock makes the existence query and the following
						// insert or update one step with respect to other holders of the lock.
						store.writeLock.lock();
						try {
							database = store.dbHelper.getWritableDatabase();
							Cursor cursor = database.query(true, "TABLE_SYMBOL_BASIC_INFO",
									new String[]{"symbol", "info", "lastUpdated"}, "symbol=?", new String[]{symbol},
									null, null, null, null);
							boolean exists;
							if (cursor != null) {
								exists = cursor.moveToFirst();
								cursor.close();
							} else {
								exists = false;
							}
							ContentValues values = new ContentValues();
							values.put("symbol", symbol);
							values.put("info", result);
							values.put("lastUpdated", Long.valueOf(System.currentTimeMillis()));
							// Inserts a new row or updates the existing one, refreshing info and
							// lastUpdated.
							if (!exists) {
								database.insert("TABLE_SYMBOL_BASIC_INFO", null, values);
							} else {
								database.update("TABLE_SYMBOL_BASIC_INFO", values, "symbol=?", new String[]{symbol});
							}
						} catch (Exception e) {

						} finally {
							// The database is closed and the lock released in finally, even when
							// the query or the write throws.
							if (database != null) {
								database.close();
							}
							store.writeLock.unlock();
						}

						// Database errors are swallowed above, so UPDATE_OK is still sent with the
						// fetched JSON even if it was not stored.
						handler.sendMessage(handler.obtainMessage(URLLoad.UPDATE_OK, result));

					} catch (Exception ex) {

					}
				}
				// "" marks a finished run, null a cancelled one.
				return "";
			} else {
				return null;
			}
		}

	}
}
