/*
 * Downloads exchange rates for every pair of known currency codes and stores them as JSON in the
 * "currencies" preferences. The pairs are split into batches, each with its own request URL.
 * onHandleIntent fetches the batches in order, parses each response against that batch's symbol
 * list, and on success writes the combined rates with a timestamp. The shared updateState entry
 * under TAG is RUNNING during a run and IDLE afterwards. onStart and onHandleIntent both check it,
 * so a request arriving while a run is in progress is dropped.
 */
package com.calvinor.android.smartstock.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calvinor.android.common.AsyncService;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.UpdateState;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.model.Currency;
import com.calvinor.android.smartstock.utils.CurrencyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyUpdateService extends AsyncService {

    public static String TAG = "CurrencyUpdateService";

    @Override
    public void onStart(final Intent intent, final int startId) {
        // Skipping super.onStart means the intent is never queued while a run is marked RUNNING.
        if (!((Application) getApplicationContext()).updateState
                .isRunning(TAG)) {
            super.onStart(intent, startId);
        }
    }

    /**
     * Each unordered pair appears once, in the order of CURRENCY_CODES. For codes A, B, C the
     * symbols are AB, AC, BC, because BA, CA and CB are found already processed. A batch is closed
     * when it already holds 170 symbols, before the next pair is added, so 400 pairs give batches
     * of 170, 170 and 60.
     */
    private static List<QueryBatch> buildQueryBatches() {
        List<QueryBatch> queryBatches = new ArrayList<QueryBatch>();
        List<String> processed = new ArrayList<String>();

        List<String> symbols = new ArrayList<String>();
        StringBuffer sb = new StringBuffer(
                "http://download.finance.yahoo.com/d/quotes.csv?f=l1&s=");
        for (String cur1 : CurrencyUtils.CURRENCY_CODES) {
            for (String cur2 : CurrencyUtils.CURRENCY_CODES) {
                if (!(cur1.equals(cur2))
                        && (!processed.contains(cur1 + cur2))
                        && (!processed.contains(cur2 + cur1))) {
                    if (symbols.size() >= 170) {
                        QueryBatch queryBatch = new QueryBatch();
                        queryBatch.symbols = symbols;
                        queryBatch.url = sb.toString();
                        // Drops the trailing comma left by the last appended symbol.
                        queryBatch.url = queryBatch.url.substring(0,
                                queryBatch.url.length() - 1);
                        queryBatches.add(queryBatch);

                        symbols = new ArrayList<String>();
                        sb = new StringBuffer(
                                "http://download.finance.yahoo.com/d/quotes.csv?f=l1&s=");
                    }

                    processed.add(cur1 + cur2);
                    symbols.add(cur1 + cur2);
                    // The URL lists symbols in the same order as the batch's symbols list, which
                    // parseRates later receives together with the response.
                    sb.append(cur1 + cur2).append("=X").append(",");
                }
            }
        }
        // The final, partly filled batch is always added.
        if (symbols.size() >= 0) {
            QueryBatch queryBatch = new QueryBatch();
            queryBatch.symbols = symbols;
            queryBatch.url = sb.toString();
            queryBatch.url = queryBatch.url.substring(0,
                    queryBatch.url.length() - 1);
            queryBatches.add(queryBatch);
        }
        return queryBatches;
    }

    static final class QueryBatch {
        List<String> symbols;
        String url;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Application app = (Application) getApplicationContext();
        if (!app.updateState.isRunning(TAG)) {
            sendBroadcast(new Intent(app
                    .buildActionName("CURRENCY_UPDATE_REQUESTED")));
            app.updateState.states.put(TAG, UpdateState.RUNNING);
            HttpClient httpClient = HttpClient.getInstance(app);
            List<QueryBatch> queryBatches = buildQueryBatches();
            boolean failed = false;

            List<List<Currency>> resultContainer = new ArrayList<List<Currency>>();
            for (final QueryBatch queryBatch : queryBatches) {
                String result = httpClient
                        .getWithParams(queryBatch.url, null, "utf-8", null);
                // A null response from any batch marks the whole run failed and skips the
                // remaining batches, so nothing is stored.
                if (result == null) {
                    failed = true;
                    break;
                }
                final List<Currency> queryResult = CurrencyUtils
                        .parseRates(queryBatch.symbols, result);
                // Batches that parse to no rates are left out; if every batch does, the run is
                // reported as failed.
                if (queryResult.size() > 0) {
                    resultContainer.add(queryResult);
                }
            }

            if (resultContainer.size() == 0 || failed) {
                sendBroadcast(new Intent(app
                        .buildActionName("CURRENCY_UPDATE_FAILED")));
            } else {
                SharedPreferences prefs = getSharedPreferences("currencies",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                JSONArray jsonRoot = new JSONArray();
                for (List<Currency> queryResult : resultContainer) {
                    int i = 0;
                    // An exception while building JSON ends that batch's loop. Entries already
                    // added stay in the array, and the remaining batches are still processed.
                    try {
                        JSONObject o = null;
                        for (i = 0; i < queryResult.size(); ++i) {
                            o = new JSONObject();
                            o.put("id", queryResult.get(i).getId());
                            o.put("rate", queryResult.get(i).getRate());
                            jsonRoot.put(o);
                        }
                    } catch (Exception e) {
                    }
                }
                // The stored JSON is one flat array of {id, rate} objects across all batches, and
                // it replaces the previous result.
                ed.putString("result", jsonRoot.toString());
                ed.putLong("date", System.currentTimeMillis());
                PrefsEditorUtils.apply(ed);
                sendBroadcast(new Intent(app
                        .buildActionName("CURRENCY_UPDATE_SUCCESSED")));
            }
            // Reached on both the failure and the success path, so the next request can run.
            app.updateState.states.put(TAG, UpdateState.IDLE);
        }
    }
}
