/*
 * Loads up to twelve stocks related to one symbol and posts them to a Handler as a list of
 * PositionV2. doInBackground sends Shanghai and Shenzhen symbols to the Tencent endpoint outside
 * the inter edition, and everything else to Google Finance. Each loader reads a ten-day file cache
 * keyed by the request URL, fetches on a miss, parses, and caches only network responses. It posts
 * UPDATE_OK only for a non-empty list and evicts a cached copy that failed to parse. Unlike news
 * loading, a failure is not retried.
 */
package com.calvinor.android.smartstock.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.cache.FileCache;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.QuoteFetcher;
import com.calvinor.android.smartstock.index.GlobalIndexSource;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstock.utils.ResponseCleaner;
import com.calvinor.android.smartstockinter.translate.NameTranslator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelatedStocksTask extends AsyncTask {
    Activity activity;

    Application application;

    Handler handler;

    /**
     * Cache lifetime in milliseconds: 10 * 24 * 60 * 60 * 1000 = 864000000 ms, which is ten days.
     * This still fits in an int before widening to long.
     */
    long cacheExpiry = 10 * 24 * 60 * 60 * 1000;

    String symbol;

    public RelatedStocksTask(Activity activity, Handler handler, String symbol) {
        this.activity = activity;
        this.handler = handler;
        this.symbol = symbol;
        this.application = (Application) activity.getApplication();
    }

    @Override
    protected final void onPostExecute(Object o) {
        this.handler.sendEmptyMessage(URLLoad.UPDATE_END);
    }

    @Override
    protected final void onPreExecute() {
        this.handler.sendEmptyMessage(URLLoad.UPDATE_START);
    }

    /**
     * The symbol must be non-null outside the inter edition, because startsWith is called on it
     * directly.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        if (Edition.isInterEdition(this.activity))
            return this.loadGoogleRelated();
        else {
            if (this.symbol.startsWith("SHA:")
                    || this.symbol.startsWith("SHE:")) {
                return this.loadTencentRelated();
            } else {
                return this.loadGoogleRelated();
            }
        }
    }

    /**
     * Picks a regional Google host from MarketUtils' region code, with China and Hong Kong sharing
     * the same host. It expects a JSON array whose first object holds a "related" array with name,
     * t (ticker) and e (exchange).
     */
    private Object loadGoogleRelated() {
        Application app = (Application) this.activity.getApplication();
        GlobalIndexSource indexSource = new GlobalIndexSource(app);
        String encodedSymbol = HttpClient.urlEncode(this.symbol);
        String url;
        String newRegion = MarketUtils.getRegionCode(indexSource.context);
        if (newRegion.equalsIgnoreCase("UK")) {
            url = "http://www.google.co.uk/finance?client=mofe&output=json&q="
                    + encodedSymbol;
        } else if (newRegion.equalsIgnoreCase("Canada")) {
            url = "http://www.google.ca/finance?client=mofe&output=json&q="
                    + encodedSymbol;
        } else if (newRegion.equalsIgnoreCase("China")) {
            url = "http://www.google.com.hk/finance?client=mofe&output=json&q="
                    + encodedSymbol;
        } else if (newRegion.equalsIgnoreCase("Hong Kong")) {
            url = "http://www.google.com.hk/finance?client=mofe&output=json&q="
                    + encodedSymbol;
        } else {
            url = "http://www.google.com/finance?client=mofe&output=json&q="
                    + encodedSymbol;
        }

        if (this.isCancelled()) {
            return null;
        }
        Object result = null;
        boolean success = false;
        FileCache cache = app.watchlist.getContentCache();
        String cachedJson = cache.get(url, cacheExpiry);
        String json = cachedJson;
        if (json == null) {
            if (app.isNetworkConnected()) {
                if (this.isCancelled()) {
                    return null;
                }
                HttpClient httpClient = HttpClient.getInstance(app);
                json = httpClient.getWithParams(url, null, "UTF-8", this);
            }
        }
        // Returns null without posting when cancelled, or when there was neither a cached copy nor
        // a network response, for example when offline.
        if (this.isCancelled() || json == null)
            return null;

        try {
            json = json.trim();
            // strip the leading comment marker, keeping the array bracket
            if (json.startsWith("// [")) {
                json = json.substring(3);
            }
            JSONArray stockQuoteArray = new JSONArray(
                    ResponseCleaner.clean(json));
            JSONObject stockJson = stockQuoteArray.getJSONObject(0);
            JSONArray related = stockJson.getJSONArray("related");
            if (related != null) {
                List positionList = new ArrayList();
                result = positionList;
                // Only the first twelve entries are examined. Skipped entries still count toward
                // that cap, so fewer than twelve positions can result.
                int maxCount = Math.min(12, related.length());
                for (int i = 0; i < maxCount; i++) {
                    JSONObject relatedItem = related.getJSONObject(i);
                    String relatedName = relatedItem.getString("name");
                    relatedName = NameTranslator.translate(relatedName);
                    String relatedSymbol = relatedItem.getString("t");
                    String exchange = relatedItem.getString("e");
                    if (StringUtils.isEmpty(exchange)
                            || StringUtils.isEmpty(relatedSymbol)
                            || StringUtils.isEmpty(relatedName)) {
                        continue;
                    }
                    String realExchange = exchange.toLowerCase();
                    // Entries on an exchange containing "bkk" or "ftse", or whose ticker or name
                    // contains "FTSE", are left out of the list.
                    if (realExchange.contains("bkk") ||
                            realExchange.contains("ftse") ||
                            relatedSymbol.contains("FTSE") ||
                            relatedName.contains("FTSE")) {
                        continue;
                    }

                    // The app's symbol form is exchange, colon, ticker; for example e "NYSE" with
                    // t "ABC" gives "NYSE:ABC".
                    relatedSymbol = exchange + ":" + relatedSymbol;
                    PositionV2 positionV2 = new PositionV2(relatedSymbol,
                            relatedName);
                    positionList.add(positionV2);
                }
            }

            if (cachedJson == null && json != null) {
                try {
                    cache.put(url, json.getBytes("utf-8"));
                } catch (Exception e) {
                }
            }
            success = true;
        } catch (Exception e) {
        }

        // An empty list still counts as success. The response stays cached, but no UPDATE_OK is
        // posted, so receivers see only UPDATE_END.
        if (success && result instanceof List) {
            try {
                List positionV2List = (List) result;
                if (positionV2List.size() > 0) {
                    this.handler.sendMessage(this.handler.obtainMessage(
                            URLLoad.UPDATE_OK, positionV2List));
                }
            } catch (Exception e) {
            }
        }

        // A cached copy that failed to parse is removed so that the next run fetches from the
        // network.
        if (!success) {
            if (cachedJson != null) {
                cache.remove(url);
            }
        }

        return result;
    }

    /**
     * The response is a JavaScript assignment of the form _IFLOAD_1={...}, whose "data" array
     * holds name and code pairs. Codes are two-letter market prefixes followed by six digits.
     */
    private Object loadTencentRelated() {
        String url = String.format("http://ifzq.gtimg.cn/stock/relate/data/relate?code=%1$s&_var=_IFLOAD_1",
                QuoteFetcher.toProviderSymbol(this.symbol, 0, false));
        Object result = null;
        boolean success = false;
        if (this.isCancelled()) {
            return null;
        }
        FileCache cache = this.application.watchlist.getContentCache();
        String cachedJson = cache.get(url, cacheExpiry);
        String json = cachedJson;
        if (json == null) {
            if (this.application.isNetworkConnected()) {
                if (this.isCancelled()) {
                    return null;
                }
                HttpClient httpClient = HttpClient.getInstance(this.application);
                json = httpClient.getWithParams(url, null, "UTF-8", this);
            }
        }

        if (this.isCancelled() || json == null)
            return null;

        try {
            json = json.trim();
            // strip the JavaScript variable assignment around the JSON
            if (json.startsWith("_IFLOAD_1=")) {
                // Ten is the length of "_IFLOAD_1=", so the remainder starts at the opening brace.
                json = json.substring(10);
            }
            JSONObject relatedObj = new JSONObject(json);
            JSONArray results = relatedObj
                    .getJSONArray("data");

            if (results != null) {
                List positionList = new ArrayList();
                result = positionList;
                int maxCount = Math.min(12, results.length());
                for (int i = 0; i < maxCount; i++) {
                    JSONObject relatedItem = results.getJSONObject(i);
                    String relatedName = relatedItem
                            .getString("name");
                    String relatedSymbol = relatedItem
                            .getString("code");

                    // Only 8-character codes are accepted. Example: "sh123456" becomes
                    // "SHA:123456" and "sz123456" becomes "SHE:123456". Codes with other prefixes
                    // or with non-digit tails are dropped.
                    if (TextUtils.isEmpty(relatedName)
                            || TextUtils.isEmpty(relatedSymbol)
                            || relatedSymbol.length() != 8) {
                        continue;
                    }
                    String realSymbol = relatedSymbol.substring(2);
                    if (realSymbol.matches("\\d{6}")) {
                        if (relatedSymbol
                                .startsWith("sh")) {
                            String shanghaiSymbol = "SHA:"
                                    + realSymbol;
                            PositionV2 positionV2 = new PositionV2(shanghaiSymbol,
                                    relatedName);
                            positionList.add(positionV2);
                        }
                        if (relatedSymbol
                                .startsWith("sz")) {
                            String shenzhenSymbol = "SHE:"
                                    + realSymbol;
                            PositionV2 positionV2 = new PositionV2(shenzhenSymbol,
                                    relatedName);
                            positionList.add(positionV2);
                        }
                    }
                }
            }

            if (cachedJson == null && json != null) {
                try {
                    cache.put(url, json.getBytes("utf-8"));
                } catch (Exception e) {
                }
            }

            success = true;
        } catch (Exception e) {
        }

        if (success && result instanceof List) {
            try {
                List positionV2List = (List) result;
                if (positionV2List.size() > 0) {
                    this.handler.sendMessage(this.handler.obtainMessage(
                            URLLoad.UPDATE_OK, positionV2List));
                }
            } catch (Exception e) {
            }
        }

        if (!success) {
            if (cachedJson != null) {
                cache.remove(url);
            }
        }

        return result;
    }
}
