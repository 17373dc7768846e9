/*
 * Converts the app's exchange-prefixed symbols into query symbols. Fixed index aliases are matched
 * exactly first. Otherwise per-exchange prefix rules strip the prefix and add a suffix or a caret.
 * Input that is null or has an unrecognised prefix yields null.
 */
package com.calvinor.android.smartstock.utils;

import com.calvinor.android.smartstock.MarketUtils;

import java.util.HashMap;
import java.util.Map;

public final class SymbolUtils {
	/**
	 * This exact-match table is checked before any prefix rule. It is public and mutable, so
	 * entries added at runtime take precedence.
	 */
	public static Map<String, String> symbolAliases = new HashMap<String, String>();

	static {
		symbolAliases.put("INDEXDJX:.DJI", "^DJI");
		symbolAliases.put("INDEXNASDAQ:.IXIC", "^IXIC");
		symbolAliases.put("INDEXSP:.INX", "^GSPC");
		symbolAliases.put("INDEXFTSE:UKX", "UKXNUK.L");
		symbolAliases.put("INDEXEURO:PX1", "^FCHI");
		symbolAliases.put("INDEXDB:DAX", "^GDAXI");
		symbolAliases.put("TPE:TAIEX", "^TWII");
		symbolAliases.put("INDEXNIKKEI:NI225", "^N225");
	}

	/**
	 * @param symbol
	 * @return the query symbol, or null if none applies
	 */
	public static String toYahooSymbol(String symbol) {
		String querySymbol = null;
		if (symbol != null) {
			if (symbolAliases.containsKey(symbol)) {
				querySymbol = symbolAliases.get(symbol);
			} else {
				// Computed once for all prefix branches; for example, "SHA:" symbols get ".SS"
				// added to the stripped code.
				String s = MarketUtils.stripMarketPrefix(symbol);

				if (symbol.startsWith("NYSE:") || symbol.startsWith("NYSEAMEX:") || symbol.startsWith("NASDAQ:")) {
					querySymbol = s;
				} else if (symbol.startsWith("SHA:")) {
					querySymbol = s + ".SS";
				} else if (symbol.startsWith("SHE:")) {
					querySymbol = s + ".SZ";
				} else if (symbol.startsWith("HKG:")) {
					querySymbol = s + ".HK";
				} else if (symbol.equalsIgnoreCase("INDEXHANGSENG:HSCEI") || symbol.equalsIgnoreCase("INDEXHANGSENG:.HSCEI")) {
					querySymbol = "^HSCE";
				} else if (symbol.startsWith("INDEXHANGSENG:")) {
					// A leading dot in the code is replaced by the caret rather than kept after
					// it.
					querySymbol = s.startsWith(".") ? "^" + s.substring(1) : "^" + s;
				}
			}
		}

		return querySymbol;
	}

}
