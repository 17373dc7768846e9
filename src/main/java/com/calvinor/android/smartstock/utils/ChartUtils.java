/*
 * Builds the chart image URL for a stock symbol and range code, and says how long a chart for that
 * range may be cached. buildChartUrl calls isChartServerEnabled to pick either the Google Finance
 * chart address or the app's own server. It then adds a size parameter based on screen density.
 * chartCacheDuration uses the same range codes.
 */
package com.calvinor.android.smartstock.utils;

import android.content.Context;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.smartstock.Application;

public final class ChartUtils {
    public static boolean isChartServerEnabled(Context context) {
        // "false" is passed as the default, and any other value except "true" in any letter case
        // turns the chart server off.
        String chartWithServer = ((Application) context.getApplicationContext()).getConfig("chart_with_server", "false");
        return chartWithServer.equalsIgnoreCase("true");
    }

    /**
     * rangeIndex is a range code from 0 to 4 (1d, 5d, 1M, 1Y, max), not a count of days; any other value
     * leaves p empty.
     */
    public static String buildChartUrl(Context context, String symbol, int rangeIndex) {
        try {
            String chartUrl = null;
            String imgLink = "";
            String range = "";
            if (rangeIndex == 0) {
                range = "1d";
            } else if (rangeIndex == 1) {
                range = "5d";
            } else if (rangeIndex == 2) {
                range = "1M";
            } else if (rangeIndex == 3) {
                range = "1Y";
            } else if (rangeIndex == 4) {
                range = "max";
            }
            // This link is the default result, and it is replaced below when the chart server is
            // on; only the server link URL-encodes the symbol.
            imgLink = "http://www.google.com/finance/chart?cht=o&ebp=1&q=" + symbol
                    + "&p=" + range;
            AbsApplication app = (Application) context.getApplicationContext();
            if (isChartServerEnabled(context)) {
                imgLink = app.appHelper.getServerUrl() + "/smartstock/chart?q=" + Application.urlEncode(symbol)
                        + "&p=" + range;
            }
            // Low density takes priority over the app's isHighDensity flag. Low density adds
            // chs=l, high density adds chs=m, and any other screen gets no size parameter.
            if (DisplayUtils.isLowDensity(context)) {
                chartUrl = imgLink + "&chs=l";
            } else {
                if (app.isHighDensity) {
                    chartUrl = imgLink + "&chs=m";
                } else {
                    chartUrl = imgLink;
                }
            }
            return chartUrl;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The result is in milliseconds. Code 0 gives 180,000 (3 min), 1 gives 21,600,000 (6 h), 2
     * gives 172,800,000 (2 days), every code from 3 up gives 864,000,000 (10 days), and negative
     * codes give 0.
     */
    public static long chartCacheDuration(int rangeIndex) {
        if (rangeIndex == 0) {
            return 3 * 60 * 1000;
        } else if (rangeIndex == 1) {
            return 6 * 60 * 60 * 1000;
        } else if (rangeIndex == 2) {
            return 2 * 24 * 60 * 60 * 1000;
        } else if (rangeIndex >= 3) {
            return 10 * 24 * 60 * 60 * 1000;
        } else {
            return 0;
        }
    }
}
