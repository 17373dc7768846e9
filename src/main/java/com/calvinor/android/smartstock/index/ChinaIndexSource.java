/*
 * Supplies symbol lists, a chart URL, a search URL and a search-result parser for the SHA:/SHE:
 * exchanges and the INDEXHANGSENG indices. The symbol lists are rebuilt on each call from two
 * checks, Edition.isMainEdition and LocaleUtils.isTraditionalChinese, so they follow the current
 * edition and locale. buildSearchUrl and parseSearchResults work as a pair: the caller fetches the
 * built URL from the app's own server and hands the response body to the parser. The static
 * isCompositeIndex classifies a SHA: or SHE: symbol by its numeric prefix and needs no instance.
 */
package com.calvinor.android.smartstock.index;

import android.content.Context;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.utils.ChartUtils;
import com.calvinor.android.smartstock.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChinaIndexSource implements IndexSource {
    /**
     * The four index symbols are static and shared, so every list returned below holds these same
     * SN objects rather than new ones.
     */
    protected static SN shanghaiComposite = new SN("SHA:000001", "");

    protected static SN shenzhenComponent = new SN("SHE:399001", "");

    protected static SN hangSengIndex = new SN("INDEXHANGSENG:HSI", "");

    protected static SN hsceiIndex = new SN("INDEXHANGSENG:HSCEI", "");

    protected final Context context;

    /**
     * Taken from the application context once in the constructor; the cast throws
     * ClassCastException if that context is not an Application.
     */
    protected final Application app;

    public ChinaIndexSource(Context context) {
        this.context = context;
        this.app = (Application) context.getApplicationContext();
    }
    
    /**
     * Returns a new list of three fixed symbols on each call, so callers may change it without
     * affecting later calls.
     */
    public List<SN> getSampleSymbols() {
        List<SN> list = new ArrayList<SN>();
        list.add(new SN("SHA:601857", ""));
        list.add(new SN("SHA:600036", ""));
        list.add(new SN("SHE:000002", ""));
        return list;
    }

    /**
     * Only the main edition under a Traditional Chinese locale yields the two INDEXHANGSENG
     * symbols; every other case yields the SHA and SHE composites.
     */
    public final List<SN> getIndexSymbols() {
        List<SN> list = new ArrayList<SN>();

        if (Edition.isMainEdition(context)) {
            if (LocaleUtils.isTraditionalChinese(context)) {
                list.add(hangSengIndex);
                list.add(hsceiIndex);
            } else {
                list.add(shanghaiComposite);
                list.add(shenzhenComponent);
            }

        } else {
            list.add(shanghaiComposite);
            list.add(shenzhenComponent);
        }

        return list;
    }

    /**
     * Same branching as getIndexSymbols with one extra entry in the main edition: a Traditional
     * Chinese locale adds the Shanghai composite after the two Hang Seng symbols, and any other
     * locale adds HSI after the two composites.
     */
    public final List<SN> getTopSymbols() {
        List<SN> list = new ArrayList<SN>();

        if (Edition.isMainEdition(context)) {
            if (LocaleUtils.isTraditionalChinese(context)) {
                list.add(hangSengIndex);
                list.add(hsceiIndex);
                list.add(shanghaiComposite);
            } else {
                list.add(shanghaiComposite);
                list.add(shenzhenComponent);
                list.add(hangSengIndex);

            }

        } else {
            list.add(shanghaiComposite);
            list.add(shenzhenComponent);
        }

        return list;
    }

    /**
     * The result stays empty unless the chart server is enabled; the screen checks below run in
     * either case.
     */
    public String getChartUrl() {
        String chart_url = "";


        if(ChartUtils.isChartServerEnabled(app)){
            // The q parameter is the percent-encoded form of "SHA:000001,SHE:399001", and p=1d
            // asks for a one-day chart.
            chart_url = app.appHelper.getServerUrl()
                    + "/smartstock/chart?q=SHA%3A000001%2CSHE%3A399001&p=1d";
        }


        if(DisplayUtils.isSmallScreen(app)) {
            chart_url += "";
        } else {
            if(app.isHighDensity) {
                chart_url += "";
            }
        }

        return chart_url;
    }

    public final String buildSearchUrl(String query) {
        String url;
        // This local shadows the app field; it is the same application object cast again.
        AbsApplication app = (Application) context.getApplicationContext();

        // The returned instance is not kept; only the call itself happens before the static
        // urlEncode below.
        HttpClient.getInstance(app);
        // Encoding keeps spaces, ampersands and non-ASCII text in the query from breaking the URL.
        query = HttpClient.urlEncode(query);
        url = app.appHelper.getServerUrl() + "/smartstock/symbol_query?v=3&new=true&q=" + query;

        // The "for" parameter is chosen by edition and locale; a build that is not the main
        // edition always sends for=cn.
        if (Edition.isMainEdition(app)) {
            if (LocaleUtils.isTraditionalChinese(app)) {
                url = url + "&for=" + HttpClient.urlEncode("");
            } else {
                url = url + "&for=" + HttpClient.urlEncode("");
            }
        } else {
            url = url + "&for=cn";
        }

        return url;
    }

    /**
     * Expects a top-level JSON array of objects; each item needs non-empty code, "market" and
     * "name" fields and becomes SN("market:code", name), e.g. market SHA with code 600036 gives
     * "SHA:600036".
     */
    public final List<SN> parseSearchResults(String jsonData) {
        List<SN> list = new ArrayList<SN>();
        // Any exception stops parsing, and the catch keeps whatever was added so far, so bad JSON
        // gives an empty list and a bad item mid-array gives only the items before it.
        try {
            JSONArray json_array = new JSONArray(jsonData);
            int i = 0;

            for (i = 0; i < json_array.length(); i++) {
                JSONObject json_item = json_array.getJSONObject(i);

                String code = json_item.optString("");
                String exchange = json_item.optString("market");
                String name = json_item.optString("name");

                if (!StringUtils.isEmpty(code) && !StringUtils.isEmpty(exchange)
                        && !StringUtils.isEmpty(name)) {
                    list.add(new SN(exchange + ":" + code, name));
                }
            }
        } catch (Exception ex) {
        }

        return list;
    }

    /**
     * Returns true only for SHA: symbols whose digits start with "000" and SHE: symbols whose
     * digits start with "39"; null, other prefixes and all other codes give false.
     */
    public static boolean isCompositeIndex(String symbol) {
        boolean result = false;

        if (symbol != null) {
            if (symbol.startsWith("SHA:") || symbol.startsWith("SHE:")) {

                // Both accepted prefixes are four characters long, so substring(4) leaves just the
                // numeric part.
                String sym_num = symbol.substring(4);
                int code = -1;
                int sha_a = 101;
                int sha_b = 102;
                int sha_c = 103;
                int sha_d = 104;
                int sha_e = 105;
                int sha_f = 106;
                int sha_g = 107;
                int sha_h = 108;
                int she_a = 201;
                int she_b = 202;
                int she_c = 203;
                int she_d = 204;
                int she_e = 205;
                int she_f = 206;
                int she_g = 207;
                int she_h = 208;
                int she_i = 209;
                int she_j = 210;
                int she_k = 211;

                // The codes stand only for the branch taken; the only check made on them below is
                // against sha_g or she_g. Trace "SHA:000001": it does not start with 6, 9 or 5,
                // does start with "000", so code is sha_g and the result is true.
                if (symbol.indexOf("SHA:") == 0) {
                    if (sym_num.indexOf("6") == 0) {
                        code = sha_a;
                    } else if (sym_num.indexOf("9") == 0) {
                        code = sha_b;
                    } else if (sym_num.indexOf("5") == 0) {
                        if (sym_num.indexOf("58") == 0) {
                            code = sha_c;
                        } else if (sym_num.indexOf("500") == 0) {
                            code = sha_d;
                        } else if (sym_num.indexOf("510") == 0) {
                            code = sha_e;
                        } else {
                            code = sha_f;
                        }
                    } else if (sym_num.indexOf("000") == 0) {
                        code = sha_g;
                    } else {
                        code = sha_h;
                    }
                } else if (symbol.indexOf("SHE:") == 0) {
                    // "03" is tested before "00", so "SHE:030..." is not caught by the "00"
                    // branch. Trace "SHE:399001": it fails "03", "00", "20", "28", "30" and "38",
                    // then matches "39" (she_g, true); "SHE:000002" matches "00" and gives false.
                    if (sym_num.indexOf("03") == 0) {
                        code = she_c;
                    } else if (sym_num.indexOf("00") == 0) {
                        code = she_a;
                    } else if (sym_num.indexOf("20") == 0) {
                        code = she_b;
                    } else if (sym_num.indexOf("28") == 0) {
                        code = she_d;
                    } else if (sym_num.indexOf("30") == 0) {
                        code = she_e;
                    } else if (sym_num.indexOf("38") == 0) {
                        code = she_f;
                    } else if (sym_num.indexOf("39") == 0) {
                        code = she_g;
                    } else if (sym_num.indexOf("1") == 0) {
                        if (sym_num.indexOf("1599") == 0) {
                            code = she_i;
                        } else if (sym_num.indexOf("16") == 0) {
                            code = she_j;
                        } else {
                            code = she_k;
                        }
                    } else {
                        code = she_h;
                    }
                }

                // The remaining branches exist only to exclude their prefixes from this test.
                if (code == sha_g || code == she_g) {
                    result = true;
                }
            }

        }

        return result;
    }
}
