/*
 * Serves regions outside the China sources: the top list comes from the user's saved launcher
 * items or, when none are saved, from the region reported by MarketUtils. Search goes to a
 * regional finance match endpoint chosen by the same region code, and its reply is cleaned and has
 * names translated before becoming SN entries. getChartUrl is built from getTopSymbols, so changes
 * to saved preferences or region change the chart too. getIndexSymbols always returns an empty
 * list here.
 */
package com.calvinor.android.smartstock.index;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.utils.ResponseCleaner;
import com.calvinor.android.smartstockinter.translate.NameTranslator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GlobalIndexSource implements IndexSource {

    public Context context;
    
    /**
     * The cast throws ClassCastException if the application context is not an Application.
     */
    Application app;

    public GlobalIndexSource(Context context) {
        this.context = context;
        app = ((Application) context.getApplicationContext());

    }

    /**
     * Always a new, empty list for this source.
     */
    public final List<SN> getIndexSymbols() {
        List<SN> list = new ArrayList<SN>();
        return list;
    }

    public final List<SN> getSampleSymbols() {
        List<SN> list = new ArrayList<SN>();
        list.add(new SN("INDEXDJX:.DJI", ""));
        list.add(new SN("INDEXTSI:OSPTX", ""));
        list.add(new SN("INDEXNIKKEI:NI225", ""));
        list.add(new SN("INDEXEURO:PX1", ""));
        list.add(new SN("SHA:000001", ""));
        list.add(new SN("INDEXBOM:SENSEX", "BSE SENSEX"));
        list.add(new SN("INDEXASX:XJO", ""));
        list.add(new SN("", "KOSPI"));
        return list;
    }

    /**
     * Default shared preferences are read on each call, so edits to the saved items take effect
     * without rebuilding this object.
     */
    public final List<SN> getTopSymbols() {
        List<SN> list = new ArrayList<SN>();

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String launcher_items = sharedPreferences.getString("LAUNCHER_ITEMS",
                "");

        if (!TextUtils.isEmpty(launcher_items)) {
            int i = 0;
            // Saved items are one entry per line; only lines that split into exactly two fields
            // (symbol, then name) are used, and at most three are taken.
            String[] items = launcher_items.split("\n");

            for (String item : items) {
                String[] fields = item.split("");

                if (fields.length == 2) {
                    list.add(new SN(fields[0], fields[1]));

                    // The counter counts only accepted lines, so skipped lines don't use up the
                    // limit of three.
                    if (++i == 3) {
                        break;
                    }
                }
            }

        } else {
            // Region lists run from one to four symbols; a region code that matches none of the
            // names gives an empty list.
            String regionCode = MarketUtils.getRegionCode(context);

            if (!regionCode.equals("") && !regionCode.equals("")) {
                if (regionCode.equals("Canada")) {
                    list.add(new SN("INDEXTSI:OSPTX", ""));
                    list.add(new SN("INDEXTSI:JX", "TSX Venture"));
                    list.add(new SN("INDEXDJX:.DJI", "Dow Jones"));
                    list.add(new SN("INDEXSP:.INX", ""));
                } else if (regionCode.equals("China")) {
                    list.add(new SN("SHA:000001", ""));
                    list.add(new SN("SHE:399001", ""));
                } else if (regionCode.equals("Hong Kong")) {
                    list.add(new SN("INDEXHANGSENG:HSI", ""));
                    list.add(new SN("INDEXHANGSENG:HSCEI", "恒生國企指數"));

                } else if (regionCode.equals("Japan")) {
                    list.add(new SN("INDEXNIKKEI:NI225", ""));
                } else if (regionCode.equals("India")) {
                    list.add(new SN("INDEXBOM:SENSEX", "SENSEX"));
                } else if (regionCode.equals("Australia")) {
                    list.add(new SN("INDEXASX:XJO", ""));
                } else if (regionCode.equals("Korea")) {
                    list.add(new SN("", "KOSPI"));
                }

            } else {
                // This fallback is three US index symbols: .DJI, .INX and .IXIC.
                list.add(new SN("INDEXDJX:.DJI", "Dow Jones"));
                list.add(new SN("INDEXSP:.INX", ""));
                list.add(new SN("INDEXNASDAQ:.IXIC", ""));

            }
        }

        return list;
    }

    /**
     * Calls getTopSymbols, so it follows the same preference and region rules.
     */
    public final String getChartUrl() {
        String symbols = "";
        List<SN> top_symbols = getTopSymbols();
        int size = top_symbols.size();
        
        // A four-item list only comes from the Canada region branch, since saved items stop at
        // three; it is cut to its first two, e.g. "INDEXTSI:OSPTX,INDEXTSI:JX".
        if(size == 4) {
            size = 2;
        }

        // Joins symbols with commas and no trailing comma, e.g. three items give "a,b,c".
        for (int i = 0; i < size; i++) {
            symbols = symbols + top_symbols.get(i).getSymbol();

            if (i < size - 1) {
                symbols = symbols + ",";
            }
        }

        // The joined list is RFC 3986 encoded, so the colons and commas become percent escapes.
        String chart_url = "" + HttpClient.encodeRfc3986(symbols);

        if(DisplayUtils.isSmallScreen(context)) {
            chart_url += "";
        } else {
            if(app.isHighDensity) {
                chart_url += "";
            }
        }

        return chart_url;

    }

    /**
     * Region codes are compared ignoring case; the China branch also asks for simplified Chinese
     * results, and any region not listed gets the generic endpoint.
     */
    public final String buildSearchUrl(String query) {
        String url;

        query = HttpClient.encodeRfc3986(query);

        String regionCode = MarketUtils.getRegionCode(context);

        if (regionCode.equalsIgnoreCase("")) {
            url = "http://www.google.co.uk/finance/match?matchtype=matchall&q="
                    + query;
        } else if (regionCode.equalsIgnoreCase("Canada")) {
            url = "http://www.google.ca/finance/match?matchtype=matchall&q="
                    + query;
        } else if (regionCode.equalsIgnoreCase("China")) {
            url = "http://www.google.com.hk/finance/match?hl=zh-CN&matchtype=matchall&q="
                    + query;
        } else if (regionCode.equalsIgnoreCase("Hong Kong")) {
            url = "http://www.google.com.hk/finance/match?matchtype=matchall&q="
                    + query;
        } else {
             url = "http://www.google.com/finance/match?matchtype=matchall&q=" + query;
        }

        return url;
    }

    /**
     * The reply must become a JSON object with a "matches" array once ResponseCleaner has run on
     * it.
     */
    public final List<SN> parseSearchResults(String jsonData) {
        List<SN> list = new ArrayList<SN>();
        try {
            jsonData = ResponseCleaner.clean(jsonData);
            JSONObject json_obj = new JSONObject(jsonData);
            JSONArray json_array = json_obj.getJSONArray("matches");

            if (json_array != null) {
                int i = 0;

                for (i = 0; i < json_array.length(); i++) {
                    JSONObject json_item = json_array.getJSONObject(i);

                    String s = json_item.optString("");
                    // The display name goes through NameTranslator before the empty and FTSE
                    // checks, so those checks see the translated text.
                    String e = NameTranslator.translate(json_item.optString(""));
                    String t = json_item.optString("");

                    // Entries need non-empty s and t; e may be empty and still be added as the
                    // name.
                    if (!StringUtils.isEmpty(s) && !StringUtils.isEmpty(t)) {
                        String s_lower = s.toLowerCase();
                        // Entries whose s, t or translated name match these FTSE checks are
                        // skipped.
                        if (s_lower.contains("") || s_lower.contains("ftse")
                                || t.contains("FTSE")
                                || e.contains("FTSE")) {
                            continue;
                        }

                        // The symbol is built as s:t, with the translated text as its name.
                        list.add(new SN(s + ":" + t, e));
                    }
                }
            }

        } catch (Exception ex) {
        }

        // Any exception ends parsing early, returning the entries collected before it.
        return list;
    }
}
