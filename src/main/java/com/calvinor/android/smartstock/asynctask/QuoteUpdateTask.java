/*
 * Refreshes quotes for a list of stock codes on a background thread and reports the outcome by app
 * broadcasts carrying the caller's id. QUOTES_UPDATE_STARTED is sent before the work, then one
 * result broadcast followed by QUOTES_UPDATE_END on completion, or only QUOTES_UPDATE_END when the
 * task is cancelled. The fetcher's result code travels from doInBackground to onPostExecute as a
 * String.
 */
package com.calvinor.android.smartstock.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.QuoteFetcher;

import java.util.List;

public final class QuoteUpdateTask extends AsyncTask {

    protected final Object doInBackground(Object... params) {
        // QuoteFetcher reads its application from a static field, so it is set before every
        // refresh.
        QuoteFetcher.app = (Application) context.getApplicationContext();
        return isCancelled() ? null
                : String.valueOf(QuoteFetcher.refreshQuotes(stockCodes, false));
    }

    protected final void onPostExecute(Object result) {

        // A cancelled task ends in onCancelled instead, which sends QUOTES_UPDATE_END alone.
        if (result != null) {
            int fetchResult = Integer.parseInt((String) result);

            Intent intent = new Intent();
            Application app = (Application) context.getApplicationContext();

            // Result codes map to actions: 2 cache hit, -2 partial success, 1 success, -1 failure.
            if (fetchResult == 2)
                intent.setAction(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"));
            if (fetchResult == -2)
                intent.setAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"));
            if (fetchResult == 1)
                intent.setAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED"));
            if (fetchResult == -1)
                intent.setAction(app.buildActionName("QUOTES_UPDATE_FAILED"));

            // Listeners match broadcasts to their request by this id extra.
            intent.putExtra("id", stockId);
            context.sendBroadcast(intent);

            // A second broadcast is sent so listeners can end progress without handling every
            // outcome action.
            intent = new Intent(app.buildActionName("QUOTES_UPDATE_END"));
            intent.putExtra("id", stockId);
            context.sendBroadcast(intent);
        }
    }

    protected final void onCancelled() {
        Application app = (Application) context.getApplicationContext();
        Intent intent = new Intent(app.buildActionName("QUOTES_UPDATE_END"));
        intent.putExtra("id", stockId);
        context.sendBroadcast(intent);
    }

    protected final void onPreExecute() {
        Application app = (Application) context.getApplicationContext();
        Intent intent = new Intent(app.buildActionName("QUOTES_UPDATE_STARTED"));
        intent.putExtra("id", stockId);
        context.sendBroadcast(intent);
    }

    public QuoteUpdateTask() {
    }

    public QuoteUpdateTask(Context context, String id, List<String> symbols) {
        this.stockId = id;
        this.context = context;
        this.stockCodes = symbols;
    }

    String stockId;
    Context context;
    List<String> stockCodes;
}
