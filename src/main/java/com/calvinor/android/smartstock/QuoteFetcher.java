/*
 * Refreshes the shared watchlist quote cache from one of three HTTP quote providers chosen by the
 * app's configuration. refreshQuotes decides whether a fetch is due. buildRequestUrls turns
 * market-prefixed symbols into provider request codes and batches them into URLs. Each fetched
 * body goes to the parser for the active provider. Every parser writes SimpleQuote objects into
 * the LruCache from app.watchlist.getQuotes(), keyed by market-prefixed symbol and sometimes also
 * under extra alias keys, so the static app field must be assigned before any call.
 */
package com.calvinor.android.smartstock;

import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstock.model.UsedIds;
import com.calvinor.android.smartstock.utils.LocaleUtils;
import com.calvinor.android.smartstock.utils.ResponseCleaner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuoteFetcher {

    /**
     * Must be assigned before refreshQuotes runs; it supplies the provider config, the locale and
     * the watchlist whose quote cache every parser writes to.
     */
    public static Application app;

    /**
     * Returns 2 when symbols is null or empty or the cached data is still fresh, 1 when every
     * batch URL returned a body, -2 when only some leading batches did, and -1 when the first
     * request failed. A fetch is due when at least 6000 ms have passed since the recorded update,
     * or when the requested symbol set differs from the last recorded one; because sets are
     * compared, order and duplicates don't matter. With markUpdateTime false, a successful fetch
     * leaves the recorded time and set as they were.
     */
    public static int refreshQuotes(List<String> symbols, boolean markUpdateTime) {
        int status = 2;
        if (symbols != null && symbols.size() != 0) {
            HashSet<String> symbolSet = new HashSet<String>(symbols);
            SimpleQuotes quotes = app.watchlist.getQuotes();
            long updateTime = quotes.getLatestUpdateDate();
            Set<String> lastSymbolSet = quotes.getLatestUpdateSymboles();
            if (System.currentTimeMillis() - updateTime >= 6000
                    || lastSymbolSet == null || !lastSymbolSet.equals(symbolSet)) {
                Object[] config = app.getDataProviderConfig();
                // Provider 0 is parsed by parseTencentResponse, 1 by parseSinaResponse and any
                // other value by parseGoogleResponse; config[1] switches on the delayed prefixes
                // for Hong Kong codes.
                int provider = (Integer)config[0];
                boolean isDelayed = (Boolean)config[1];
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cache-Control", "no-cache");
                headers.put("Accept-Language", LocaleUtils.localeTag(app));
                headers.put("User-Agent",
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/536.3 (KHTML, like Gecko) Chrome/19.0.1061.1 Safari/536.3");
                List<String> urls = buildRequestUrls(symbols, quotes, provider, isDelayed);
                // Failure is assumed until batches are counted. The loop stops at the first null
                // body, so successCount covers only the leading batches that succeeded, and quotes
                // parsed from those stay in the cache even when a later batch fails.
                status = -1;
                int successCount = 0;
                for (int i = 0; i < urls.size(); i++) {
                    String url = urls.get(i);
                    // Provider 2 bodies are decoded as UTF-8, the others as GBK.
                    String response = HttpClient.getInstance(app).getWithParams(url, headers,
                            provider == 2 ? "utf-8" : "gbk", null);
                    if (response != null) {
                        if (provider == 0) {
                            parseTencentResponse(response);
                        } else if (provider == 1) {
                            parseSinaResponse(response);
                        } else {
                            parseGoogleResponse(response);
                        }
                        successCount++;
                    } else {
                        break;
                    }
                }
                if (successCount == urls.size()) {
                    status = 1;
                    if (markUpdateTime) {
                        quotes.setLatestUpdateDate(System.currentTimeMillis());
                        quotes.setLatestUpdateSymboles(symbolSet);
                    }
                    if (app != null) {
                        CacheManager watchlist = app.watchlist;
                        // Removing any pending save before posting a new one debounces it:
                        // back-to-back successful refreshes keep pushing the save back, so it runs
                        // once, 30 seconds after the last of them.
                        watchlist.handler.removeCallbacks(watchlist.saveQuotesRunnable);
                        watchlist.handler.postDelayed(watchlist.saveQuotesRunnable, 30 * 1000);
                    }
                } else if (successCount > 0) {
                    status = -2;
                }
            } else {
                status = 2;
            }
        }
        return status;
    }

    /**
     * Maps a market-prefixed symbol to the provider's full request code; provider 2 gets the
     * symbol unchanged. SHA: and SHE: become sh or sz plus the stripped code, HKG: becomes hk0
     * plus the code, and INDEXHANGSENG: symbols become hk plus the index name, with HSCE forms
     * mapped to HSCEI. When isDelayed is set, Hong Kong codes get r_ for provider 0 and rt_
     * otherwise; HKG: with provider 0 and delayed gives r_hk0 followed by the stripped code.
     */
    public static String toProviderSymbol(String symbol, int provider, boolean isDelayed) {
        String realDelayedDisplayHKex = isDelayed ? "rt_" : "";
        String realDelayedDisplayTencent = isDelayed ? "r_" : "";
        if (provider == 2) {
            return symbol;
        }
        String url = symbol;
        String noPrefixSymbol = MarketUtils.stripMarketPrefix(symbol);
        if (url.indexOf("SHA:") == 0) {
            url = "sh" + noPrefixSymbol;
        } else if (url.indexOf("SHE:") == 0) {
            url = "sz" + noPrefixSymbol;
        } else if (url.indexOf("HKG:") == 0) {
            if (provider == 0) {
                url = realDelayedDisplayTencent + "hk0" + noPrefixSymbol;
            } else {
                url = realDelayedDisplayHKex + "hk0" + noPrefixSymbol;
            }
        } else {
            // A symbol with no recognised prefix leaves this empty and so becomes a bare hk, or
            // its delayed form.
            String hsceiSymbol = "";
            if (url.indexOf("INDEXHANGSENG:.HSCE") == 0 || url.indexOf("INDEXHANGSENG:HSCE") == 0) {
                hsceiSymbol = "HSCEI";
            } else if (url.indexOf("INDEXHANGSENG:") == 0) {
                // With a dot after the colon, the first character of the stripped symbol is
                // dropped.
                if (url.contains("INDEXHANGSENG:.")) {
                    hsceiSymbol = noPrefixSymbol.substring(1);
                } else {
                    hsceiSymbol = noPrefixSymbol;
                }
            }

            if (provider == 0) {
                url = realDelayedDisplayTencent + "hk" + hsceiSymbol;
            } else {
                url = realDelayedDisplayHKex + "hk" + hsceiSymbol;
            }
        }
        return url;
    }

    /**
     * Joins symbols into comma-separated batches, one URL per batch, with the URL base chosen by
     * provider. The batch size is drawn once per call. The outer loop sets where each batch ends
     * and the inner loop advances i to that point, so 100 symbols with a size of 30 give batches
     * of 30, 30, 30 and 10. Symbols past the first 180 are not requested, and a non-empty list
     * always yields at least one URL.
     */
    private static List<String> buildRequestUrls(List<String> symbols,
                                                 SimpleQuotes quotes, int provider,
                                                 boolean isDelayed) {
        // batches of 27 to 38 symbols, at most 180 symbols in total
        int requestBatchSize = 38 - (int) (Math.random() * 12.0);
        List<String> requestUrls = new ArrayList<String>();
        if (symbols.size() > 180) {
            symbols = symbols.subList(0, 180);
        }
        int totalCount = symbols.size();
        for (int i = 0, count = Math.min(i + requestBatchSize, totalCount); i < count;
             count = Math.min(i + requestBatchSize, totalCount)) {
            StringBuffer symbolBuffer = new StringBuffer();
            for (; i < count; i++) {
                String symbol = symbols.get(i);
                String requestSymbol = symbol;
                // The lookup uses the caller's symbol, so a symbol with no cached quote takes the
                // short form.
                SimpleQuote quote = quotes.getItems().get(symbol);
                // Stopped quotes are requested in the full form from toProviderSymbol, except from
                // provider 1, whose parser reads the "s_" form only; all others use the shorter
                // "s_" form where the provider has one.
                if (quote != null && quote.stopped() && provider != 1) {
                    requestSymbol = QuoteFetcher.toProviderSymbol(
                            requestSymbol, provider, isDelayed);
                } else if (provider != 2) {
                    // quotes still trading use the short "s_" form where the provider has one
                    String noPrefixSymbol = MarketUtils.stripMarketPrefix(symbol);
                    if (symbol.indexOf("SHA:") == 0) {
                        requestSymbol = "s_sh" + noPrefixSymbol;
                    } else if (symbol.indexOf("SHE:") == 0) {
                        requestSymbol = "s_sz" + noPrefixSymbol;
                    } else if (symbol.indexOf("HKG:") == 0) {
                        if (provider == 0) {
                            // Provider 0 puts s_ ahead of the delayed r_ prefix. Provider 1 gets
                            // no s_ for Hong Kong and receives the same string toProviderSymbol
                            // would build, such as rt_hk0 plus the code when delayed.
                            requestSymbol = "s_" + (isDelayed ? "r_" : "") + "hk0" + noPrefixSymbol;
                        } else {
                            requestSymbol = (isDelayed ? "rt_" : "") + "hk0" + noPrefixSymbol;
                        }
                    } else {
                        // Index symbols keep the stripped code unless they are dotted or HSCE
                        // forms; any other symbol falls back to a bare hk.
                        String hsceiSymbol = noPrefixSymbol;
                        if (symbol.indexOf("INDEXHANGSENG:.HSCE") == 0 || symbol.indexOf("INDEXHANGSENG:HSCE") == 0) {
                            hsceiSymbol = "HSCEI";
                        } else if (symbol.indexOf("INDEXHANGSENG:") == 0) {
                            if (symbol.contains("INDEXHANGSENG:.")) {
                                hsceiSymbol = noPrefixSymbol.substring(1);
                            }
                        } else {
                            hsceiSymbol = "";
                        }
                        if (provider == 0) {
                            requestSymbol = "s_" + (isDelayed ? "r_" : "") + "hk" + hsceiSymbol;
                        } else {
                            requestSymbol = (isDelayed ? "rt_" : "") + "hk" + hsceiSymbol;
                        }
                    }
                }
                symbolBuffer.append(requestSymbol + ",");
            }

            // The trailing comma left by the last appended symbol is cut once the base is joined
            // to the batch.
            String url = (provider == 0 ?
                    "http://qt.gtimg.cn/?q=" : (provider == 1 ?
                    "http://hq.sinajs.cn/list=" : "http://www.google.com/finance/info?q=")) +
                    symbolBuffer.toString();
            if (url != null && url.endsWith(",")) {
                url = url.substring(0, url.length() - 1);
            }
            requestUrls.add(url);
        }
        return requestUrls;
    }

    /**
     * Splits the body into records at semicolons and reads the text between each record's first
     * and last double quote as tilde-separated fields. Records with no quoted payload or with
     * fewer than 6 fields are skipped. Field 2 holds the provider's own code and field 1 the name.
     * Records with more than 40 fields are read in the full layout and the rest in the short
     * layout; each quote replaces any cache entry under the same key.
     */
    private static void parseTencentResponse(String response) {
        String[] quoteStrArray = response.trim().split(";");
        SimpleQuotes quotes = app.watchlist.getQuotes();
        for (String quoteTmpStr : quoteStrArray) {
            quoteTmpStr = quoteTmpStr.trim();
            int start = quoteTmpStr.indexOf("\"");
            int end = quoteTmpStr.lastIndexOf("\"");
            if (end > start + 1) {
                String[] info = quoteTmpStr.substring(start + 1, end).split("~");
                if (info.length >= 6) {
                    SimpleQuote quote = new SimpleQuote();
                    String originSymbol = info[2];
                    quote.setName(info[1]);
                    if (info.length > 40) {
                        quote.setTag(info[40]);
                        double _price = parseDouble(info[3]);
                        double _yPrice = parseDouble(info[4]);
                        double _margin = _price - _yPrice;
                        double _marginPct = 0.0;
                        if (_yPrice > 0) {
                            // Price 10.5 against yPrice 10 gives a margin of 0.5 and 5.0 percent;
                            // a yPrice of 0 or less leaves the percent at 0.
                            _marginPct = ((_price - _yPrice) / _yPrice) * 100;
                        }
                        quote.setPrice(_price);
                        quote.setyPrice(_yPrice);
                        quote.setMargin(_margin);
                        quote.setMarginPct(_marginPct);
                    } else {
                        quote.setPrice(parseDouble(info[3]));
                        quote.setMargin(parseDouble(info[4]));
                        quote.setMarginPct(parseDouble(info[5]));
                        // Fields 7 and 8 are optional in the short layout, so shorter records keep
                        // the SimpleQuote defaults for amount and tag.
                        if (info.length > 7) {
                            quote.setAmount(parseDouble(info[7]));
                        }
                        if (info.length > 8) {
                            quote.setTag(info[8]);
                        }
                    }
                    // The exchange comes from markers found anywhere after the record's first
                    // character, and later checks override earlier ones: sz wins over sh, and _hk0
                    // or _hk win over both. With no marker, the key is field 2 with no prefix.
                    String exchange = "";
                    if (quoteTmpStr.indexOf("s_sh") > 0 || quoteTmpStr.indexOf("sh") > 0) {
                        exchange = "SHA:";
                    }
                    if (quoteTmpStr.indexOf("s_sz") > 0 || quoteTmpStr.indexOf("sz") > 0) {
                        exchange = "SHE:";
                    }
                    if (quoteTmpStr.indexOf("_hk0") > 0) {
                        exchange = "HKG:";
                    } else if (quoteTmpStr.indexOf("_hk") > 0) {
                        exchange = "INDEXHANGSENG:";
                    }
                    String symbol;
                    String backupSymbol = "";
                    // For HKG: the first character of field 2 is dropped before the prefix is
                    // added.
                    if (exchange.equals("HKG:")) {
                        symbol = exchange + originSymbol.substring(1);
                    } else if (exchange.equals("INDEXHANGSENG:")) {
                        String indexSymbol = originSymbol;
                        if (indexSymbol.equalsIgnoreCase("hsce")) {
                            indexSymbol = "HSCEI";
                        }
                        symbol = exchange + "." + indexSymbol.toUpperCase();
                        backupSymbol = exchange + indexSymbol.toUpperCase();
                    } else {
                        symbol = exchange + originSymbol;
                    }
                    quote.setId(symbol);
                    // A failing clone or put is swallowed, which skips that record and lets
                    // parsing go on.
                    try {
                        LruCache<String, SimpleQuote> cache = quotes.getItems();
                        cache.put(symbol, quote);
                        if (!TextUtils.isEmpty(backupSymbol)) {
                            SimpleQuote backupQuote = (SimpleQuote)quote.clone();
                            backupQuote.setId(backupSymbol);
                            cache.put(backupSymbol, backupQuote);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Splits records the way parseTencentResponse does, but reads comma-separated fields and needs
     * at least 6. Records containing _hk are read as Hong Kong data, with price, margin, percent
     * and amount at fields 6, 7, 8 and 11. An index past the end throws and is caught, which skips
     * only that record. Other records use fields 0 to 5.
     */
    private static void parseSinaResponse(String response) {
        String[] quoteStrArray = response.trim().split(";");
        SimpleQuotes quotes = QuoteFetcher.app.watchlist.getQuotes();
        for (String quoteTmpStr : quoteStrArray) {
            quoteTmpStr = quoteTmpStr.trim();
            int start = quoteTmpStr.indexOf("\"");
            int end = quoteTmpStr.lastIndexOf("\"");
            if (end > start + 1) {
                boolean isHK = false;
                if (quoteTmpStr.contains("_hk")) {
                    isHK = true;
                }
                String[] info = quoteTmpStr.substring(start + 1, end).split(",");
                if (null == info || info.length < 6) {
                    continue;
                }
                try {
                    LruCache<String, SimpleQuote> cache = quotes.getItems();
                    SimpleQuote quote = new SimpleQuote();
                    if (isHK) {
                        quote.setName(info[1]);
                        quote.setPrice(parseDouble(info[6]));
                        quote.setMargin(parseDouble(info[7]));
                        quote.setMarginPct(parseDouble(info[8]));
                        quote.setAmount(parseDouble(info[11]));
                        // The code is the text between _hk and the first '='. An hk0 after the
                        // start marks an HKG: stock, whose key drops the code's first character;
                        // anything else is stored as an index under both the dotted and undotted
                        // keys.
                        String quoteId = quoteTmpStr.substring(quoteTmpStr.indexOf("_hk") + 3,
                                quoteTmpStr.indexOf("="));
                        String exchange = "";
                        if (quoteTmpStr.indexOf("hk0") > 0) {
                            exchange = "HKG:";
                        } else {
                            exchange = "INDEXHANGSENG:";
                        }

                        String symbol = "";
                        String backupSymbol = "";
                        if (exchange.equals("HKG:")) {
                            symbol = exchange + quoteId.substring(1);
                        } else if (exchange.equals("INDEXHANGSENG:")) {
                            String indexSymbol = quoteId;
                            if (indexSymbol.equalsIgnoreCase("hsce")) {
                                indexSymbol = "HSCEI";
                            }
                            symbol = exchange + "." + indexSymbol.toUpperCase();
                            backupSymbol = exchange + indexSymbol.toUpperCase();
                        } else {
                            symbol = exchange + quoteId;
                        }

                        quote.setId(symbol);
                        cache.put(symbol, quote);
                        if (!TextUtils.isEmpty(backupSymbol)) {
                            SimpleQuote backupQuote = (SimpleQuote)quote.clone();
                            backupQuote.setId(backupSymbol);
                            cache.put(backupSymbol, backupQuote);
                        }
                    } else {
                        quote.setName(info[0]);
                        quote.setPrice(parseDouble(info[1]));
                        quote.setMargin(parseDouble(info[2]));
                        quote.setMarginPct(parseDouble(info[3]));
                        quote.setAmount(parseDouble(info[5]));
                        // The six characters at offsets 15 to 20 are taken as the code. The
                        // exchange is SHA: when hq_str_s_sh appears after the first character,
                        // otherwise SHE:.
                        String quoteId = quoteTmpStr.substring(15, 21);
                        String exchange = quoteTmpStr.indexOf("hq_str_s_sh") > 0 ? "SHA:" : "SHE:";
                        String symbol = exchange + quoteId;
                        quote.setId(symbol);
                        cache.put(symbol, quote);
                    }

                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Parses a JSON array of quote objects. When the raw body has a '[', the cleaned text between
     * its first and second '[' is kept, with a '[' put back in front. Each item is stored under
     * e:t, plus a copy without the leading dot when t starts with one, plus a copy under any alias
     * UsedIds.findAlias returns. A JSON error stops the remaining items, but items already stored
     * stay cached.
     */
    private static void parseGoogleResponse(String response) {
        if (response != null) {
            String rawResult = response;
            response = response.trim();
            response = ResponseCleaner.clean(response);
            SimpleQuotes quotes = QuoteFetcher.app.watchlist.getQuotes();
            if (rawResult.contains("[")) {
                response = response.split("\\[")[1].trim();
                response = "[" + response;
            }

            try {
                JSONArray quoteList = new JSONArray(response);
                int length = quoteList.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = quoteList.getJSONObject(i);
                    String t = item.optString("t");  // symbol
                    String e = item.optString("e");  // exchange
                    String c = item.optString("c");  // margin
                    String cp = item.optString("cp"); // margin percent
                    String l = item.optString("l");  // price
                    // optString gives an empty string for a missing key, which parseDouble turns
                    // into 0 and parseCurrency into null.
                    String l_cur = item.optString("l_cur");
                    String lt = item.optString("lt"); //date time

                    SimpleQuote quote = new SimpleQuote();
                    String symbol = e + ":" + t;
                    String backupSymbol = "";
                    if (t.startsWith(".")) {
                        backupSymbol = e + ":" + t.substring(1);
                    }

                    // The dotted key is tried first, and the undotted key only when that gives
                    // null.
                    String userTypedSymbol = UsedIds.findAlias(symbol);
                    if (userTypedSymbol == null && backupSymbol.length() > 0) {
                        userTypedSymbol = UsedIds.findAlias(backupSymbol);
                    }

                    quote.setId(symbol);
                    quote.setMargin(parseDouble(c));
                    quote.setMarginPct(parseDouble(cp));
                    quote.setPrice(parseDouble(l));
                    quote.setCurrency(parseCurrency(l_cur));
                    quote.setPriceTime(lt);

                    try {
                        LruCache<String, SimpleQuote> cache = quotes.getItems();
                        cache.put(symbol, quote);
                        if (!TextUtils.isEmpty(backupSymbol)) {
                            SimpleQuote backupQuote = (SimpleQuote)quote.clone();
                            backupQuote.setId(backupSymbol);
                            cache.put(backupSymbol, backupQuote);
                        }
                        if (!TextUtils.isEmpty(userTypedSymbol)) {
                            SimpleQuote userTypedQuote = (SimpleQuote)quote.clone();
                            userTypedQuote.setId(userTypedSymbol);
                            cache.put(userTypedSymbol, userTypedQuote);
                        }
                    } catch (Exception ex) {

                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the leading run of letters in the upper-cased, trimmed text, so "hk$12.30" gives
     * "HK". Text that starts with anything else, and null or empty input, give null.
     */
    private static String parseCurrency(String currency) {
        String result = null;
        if (!TextUtils.isEmpty(currency)) {
            String upper = currency.toUpperCase().trim();
            try {
                Pattern prefix = Pattern.compile("^[A-Z]+");
                Matcher matcher = prefix.matcher(upper);
                if (matcher.find()) {
                    result = matcher.group();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Removes thousands separators before parsing, so "1,234.5" gives 1234.5. Null or unparseable
     * input gives 0, which callers cannot tell apart from a real zero.
     */
    private static double parseDouble(String value) {
        double result = 0D;
        try {
            result = Double.parseDouble(value.replaceAll(",", ""));
        } catch (Exception e) {

        }
        return result;
    }
}
