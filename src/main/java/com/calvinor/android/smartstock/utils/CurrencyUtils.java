/*
 * Builds lists of Currency rates from two sources and looks up pairs and flag icons in them.
 * parseRates pairs newline-separated rate text with currency ids by position. loadCachedCurrencies
 * rebuilds a list from a JSON array stored in the "currencies" preferences file, and
 * getLastUpdated reads a timestamp from the same file. findCurrency searches either kind of list
 * for a pair id. getFlagResource maps an index in CURRENCY_CODES order to a flag drawable.
 */
package com.calvinor.android.smartstock.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvinor.android.smartstock.model.Currency;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyUtils {

    /**
     * Positions in this array line up with the cases in getFlagResource, so reordering one means
     * reordering the other.
     */
    public static final String[] CURRENCY_CODES = {
        "USD", "EUR", "CNY", "GBP", "JPY", "RUB", "AUD", "CAD", "KRW", "HKD", "TWD" ,
        "CHF", "SGD", "NZD", "INR", "BRL", "THB", "IDR", "SAR", "ZAR", "DKK", "ILS", 
        "SEK", "MYR", "NOK"
    };

    public static List<Currency> parseRates(List<String> currencies, String rates) {
        String[] rateLines = rates.split("\\n");
        // Only as many entries are built as both the id list and the text lines have; with 3 ids
        // and 2 lines, 2 currencies come back and the extra id is dropped.
        int count = Math.min(currencies.size(), rateLines.length);
        List<Currency> rateList = new ArrayList<Currency>();
        for (int i = 0; i < count; i++) {
            String rateStr = rateLines[i].trim();
            double rate = 1;
            try {
                // Commas are stripped so "1,234.5" parses as 1234.5; a line that still fails to
                // parse keeps rate 1 instead of aborting the whole list.
                rate = Double.parseDouble(rateStr.replaceAll(",", ""));
            }
            catch (Exception e) {
            }
            String name = currencies.get(i);
            rateList.add(new Currency(name, rate));
        }
        return rateList;
    }

    public static long getLastUpdated(Context context){
        SharedPreferences prefs = context.getSharedPreferences("currencies", Context.MODE_PRIVATE);
        // Returns 0 when no date has been stored.
        return prefs.getLong("date", 0);
    }

    public static List<Currency> loadCachedCurrencies(Context context){
        List<Currency> result = new ArrayList<Currency>();
        SharedPreferences prefs = context.getSharedPreferences("currencies", Context.MODE_PRIVATE);
        String contents = prefs.getString("result", null);
        // Each element needs a string "id" and a number "rate"; bad JSON or any malformed element
        // yields null rather than a partial list, null also means nothing is cached, and an empty
        // array gives an empty list.
        if(contents != null){
            try{
                JSONArray array = new JSONArray(contents);
                for(int i =0; i < array.length(); i++){
                    JSONObject obj = array.getJSONObject(i);

                    result.add(new Currency(obj.getString("id"),
                            obj.getDouble("rate")));
                }
                return result;
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Currency findCurrency(List<Currency> currencies, String from,
            String to) {
        if (currencies == null || currencies.size() == 0) {
            return null;
        }

        // With from "USD" and to "EUR", the ids sought are "USDEUR" and "EURUSD"; the first
        // element matching either one wins, and an inverse match is returned as a reversed copy.
        final String matchingFrom = from + to;
        final String matchingTo = to + from;

        for (Currency c : currencies) {
            if (c.getId().equals(matchingFrom)) {
                return c;
            } else if (c.getId().equals(matchingTo)) {
                return c.getReversedCopy();
            }
        }
        return null;
    }

    public static int getFlagResource(int currencyResourceIndex){
        switch(currencyResourceIndex){
         case 0:
			return R.drawable.flag_us;
         case 1:
			return R.drawable.flag_eu;
         case 2:
			return R.drawable.flag_china;
         case 3:
			return R.drawable.flag_uk;
         case 4:
			return R.drawable.flag_japan;
         case 5:
			return R.drawable.flag_russia;
         case 6:
			return R.drawable.flag_aus;
         case 7:
			return R.drawable.flag_canada;
         case 8:
			return R.drawable.flag_korea;
         case 9:
			return R.drawable.flag_hk;
         case 10:
			return R.drawable.flag_tw;
         case 11:
			return R.drawable.flag_swiss;
         case 12:
			return R.drawable.flag_sg;
         case 13:
			return R.drawable.flag_nz;
         case 14:
			return R.drawable.flag_india;
         case 15:
			return R.drawable.flag_brazil;
         case 16:
			return R.drawable.flag_thailand;
         case 17:
			return R.drawable.flag_indonesia;
         case 18:
			return R.drawable.flag_sandi;
         case 19:
			return R.drawable.flag_southafrica;
         case 20:
			return R.drawable.flag_denmark;
         case 21:
			return R.drawable.flag_israel;
         case 22:
			return R.drawable.flag_sweden;
         case 23:
			return R.drawable.flag_malaysia;
         case 24:
			return R.drawable.flag_norway;
        // Indices outside 0 to 24 fall back to the China flag.
        default:
			return R.drawable.flag_china;
        }
    }

}
