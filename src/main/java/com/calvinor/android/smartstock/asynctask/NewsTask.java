/*
 * Loads news for a stock symbol, or for the whole market, on a background thread and hands the
 * result to a Handler. The constructor sorts the symbol by exchange prefix and builds the server's
 * base news URL. For Asian-listed symbols outside the inter edition, doInBackground reads the
 * server's clustered feed; otherwise it reads a feed that buildNewsUrl picks by region. Both paths
 * check a file cache keyed by the URL, fetch over HTTP on a miss, parse, store fresh responses and
 * post UPDATE_OK with the model. A failed load evicts the unusable cached copy and, while the
 * activity is resumed, schedules a new identical task after retryDelay.
 */
package com.calvinor.android.smartstock.asynctask;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.calvinor.android.common.cache.FileCache;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.index.GlobalIndexSource;
import com.calvinor.android.smartstock.model.News;
import com.calvinor.android.smartstock.model.NewsGroup;
import com.calvinor.android.smartstock.model.NewsItem;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstock.utils.ResponseCleaner;
import com.calvinor.android.smartstockinter.translate.NameTranslator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewsTask extends AsyncTask {
    BaseActivity activity;

    Handler handler;

    String symbol;

    String region;

    boolean forceRefresh;

    boolean isHongKong;

    boolean isHangSeng;

    boolean isChinaOrIndex;

    boolean isAsianListed;

    /**
     * Delay in milliseconds before a failed load is retried: 8000 ms is 8 seconds.
     */
    int retryDelay = 8000;

    String newsUrl;

    /**
     * Maximum age of a cached response in milliseconds: 5 * 60 * 1000 = 300000 ms, which is five
     * minutes.
     */
    long cacheExpiry = 5 * 60 * 1000;

    /**
     * With a null symbol every flag stays false, so the market path is taken. In the non-inter
     * edition, a symbol such as "SHE:123456" sets isAsianListed and goes to the server's own feed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        if (!Edition.isInterEdition(this.activity) && this.isAsianListed)
            return this.fetchCompanyNews();
        else
            return this.fetchMarketNews();
    }

    public NewsTask(BaseActivity activity, Handler handler, String region, String symbol, boolean forceRefresh) {
        this.activity = activity;
        this.handler = handler;
        this.symbol = symbol;
        this.region = region;
        this.forceRefresh = forceRefresh;
        // A null symbol leaves every exchange flag false.
        if (symbol != null) {
            this.isHongKong = symbol.startsWith("HKG:");
            this.isHangSeng = symbol.startsWith("INDEXHANGSENG:");
            this.isChinaOrIndex = this.isHangSeng || MarketUtils.isIndexSymbol(symbol);
            this.isAsianListed = symbol.startsWith("HKG:")
                    || symbol.startsWith("INDEXHANGSENG:")
                    || symbol.startsWith("SHA:")
                    || symbol.startsWith("SHE:");
        }

        // The URL ends with "q=" so that fetchCompanyNews can append the symbol label directly.
        this.newsUrl = ((Application) activity.getApplication()).appHelper.getServerUrl()
                + "/smartstock/news_engine?v=2&q=";
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Handler receivers see UPDATE_END both here and in onCancelled, so a cancelled run still
        // closes the UPDATE_START bracket.
        this.handler.sendEmptyMessage(URLLoad.UPDATE_END);
    }

    @Override
    protected final void onPreExecute() {
        this.handler.sendEmptyMessage(URLLoad.UPDATE_START);
    }

    @Override
    protected final void onCancelled() {
        this.handler.sendEmptyMessage(URLLoad.UPDATE_END);
    }

    /**
     * The label sent to the server replaces Hang Seng symbols with "INDEXHANGSENG:HSI". It
     * replaces any other symbol that MarketUtils reports as an index with "SHA:000001". The
     * response must be a JSON array of clusters, each with a "title" and an "items" array whose
     * entries carry title, description, url and date.
     */
    private String fetchCompanyNews() {
        String newLabel = this.symbol;

        if (this.isHangSeng) {
            newLabel = "INDEXHANGSENG:HSI";
        } else if (MarketUtils.isIndexSymbol(this.symbol)) {
            newLabel = "SHA:000001";
        }

        Application app = (Application) this.activity.getApplication();
        String newsUrl = this.newsUrl + newLabel + "&lang="
                + HttpClient.urlEncode(AppInfoUtils.getDeviceParams(app));
        // The cache key stays newsUrl without the preventCache suffix. A forced refresh therefore
        // overwrites the same entry that normal loads read.
        String url = newsUrl;

        if (this.forceRefresh) {
            url = newsUrl + "&preventCache=" + System.currentTimeMillis();
        }

        // Checked before the cache and the network are touched, so a task cancelled early does no
        // I/O.
        if (isCancelled()) {
            return null;
        }
        boolean postMessage = false;
        FileCache fileCache = app.watchlist.getContentCache();
        // A forced refresh skips the cache read. cachedString stays null, so the fresh response is
        // written back further down.
        String cachedString = this.forceRefresh ? null : fileCache.get(newsUrl,
                this.cacheExpiry);
        String newsString = cachedString;

        if (newsString == null) {
            // When offline with no cached copy, newsString stays null. The run then falls through
            // to the retry scheduling.
            if (app.isNetworkConnected()) {
                HttpClient http = HttpClient.getInstance(app);
                newsString = http.getWithParams(url, null, "UTF-8", this);
            }
        }

        if (isCancelled()) {
            return null;
        }

        if (newsString != null) {
            try {
                JSONArray clusters = new JSONArray(newsString);
                News news = new News();

                for (int i = 0; i < clusters.length(); ++i) {
                    JSONObject cluster = clusters.getJSONObject(i);
                    String topic = cluster.getString("title");
                    JSONArray atoms = cluster.getJSONArray("items");
                    NewsGroup group = new NewsGroup(topic);

                    for (int j = 0; j < atoms.length(); ++j) {
                        JSONObject atom = atoms.getJSONObject(j);
                        String title = atom.getString("title");
                        String description = atom.getString("description");

                        String link = atom.getString("url");
                        String date = atom.getString("date");

                        group.getItems().add(
                                new NewsItem(title, description, link, date));
                    }

                    news.add(group);
                }

                // A response is written to the cache only when it came from the network. A cached
                // copy is never rewritten, so its age keeps counting from the first store.
                if (cachedString == null && newsString != null) {
                    fileCache.put(newsUrl, newsString.getBytes("UTF-8"));
                }

                // postMessage is set only after the whole array has parsed. A missing key anywhere
                // throws, and nothing is posted.
                postMessage = true;
                this.handler.sendMessage(this.handler.obtainMessage(
                        URLLoad.UPDATE_OK, news));
            } catch (Exception e) {
            }

            // drop a cached response that could not be used
            if (!postMessage) {
                // Evicting the cached copy makes the retry go to the network instead of reading
                // the same unparsable text again.
                if (cachedString != null) {
                    fileCache.remove(newsUrl);
                }
            }
        }

        // load data again if failure
        if (!postMessage && this.activity.resumed) {
            // The retry builds a new task with the same arguments, because an AsyncTask cannot be
            // executed twice. The resumed check is repeated inside run because the activity may
            // pause during the delay.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NewsTask.this.activity.resumed) {
                        NewsTask.this.activity.executeTask(new NewsTask(
                                        NewsTask.this.activity,
                                        NewsTask.this.handler, NewsTask.this.region,
                                        NewsTask.this.symbol, NewsTask.this.forceRefresh),
                                Integer.valueOf(0));
                    }
                }
            }, this.retryDelay);
        }

        // Cancelled runs return null and finished runs return an empty string. onPostExecute
        // ignores the value either way.
        return "";
    }

    /**
     * Runs the same cache, fetch, parse, post and retry sequence as fetchCompanyNews. It differs
     * in taking the URL from buildNewsUrl and in choosing the parser by the URL's host.
     */
    private String fetchMarketNews() {
        NewsGroup group = null;

        Application app = (Application) this.activity.getApplication();
        new GlobalIndexSource(app);

        String newsString;
        String newsUrl = this.buildNewsUrl(this.activity, this.symbol, this.region);
        String url = newsUrl;
        // As in fetchCompanyNews, only the request URL carries the timestamp, and newsUrl remains
        // the cache key.
        if (this.forceRefresh) {
            url = newsUrl + "&preventCache=" + System.currentTimeMillis();
        }
        boolean postMessage = false;
        if (isCancelled()) {
            return null;
        }
        FileCache fileCache = app.watchlist.getContentCache();
        String cachedString;
        if (this.forceRefresh) {
            cachedString = null;
        } else {
            cachedString = fileCache.get(newsUrl, this.cacheExpiry);
        }
        newsString = cachedString;

        if (newsString == null) {
            if (app.isNetworkConnected()) {
                if (isCancelled()) {
                    return null;
                }
                HttpClient http = HttpClient.getInstance(app);
                newsString = http.getWithParams(url, null, "UTF-8", this);
            }
        }

        if (isCancelled()) {
            return null;
        }

        if (newsString != null) {
            try {
                // Only the India market-news URL from buildNewsUrl starts with this prefix. Every
                // other URL is parsed as clustered JSON.
                if (newsUrl.startsWith("https://query.yahooapis.com/")) {
                    group = parseYahooFeed(newsString);
                } else {
                    group = this.parseClusterNews(newsString);
                }

                if (cachedString == null && newsString != null) {
                    try {
                        // A failed cache write is ignored and does not stop the parsed group from
                        // being posted.
                        fileCache.put(newsUrl, newsString.getBytes("utf-8"));
                    } catch (Exception e) {
                    }
                }

                // postMessage is set before sending. An exception from sendMessage is therefore
                // not treated as a failed load, and neither eviction nor a retry follows.
                postMessage = true;
                try {
                    this.handler.sendMessage(this.handler.obtainMessage(
                            URLLoad.UPDATE_OK, group));
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            // drop a cached response that could not be used
            if (!postMessage) {
                if (cachedString != null) {
                    fileCache.remove(newsUrl);
                }
            }
        }

        // load data again if failure
        if (!postMessage && this.activity.resumed) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NewsTask.this.activity.resumed) {
                        NewsTask.this.activity.executeTask(new NewsTask(
                                        NewsTask.this.activity,
                                        NewsTask.this.handler, NewsTask.this.region,
                                        NewsTask.this.symbol, NewsTask.this.forceRefresh),
                                Integer.valueOf(0));
                    }
                }
            }, this.retryDelay);
        }

        return "";

    }

    /**
     * An explicit region argument always wins. When it is null and the exchange-language
     * preference is on, the region is derived from the symbol prefix; otherwise MarketUtils
     * supplies it. Example: with region null, the preference on and symbol "LON:ABC", the region
     * becomes "UK" and the result is the google.co.uk company_news URL for "LON%3AABC".
     */
    private String buildNewsUrl(BaseActivity activity, String symbol,
                                String region) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference defaults to true in the inter edition and to false otherwise.
        boolean useExLang = prefs.getBoolean("NEWS_USE_EXCHANGE_LANG", Edition.isInterEdition(activity));
        String regionCode = MarketUtils.getRegionCode(activity);
        // derive the region from the symbol's exchange when asked to
        if (region == null && useExLang) {
            // A symbol of "1" is treated the same as an empty symbol, meaning no company and so
            // market news.
            if (StringUtils.isEmpty(symbol) || symbol.equals("1")) {
                region = null;
            } else if (symbol.startsWith("SHA:")
                    || symbol.startsWith("SHE:")) {
                region = "China";
            } else if (symbol.startsWith("HKG:")
                    || symbol.startsWith("INDEXHANGSENG:")) {
                region = "Hong Kong";
            } else if (symbol.startsWith("NYSE:")
                    || symbol.startsWith("NASDAQ:")
                    || symbol.startsWith("AMEX:")
                    || symbol.startsWith("INDEXDJX:")
                    || symbol.startsWith("INDEXNASDAQ:")
                    || symbol.startsWith("INDEXSP:")
                    || symbol.startsWith("NYSEMKT:")) {
                region = "USA";
            } else if (symbol.startsWith("LON:")
                    || symbol.startsWith("INDEXFTSE:")) {
                region = "UK";
            } else if (symbol.startsWith("TSE:")) {
                region = "Canada";
            } else {
                region = null;
            }
        }

        // Also covers symbols with an unrecognised prefix, which leave region null.
        if (region == null) {
            region = regionCode;
        }

        String url;
        String encodedSymbol;
        // Company news has no India case, so India company requests fall to the default google.com
        // host. Yahoo is used only for India market news.
        if (!StringUtils.isEmpty(symbol) && !symbol.equals("1")) {
            encodedSymbol = HttpClient.urlEncode(symbol);
            if (region.equalsIgnoreCase("UK")) {
                url = "http://www.google.co.uk/finance/company_news?output=json&q="
                        + encodedSymbol;
            } else if (region.equalsIgnoreCase("Canada")) {
                url = "http://www.google.ca/finance/company_news?output=json&q="
                        + encodedSymbol;
            } else if (region.equalsIgnoreCase("China")) {
                url = "http://www.google.com.hk/finance/company_news?hl=zh-CN&output=json&q="
                        + encodedSymbol;
            } else if (region.equalsIgnoreCase("Hong Kong")) {
                url = "http://www.google.com.hk/finance/company_news?output=json&q="
                        + encodedSymbol;
            } else {
                url = "http://www.google.com/finance/company_news?output=json&q="
                        + encodedSymbol;
            }

        } else if (region.equalsIgnoreCase("UK")) {
            url = "http://www.google.co.uk/finance/market_news?output=json";
        } else if (region.equalsIgnoreCase("Canada")) {
            url = "http://www.google.ca/finance/market_news?output=json";
        } else if (region.equalsIgnoreCase("China")) {
            url = "http://www.google.com.hk/finance/market_news?hl=zh-CN&output=json";
        } else if (region.equalsIgnoreCase("Hong Kong")) {
            url = "http://www.google.com.hk/finance/market_news?output=json";
        } else if (region.equalsIgnoreCase("India")) {
            url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20feed%20where%20url%3D'http%3A%2F%2Fin.finance.yahoo.com%2Fnews%2Frss'&format=json&callback=";
        } else {
            url = "http://www.google.com/finance/market_news?output=json";
        }

        return url;
    }

    /**
     * Expects the response shape query.results.item[]. Title and description go through
     * NameTranslator, and the description loses anything matching an HTML tag. A non-empty pubDate
     * is parsed in the US-locale RFC 822 style and turned into a relative phrase, such as "5
     * minutes ago". An unparsable date throws ParseException, so the whole feed fails and the
     * caller treats it as a failed load. Items get a 0 timestamp.
     */
    private static NewsGroup parseYahooFeed(String responseString)
            throws JSONException, ParseException {
        JSONObject json = new JSONObject(responseString);
        JSONObject query = json.getJSONObject("query");
        JSONObject results = query.getJSONObject("results");
        JSONArray items = results.getJSONArray("item");
        NewsGroup group = new NewsGroup("");
        SimpleDateFormat sourceFormat = new SimpleDateFormat(
                "E, dd MMM yyyy HH:mm:ss Z", Locale.US);
        DateUtils dateUtils = new DateUtils();

        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String title = item.getString("title");
                title = NameTranslator.translate(title);
                String desc = item.getString("description");
                desc = NameTranslator.translate(desc).replaceAll("<[^>]+>",
                        "");

                String link = item.getString("link");
                String pubDate = item.optString("pubDate");
                if (!TextUtils.isEmpty(pubDate)) {
                    Date date = sourceFormat.parse(pubDate);
                    pubDate = (String) dateUtils.getRelativeTimeSpanString(date
                            .getTime());
                }

                group.getItems().add(new NewsItem(title, desc, link, pubDate, 0L));
            }
        }

        return group;
    }

    /**
     * Cleans the raw response with ResponseCleaner first. From each entry in "clusters" it reads
     * only the first article in "a": t is the title, sp the snippet, u the link, d the domain and
     * tt the timestamp. Clusters without a non-empty "a" array are skipped. If "clusters" is
     * absent, the group is empty.
     */
    private NewsGroup parseClusterNews(String newsString)
            throws JSONException {
        JSONObject newsObj = new JSONObject(ResponseCleaner.clean(newsString));

        JSONArray sparseClusterArray = newsObj.optJSONArray("clusters");
        NewsGroup newsGroup = new NewsGroup("");
        // sort only when every item carries a timestamp
        boolean needSort = true;
        if (sparseClusterArray != null) {
            for (int i = 0; i < sparseClusterArray.length(); i++) {
                JSONObject sparseCluster = sparseClusterArray.getJSONObject(i);
                JSONArray clusterArray = sparseCluster.optJSONArray("a");
                if (clusterArray != null && clusterArray.length() > 0) {
                    JSONObject newsItemObj = clusterArray.getJSONObject(0);
                    String title = newsItemObj.getString("t");
                    title = NameTranslator.translate(title);
                    String desc = newsItemObj.getString("sp");
                    desc = NameTranslator.translate(desc);
                    String link = newsItemObj.getString("u");
                    String domain = newsItemObj.getString("d");
                    long date = 0;
                    try {
                        // A missing or non-numeric "tt" throws NumberFormatException here. The
                        // date then stays 0.
                        date = Long.parseLong(newsItemObj.optString("tt"));
                    } catch (Exception e) {// just in case there is no timestamp
                        // json field
                    }
                    // One item without a positive timestamp is enough to keep the whole list in
                    // server order.
                    if (date <= 0) {
                        needSort = false;
                    }
                    newsGroup.getItems().add(
                            new NewsItem(title, desc, link, domain, date));
                }
            }
            if (needSort) {
                // Sorts newest first, breaking ties by title. Example: pDate values 200 and 100
                // give -1 for (200, 100), so the 200 item comes first. Two items both at 150 are
                // ordered alphabetically by title.
                Comparator cmp = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        NewsItem item1 = (NewsItem) o1;
                        NewsItem item2 = (NewsItem) o2;
                        long pDate1 = item1.getpDate();
                        long pDate2 = item2.getpDate();
                        if (pDate1 > pDate2) {
                            return -1;
                        }
                        if (pDate1 < pDate2) {
                            return 1;
                        }
                        return item1.getTitle().compareTo(item2.getTitle());
                    }
                };
                Collections.sort(newsGroup.getItems(), cmp);
            }
        }

        return newsGroup;
    }
}
