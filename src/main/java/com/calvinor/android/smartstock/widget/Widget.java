/*
 * Shared base for the stock and portfolio home-screen widgets. Subclasses supply their service,
 * widget ids, URI prefix and preference prefix. This class turns system and app broadcasts into
 * per-widget update requests, limits how often redraws follow quote updates, and manages one
 * shared alarm broadcast that triggers refreshData. The alarm is cancelled only when no widget of
 * any of the four provider classes remains.
 */
package com.calvinor.android.smartstock.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.MarketUtils;

public abstract class Widget extends AppWidgetProvider {
   
    /**
     * The color fields are filled by subclasses such as PortfolioWidgetEnhanced.requestUpdate
     * before drawing; colorScheme holds the parsed COLOR preference.
     */
    public int colorScheme;
   
    public int colorUp;
   
    public int colorDown;
   
    public int colorNeutral;
   
    public int colorYellow;
   
    protected abstract void refreshData(Context context);
   
    protected abstract Class getServiceClass();
   
    protected abstract int[] getWidgetIds(Context context);
   
    protected abstract String getUriPrefix();
   
    protected abstract String getPreferencePrefix();
   
    /**
     * Redraws every widget of this class unless the last redraw was under 4000 ms ago, tracked per
     * class name in the default preferences. For example, prev 10000 and now 12500 differ by 2500,
     * so nothing happens. The time is stored before the requests go out, so a burst of quote
     * broadcasts causes one redraw.
     */
    public final void refreshIfDue(Context context) {
        String mark = getClass().getSimpleName();
        int[] ids = getWidgetIds(context);
        if (ids != null && ids.length > 0) {           
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = mark + "_update_time";
            long prev = prefs.getLong(key, 0);
            long now = System.currentTimeMillis();
            // skip if the widgets were refreshed less than 4 seconds ago
            if (now - prev >= 4000L) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(key, System.currentTimeMillis());
                PrefsEditorUtils.apply(editor);
                for (int appWidgetId : ids) {
                    requestUpdate(context, appWidgetId);
                }
            }
        }
    }
   
    /**
     * The default drawing path asks the subclass's service to update one widget. The action and id
     * go into the data URI so requests for different widgets stay distinct intents.
     */
    public void requestUpdate(Context context, int widgetId) {
       
        Intent intent = new Intent(context, getServiceClass());
        intent.setAction("UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse(getUriPrefix() + "UPDATE" + widgetId),
                String.valueOf(widgetId)));
        context.startService(intent);
    }   

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            SharedPreferences prefs = context.getSharedPreferences(getPreferencePrefix() + appWidgetId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            PrefsEditorUtils.apply(editor);           
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        Application app = (Application) context.getApplicationContext();
        String action = intent.getAction();
        // The alarm broadcast fetches fresh data, while the quote-result broadcasts only redraw,
        // subject to the throttle in refreshIfDue.
        if (action != null && action.equals(app.buildActionName("WIDGETS_QUOTES_UPDATE_REQUESTED"))) {
            refreshData(context);
        }
        if (action != null
                && (action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED"))
                || action.equals(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"))
                || action.equals(app
                .buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY")))) {
            refreshIfDue(context);
        }       
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int i = 0; i < appWidgetIds.length; ++i) {
            requestUpdate(context, appWidgetIds[i]);
        }
        scheduleNextUpdate(context);
    }
   
    /**
     * Always built from the same action and request code 0, so the PendingIntent made here matches
     * the one held by AlarmManager and cancel can remove it.
     */
    public static PendingIntent createQuotesUpdateIntent(Context context) {
        Application app = (Application)context.getApplicationContext();
        Intent intent = new Intent(app.buildActionName("WIDGETS_QUOTES_UPDATE_REQUESTED"));
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
       
    /**
     * Picks the later of two times: now plus WIDGET_SYMBOL_DATA_UPDATE_INTERVAL seconds (default
     * 30, so 30000 ms) and the market's next allowed fetch time. A next allowed time of 0 also
     * falls back to the interval. For example, now 1000000 with next allowed 1020000 gives
     * 1030000, while a next allowed time of 5000000 is kept. An RTC alarm does not wake a sleeping
     * device; it fires when the device next wakes.
     */
    public static void scheduleNextUpdate(Context context) {       
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);       
        Application app = (Application) context.getApplicationContext();
        long latestUpdateDate = app.watchlist.getQuotes().getLatestUpdateDate();       
        long interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(
                "WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", "30"))
                * 1000;
        long nextRealAllowedDate = MarketUtils.nextAllowedTime(context, latestUpdateDate, 1);
       
        long minDuePoint = System.currentTimeMillis() + interval;
        long updateTime = nextRealAllowedDate;
        if (updateTime == 0 || updateTime <= minDuePoint){
            updateTime = minDuePoint;
        }
        new StringBuilder("Widget : SCHECUAL RUN in ").append((updateTime - System.currentTimeMillis()) / (1000 * 60)).append(" mins");
       
        PendingIntent pi = createQuotesUpdateIntent(context);
        // Removes any earlier alarm for the same broadcast before the new time is set.
        mgr.cancel(pi);
        mgr.set(AlarmManager.RTC, updateTime, pi);
    }
    
    /**
     * Builds a PendingIntent that starts the subclass's service for one widget and action. The
     * data URI keeps intents for different actions and ids apart despite the shared request code.
     */
    public final PendingIntent createServiceIntent(Context c, String action, int appWidgetId) {
        Intent intent = new Intent(c, getServiceClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse(getUriPrefix() + action + appWidgetId),
                String.valueOf(appWidgetId)));
        return PendingIntent.getService(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDisabled(Context context) {
       
        super.onDisabled(context);
       
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] widgets4_2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, PortfolioWidget.class));
        int[] widgets4_4Ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                PortfolioWidget_4_4.class));
        int[] stockWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StockWidget.class));
        int[] enhancedWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                PortfolioWidgetEnhanced.class));
       
        if ((widgets4_2Ids == null || widgets4_2Ids.length == 0) &&
            (widgets4_4Ids == null || widgets4_4Ids.length == 0) &&
            (stockWidgetIds == null || stockWidgetIds.length == 0) &&
            (enhancedWidgetIds == null || enhancedWidgetIds.length == 0))
        {
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = createQuotesUpdateIntent(context);
            mgr.cancel(pi);
        }
    }
}
