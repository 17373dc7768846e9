/*
 * Reuses the China source's symbol lists, search URL and parser, all final there, and replaces
 * only the sample symbols and the chart. The chart defaults to an external chart URL for HSI and
 * HSCEI and switches to the app's own chart server when ChartUtils reports it enabled.
 */
package com.calvinor.android.smartstock.index;

import android.content.Context;

import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.utils.ChartUtils;

import java.util.ArrayList;
import java.util.List;

public final class HongKongIndexSource extends ChinaIndexSource {
    public HongKongIndexSource(Context context) {
        super(context);
    }
    
    public final List<SN> getSampleSymbols() {
        List<SN> list = new ArrayList<SN>();
        list.add(new SN("", ""));
        list.add(new SN("", ""));
        list.add(new SN("", ""));
        return list;
    }

    public final String getChartUrl() {
        // The q value is the percent-encoded pair "INDEXHANGSENG:HSI,INDEXHANGSENG:HSCEI" over a
        // 24-hour range.
        String chart_url = "http://www.google.com/finance/chart?cht=c&q=INDEXHANGSENG%3AHSI%2CINDEXHANGSENG%3AHSCEI&tlf=24h&auto=1";
        
        if(ChartUtils.isChartServerEnabled(context)){
            // Same symbol pair as the default, with p=1d for a one-day chart.
            chart_url = app.appHelper.getServerUrl()
                    + "/smartstock/chart?q=INDEXHANGSENG%3AHSI%2CINDEXHANGSENG%3AHSCEI&p=1d";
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
}
