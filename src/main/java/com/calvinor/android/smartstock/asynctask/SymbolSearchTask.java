/*
 * Runs a symbol search off the UI thread behind a cancellable progress dialog. It reports to the
 * Handler with message code 10 carrying a non-empty result list, 11 for no match, or 12 for a
 * failed request. Search results are kept in the stock-list cache keyed by the search URL. Only
 * non-empty lists are stored, and a cache hit answers without any network request. Cancelling the
 * dialog sets the cancelled flag and cancels the task, which suppresses the failure message.
 */
package com.calvinor.android.smartstock.asynctask;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.index.IndexSource;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.utils.LocaleUtils;
import com.calvinor.android.smartstockcn.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SymbolSearchTask extends AsyncTask {
    /**
     * Set on the UI thread by the dialog's cancel listener and read on the background thread after
     * the request returns.
     */
    boolean cancelled;

    ProgressDialog progressDialog = null;

    BaseActivity activity;

    Handler handler;

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.searchSymbols(params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Any exception from isShowing or dismiss is swallowed. When the task is cancelled this
        // method is not called, and cancelling the dialog has already closed it.
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }

    }

    public SymbolSearchTask(BaseActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // No dialog is shown unless the activity is resumed. progressDialog then stays null, and
        // onPostExecute skips dismissing it.
        if (this.activity.resumed) {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog
                    .setMessage(this.activity.getString(R.string.searching));
            this.progressDialog.show();
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SymbolSearchTask.this.cancelled = true;
                    SymbolSearchTask.this.cancel(true);
                }
            });
        }

    }

    /**
     * params[0] must be the keyword string. IndexSource builds the search URL and parses the
     * response, and that URL also serves as the cache key.
     */
    private String searchSymbols(Object... params) {
        String keywords = (String) params[0];
        Application app = (Application) this.activity.getApplication();
        IndexSource indexSource = app.symbolRepository;
        String url = indexSource.buildSearchUrl(keywords);
        List<SN> snList = (List) app.watchlist.getStockListCache().get(url);
        if (snList != null) {
            if (snList.size() > 0) {
                this.handler.sendMessage(this.handler.obtainMessage(
                        10, snList));
            } else {
                this.handler.sendMessage(this.handler
                        .obtainMessage(11));
            }
        } else {
            Map<String, String> headers = new HashMap<>();
            // The request is sent with the activity's locale tag as Accept-Language and with a
            // fixed desktop browser User-Agent.
            headers.put("Accept-Language", LocaleUtils.localeTag(this.activity));
            headers.put("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/536.3 (KHTML, like Gecko) Chrome/19.0.1061.1 Safari/536.3");
            HttpClient httpClient = HttpClient.getInstance(app);
            String json = null;

            try {
                json = httpClient.getWithParams(url, headers, "UTF-8", this);
            } catch (Exception e) {
            }

            // A null response after a user cancel posts nothing. Without a cancel it posts 12.
            if (json == null || this.cancelled) {
                if (!this.cancelled) {
                    this.handler.sendMessage(this.handler
                            .obtainMessage(12));
                }
            } else if (json.equalsIgnoreCase("[null]")) {
                this.handler.sendMessage(this.handler
                        .obtainMessage(11));
            } else {
                List<SN> results = indexSource.parseSearchResults(json);
                if (results.size() > 0) {
                    app.watchlist.getStockListCache().put(url, results);
                    this.handler.sendMessage(this.handler.obtainMessage(
                            10, results));
                } else {
                    this.handler.sendMessage(this.handler
                            .obtainMessage(11));
                }
            }
        }

        return null;
    }
}
