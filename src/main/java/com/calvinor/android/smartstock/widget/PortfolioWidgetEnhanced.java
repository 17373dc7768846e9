/*
 * Drives the portfolio list widget variant that shows one chosen portfolio's positions in a remote
 * list, under a header with a market index quote the user can cycle through. Taps in the header
 * and on list items come back to onReceive as broadcasts: REFRESH reloads data, CLICK_ITEM opens
 * the position details screen with a back stack, and SWITCH_INDEX moves a per-widget INDEX
 * preference forward and redraws. requestUpdate builds the whole RemoteViews in process. It reads
 * the per-widget preference file "widget_preference_<id>", the default preferences and the
 * application's cached quotes, and it binds the list to PortfolioWidgetEnhancedUpdateService
 * through a remote adapter intent.
 */
package com.calvinor.android.smartstock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.LruCache;
import android.widget.RemoteViews;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.activity.PortfolioTwoPanesActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivityDummyParentTwoPanes;
import com.calvinor.android.smartstock.index.ChinaIndexSource;
import com.calvinor.android.smartstock.index.HongKongIndexSource;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.service.PortfolioWidgetEnhancedUpdateService;
import com.calvinor.android.smartstock.service.PortfolioWidgetUpdateService;
import com.calvinor.android.smartstock.utils.LocaleUtils;
import com.calvinor.android.smartstockcn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PortfolioWidgetEnhanced extends PortfolioWidget {

    /**
     * Finds the portfolio whose name equals the widget's PORTFOLIO preference and returns the
     * first match in the data store's order. It returns null when the preference is unset or no
     * portfolio has that name, and callers then leave the name label as it is.
     */
    public static PortfolioV2 findPortfolio(Context context, SharedPreferences prefs) {
        String portfolioName = prefs.getString("PORTFOLIO", null);
        if (portfolioName != null) {
            for (PortfolioV2 pf : ((Application) context.getApplicationContext()).dataStore.getPortfolios()) {
                if (pf.getName().equals(portfolioName)) {
                    return pf;
                }
            }
        }
        return null;
    }

    @Override
    protected final Class getServiceClass(){
        return PortfolioWidgetEnhancedUpdateService.class;
    }
    
    @Override
    protected final int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(
                new ComponentName(context, PortfolioWidgetEnhanced.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the quote-update and scheduled-refresh broadcasts first; this
        // class then handles its own widget actions.
        super.onReceive(context, intent);

        String action = intent.getAction();
               
        if (action != null) {
            if (action.equals("REFRESH")) {
                refreshData(context);
            }
            if (action.equals("CLICK_ITEM")) {
                // Symbol and name are copied from the extras of the clicked broadcast and passed
                // to the details screen under the same keys.
                Intent i = new Intent(context, PositionDetailsActivity.class);
                i.setAction(context.getApplicationContext().getPackageName() + ".action.SHOW_DETAIL");
                Bundle b = new Bundle();
                b.putString("symbol", intent.getStringExtra("symbol"));
                b.putString("name", intent.getStringExtra("name"));
                i.putExtras(b);
                // The parent stack follows the portfolio screen the application uses. The two-pane
                // layout goes through a dummy parent activity, and any other layout uses the
                // details activity's own declared parent, so Back from details lands on the
                // matching portfolio screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                if (Application.getPortfolioActivityClass((Application) context.getApplicationContext()) == PortfolioTwoPanesActivity.class){
                    stackBuilder.addParentStack(PositionDetailsActivityDummyParentTwoPanes.class);
                } else{
                    stackBuilder.addParentStack(PositionDetailsActivity.class);
                }
                stackBuilder.addNextIntent(i);
                stackBuilder.startActivities();
               
            }
            if (action.equals("SWITCH_INDEX")) {
                int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                SharedPreferences prefs = context.getSharedPreferences("widget_preference_" + widgetId, Context.MODE_PRIVATE);                    
                List<? extends SN> indexItems = getIndexItems(context,prefs);
                // INDEX is a position in the list from getIndexItems, so it only means the same
                // index while that list keeps its content and order.
                int currentIndex = prefs.getInt("INDEX", 0);
                // This may redraw every widget of this class if the last redraw was long enough
                // ago; the tapped widget is redrawn below in any case.
                refreshIfDue(context);
                currentIndex++;
                // Wraps to the start once the index passes the last item. With three items, 2
                // becomes 3, and 3 + 1 > 3 resets it to 0; with an empty list the result is also
                // 0.
                if (currentIndex + 1 > indexItems.size()) {
                    currentIndex = 0;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("INDEX", currentIndex);
                PrefsEditorUtils.apply(editor);             
                // Redraws only the tapped widget, using the INDEX just written.
                requestUpdate(context, widgetId);                   
            }       
        }
    }   

    /**
     * Builds the ordered list of index symbols that the header cycles through. The list is empty
     * in the international edition or when INDEX_ZONE_SHOW is off. Otherwise the China indices are
     * always included, and the main edition adds the Hong Kong indices, first for traditional
     * Chinese locales and last for any other locale.
     */
    private static List<? extends SN> getIndexItems(Context context, SharedPreferences prefs){
        context.getApplicationContext();
        List<SN> details = new ArrayList<SN>();
        if (!Edition.isInterEdition(context)){
            boolean zoneAll = prefs.getBoolean("INDEX_ZONE_SHOW", true);
            boolean defaultEdition = Edition.isMainEdition(context);
            boolean traditionalLang = LocaleUtils.isTraditionalChinese(context);
            if (zoneAll){
                if (defaultEdition && traditionalLang){
                    details.addAll(new HongKongIndexSource(context).getIndexSymbols());
                }
                details.addAll(new ChinaIndexSource(context).getIndexSymbols());
                if (defaultEdition && !traditionalLang){
                    details.addAll(new HongKongIndexSource(context).getIndexSymbols());
                }
            }
        }
        return details;
    }

    /**
     * Builds a broadcast back to this provider that carries the action and the widget id. The data
     * URI embeds both because PendingIntents are matched on action and data but not on extras.
     * With the shared request code 0 and FLAG_UPDATE_CURRENT, equal data for two widgets would
     * give them one PendingIntent, and the later widget id would overwrite the earlier.
     */
    private static PendingIntent createBroadcastIntent(Context c, String action, int appWidgetId) {

        Intent intent = new Intent(c, PortfolioWidgetEnhanced.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse("smartstockwidget://widget/id/#" + action
                + appWidgetId), String.valueOf(appWidgetId)));
        return PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
       
    /**
     * Draws the widget directly instead of starting a service as the base class does. The colors
     * are loaded first because the index quote coloring below reads them. The list rows come from
     * the adapter intent and are reloaded by notifyAppWidgetViewDataChanged at the end.
     */
    @Override
    public final void requestUpdate(Context context, int appWidgetId) {
        Intent intent = new Intent(context, PortfolioWidgetEnhancedUpdateService.class);
        intent.setAction("UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the intent's own URI form as its data makes the adapter intent differ for each
        // widget id, since intent equality ignores extras; without it, all widgets could bind to
        // one list adapter.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // COLOR is stored as a string, and a value that is not an integer makes parseInt throw and
        // stops the update.
        colorScheme = Integer.parseInt(prefs.getString("COLOR", "0"));
        colorUp = context.getResources().getColor(R.color.up_red);
        colorYellow = context.getResources().getColor(R.color.up_yellow);
        colorDown = context.getResources().getColor(R.color.down_green);
        colorNeutral = context.getResources().getColor(R.color.black);       
        RemoteViews rv = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.portfolio_widget_enhanced);
        // From here on, prefs is the per-widget file, which supplies the colors, the portfolio
        // name and the index settings.
        prefs = context.getSharedPreferences("widget_preference_" + appWidgetId, Context.MODE_PRIVATE);            
        PortfolioWidgetUpdateService.applyColors(rv, prefs);
        PortfolioV2 portfolio = findPortfolio(context, prefs);
        if (portfolio != null){
            rv.setTextViewText(R.id.portfolioText,portfolio.getName());
        }
        long latestUpdate = ((Application) context.getApplicationContext()).watchlist.getQuotes()
                .getLatestUpdateDate();
        Date updateDate = new Date(latestUpdate);
        // The label is cleared first so that a timestamp of 0 leaves it empty instead of showing a
        // formatted epoch time.
        rv.setTextViewText(R.id.loadingText, "");
        if (latestUpdate > 0) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");           
            rv.setTextViewText(R.id.loadingText, context.getString(R.string.updateTime) + " " + dateFormat.format(updateDate));
        }        
        if (!Edition.isInterEdition(context)){
            List<? extends SN> indexItems = getIndexItems(context,prefs);
            int currentIndex = prefs.getInt("INDEX", 0);
            LruCache<String, SimpleQuote> items = ((Application) context.getApplicationContext()).watchlist.getQuotes().getItems();
            if (indexItems.size() > 0) {
                // A stored index can point past the end of the list if the list has become
                // shorter; it then falls back to the first item, so INDEX 4 with three items shows
                // item 0.
                if (currentIndex > indexItems.size() - 1){
                    currentIndex = 0;
                }
                SN sn = indexItems.get(currentIndex);
                // Only the first two characters of the index name fit the label. As in
                // PortfolioWidgetUpdateService, a shorter name (the index names are empty in this
                // build) leaves the label unset instead of failing the update.
                try {
                    rv.setTextViewText(R.id.topLabel, sn.name.substring(0, 2) + ":");
                } catch (Exception e) {
                }
                // Quotes come from the watchlist cache, keyed by symbol; when a quote is missing,
                // the value text is left empty.
                SimpleQuote q = items.get(sn.symbol);
                int valueColor = colorNeutral;
                if (q == null) {
                    valueColor = colorNeutral;
                } else if (q.getMargin() == 0) {
                    valueColor = colorNeutral;
                } else if (q.getMargin() > 0) {
                    if (colorScheme == 0){
                        valueColor = colorDown;
                    } else if (colorScheme == 1){
                        valueColor = colorUp;
                    } else{
                        valueColor = colorDown;
                    }
                } else if (q.getMargin() < 0) {
                    if (colorScheme == 0){
                        valueColor = colorUp;
                    } else if (colorScheme == 1){
                        valueColor = colorDown;
                    } else{
                        valueColor = colorYellow;
                    }
                } else {
                    valueColor = 0;
                }
                if (q != null) {
                    rv.setTextViewText(R.id.topValue, q.getFormattedPrice() + " (" + q.getFormattedMarginPct() + ")");
                    rv.setTextColor(R.id.topValue, valueColor);                     
                } else {
                    rv.setTextViewText(R.id.topValue, "");                  
                }
            } else {
                rv.setTextViewText(R.id.topLabel, "");
                rv.setTextViewText(R.id.topValue, "");              
            }
            // The right header bar is only wired to cycle indices outside the international
            // edition, matching the index text set above.
            rv.setOnClickPendingIntent(R.id.rightTopBar,
                    createBroadcastIntent(context, "SWITCH_INDEX", appWidgetId));          
        }
        rv.setOnClickPendingIntent(R.id.leftTopBar,
                createBroadcastIntent(context, "REFRESH", appWidgetId));

        // Each row's click becomes a CLICK_ITEM broadcast built from this template plus the row's
        // fill-in extras, and onReceive handles it.
        rv.setPendingIntentTemplate(R.id.list, createBroadcastIntent(context, "CLICK_ITEM",
                appWidgetId));
        rv.setRemoteAdapter(appWidgetId, R.id.list, intent);
        rv.setEmptyView(R.id.list, android.R.id.empty);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        // updateAppWidget alone does not make an already bound list fetch its rows again, so the
        // data-changed notice after it forces the list to reload.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
    }
       
}
