/*
 * Contract for a market's symbol source: lists of top, index and sample symbols, a chart URL, and
 * a search URL whose response parseSearchResults turns into symbols.
 */
package com.calvinor.android.smartstock.index;

import com.calvinor.android.smartstock.model.SN;

import java.util.List;

public interface IndexSource {
    List<SN> getTopSymbols();

    List<SN> getIndexSymbols();

    String getChartUrl();

    String buildSearchUrl(String query);

    List<SN> parseSearchResults(String jsonData);
    
    List<SN> getSampleSymbols();
}
