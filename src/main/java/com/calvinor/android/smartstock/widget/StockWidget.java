/*
 * Provider for single-symbol widgets. Each instance stores one SYMBOL in its own
 * "stock_widget_preference_<id>" file and is drawn by StockWidgetUpdateService. refreshData
 * gathers the symbols of all placed instances into one request to SymbolUpdateService and then
 * schedules the next alarm; the base class calls it when the scheduled broadcast arrives.
 */
package com.calvinor.android.smartstock.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvinor.android.smartstock.service.StockWidgetUpdateService;
import com.calvinor.android.smartstock.service.SymbolUpdateService;

public class StockWidget extends Widget {
   
    @Override
    protected final String getPreferencePrefix(){
        return "stock_widget_preference_";
    }
       
    @Override
    protected final String getUriPrefix(){
        return "smartstockwidget://stockwidget/id/#";
    }

    @Override
    protected final Class getServiceClass() {
        return StockWidgetUpdateService.class;
    }

    @Override
    protected final int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(
                new ComponentName(context, StockWidget.class));
    }   
   
    /**
     * Symbols are joined with a trailing comma, so widgets on A and B give "A,B,". Widgets without
     * a symbol are skipped, and no service starts when none remain. The next update is scheduled
     * even then, which keeps the alarm cycle going.
     */
    @Override
    protected final void refreshData(Context context) {
        int[] ids = getWidgetIds(context);
        if (ids != null) {
            StringBuffer symbols = new StringBuffer();
            for (int appWidgetId : ids) {
                SharedPreferences prefs = context.getSharedPreferences("stock_widget_preference_" + appWidgetId, Context.MODE_PRIVATE);
                String symbol = prefs.getString("SYMBOL", null);
                if (!TextUtils.isEmpty(symbol)) {
                    symbols.append(symbol + ",");
                }
            }
            String s = symbols.toString();
            if (s.length() > 0) {
                new StringBuilder("Fire SymbolUpdateService from [").append(getClass().getSimpleName()).append("] ")
                        .append(s);
                Intent intent = new Intent(context, SymbolUpdateService.class);
                Bundle b = new Bundle();
                b.putString("symbols", s);
                intent.putExtras(b);
                context.startService(intent);
            }
        }       
        scheduleNextUpdate(context);       
    }

}
