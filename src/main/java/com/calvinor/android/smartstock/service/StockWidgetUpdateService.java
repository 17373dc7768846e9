/*
 * Renders a single-stock home-screen widget and handles taps on it. Each intent names a widget id.
 * The service reads that widget's "stock_widget_preference_" preferences for the symbol and for
 * text and background colors, and takes the quote from the application's watchlist. A "DETAILS"
 * action opens the position details screen with a built back stack. "INIT" and "UPDATE" rebuild
 * the widget's views and push them through AppWidgetManager, with a click handler that sends
 * "DETAILS" back to this service. ColorableService colors are reloaded on every intent, so a
 * changed scheme applies on the next update.
 */
package com.calvinor.android.smartstock.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.PortfolioTwoPanesActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivityDummyParentTwoPanes;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.widget.StockWidget;
import com.calvinor.android.smartstockcn.R;

public class StockWidgetUpdateService extends ColorableService {

    int textColor = 0xff323232;

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        loadColors();
        try {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Without the extra the id defaults to 0. Null extras throw here, and the catch leaves
            // the widget unchanged.
            int widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            SharedPreferences prefs = getSharedPreferences(
                    "stock_widget_preference_" + widgetId,
                    Context.MODE_PRIVATE);
            RemoteViews row = new RemoteViews(getApplicationContext()
                    .getPackageName(), R.layout.stock_widget);
            PreferenceManager.getDefaultSharedPreferences(this);
            String symbol = prefs.getString("SYMBOL", "SHA:600001");
            SimpleQuote simpleQuote = ((Application) getApplication()).watchlist
                    .getQuotes().getItems().get(symbol);
            // This default text color differs from the one used when the field is first set.
            textColor = prefs.getInt("TEXT_COLOR", 0xffbebebe);
            // A null action throws here and is swallowed by the catch, so nothing happens.
            if (action.equals("DETAILS")) {
                Intent i = new Intent(getBaseContext(),
                        PositionDetailsActivity.class);
                Bundle b = new Bundle();
                b.putString("symbol", symbol);
                if (simpleQuote != null) {
                    b.putString("name", simpleQuote.getName());
                }
                i.setAction(getApplicationContext().getPackageName()
                    + ".action.SHOW_DETAIL");
                i.putExtras(b);

                final Application application = ((Application) getApplication());
                final TaskStackBuilder taskStackBuilder = TaskStackBuilder
                        .create(application);
                // The parent stack depends on which portfolio activity is in use, so Back from the
                // details screen returns to the matching portfolio screen.
                if (Application
                        .getPortfolioActivityClass(application) == PortfolioTwoPanesActivity.class) {
                    taskStackBuilder
                    .addParentStack(PositionDetailsActivityDummyParentTwoPanes.class);
                } else {
                    taskStackBuilder.addParentStack(PositionDetailsActivity.class);
                }
                taskStackBuilder.addNextIntent(i);
                taskStackBuilder.startActivities();
            } else {
                // Any action other than these skips filling the views. The widget is still updated
                // below, with the bare layout and the click handler.
                if (action.equals("INIT") || action.equals("UPDATE")) {
                    int bkColor = prefs.getInt("COLOR", 0x955678ff);
                    row.setInt(com.calvinor.android.common.R.id.root, "setBackgroundColor", bkColor);
                    row.setInt(R.id.bottomBar, "setBackgroundColor", bkColor);
                    row.setInt(R.id.topBar, "setBackgroundColor", bkColor);

                    // The alarm icon is shown only when the data store holds an alarm for this
                    // symbol.
                    row.setViewVisibility(R.id.alarm,
                            ((Application) getApplication()).dataStore.hasAlarm(symbol) ? View.VISIBLE
                                    : View.GONE);

                    row.setTextColor(R.id.name, textColor);
                    row.setTextColor(R.id.symbol, textColor);
                    row.setTextColor(R.id.margin, textColor);
                    row.setTextColor(R.id.marginPct, textColor);
                    row.setTextColor(R.id.price, textColor);
                    // With no quote for the symbol, the name, price and change fields keep the
                    // layout's contents and only take the text color.
                    if (simpleQuote != null) {
                        row.setTextViewText(R.id.name, simpleQuote.getName());
                        row.setTextViewText(R.id.symbol,
                                MarketUtils.stripMarketPrefix(symbol));
                        final int marginColor = getMarginColor(simpleQuote);
                        // A halted quote shows the status text, followed by yesterday's price when
                        // that price is positive. The margin fields and the arrow are not set.
                        if (simpleQuote != null && simpleQuote.stopped()) {
                            String status = getString(R.string.status_tp);
                            if (simpleQuote.getyPrice() > 0) {
                                row.setTextViewText(R.id.price,
                                        status + " " + simpleQuote.getFormattedYPrice());
                            } else {
                                row.setTextViewText(R.id.price, status);
                            }
                        } else {
                            row.setTextViewText(R.id.price, simpleQuote.getFormattedPrice());
                            row.setTextViewText(R.id.margin,
                                    simpleQuote.getFormattedMargin());
                            row.setTextViewText(R.id.marginPct,
                                    simpleQuote.getFormattedMarginPct());
                            // Only the price takes the change color; the margin texts keep
                            // textColor.
                            row.setTextColor(R.id.price, marginColor);
                            int arrowRes = 0;
                            if (simpleQuote != null) {
                                // On a rise the arrow is red in mode 1 and green otherwise. On a
                                // fall it is red in mode 0 and green otherwise. So in mode 2 a
                                // fall gets a green arrow, while getMarginColor gives the price
                                // the yellow color.
                                if (simpleQuote.getMargin() == 0 || simpleQuote.stopped()) {
                                    arrowRes = R.drawable.dot_black;
                                } else if (simpleQuote.getMargin() > 0) {
                                    arrowRes = colorMode == 1 ? R.drawable.red_up
                                            : R.drawable.green_up;
                                } else if (simpleQuote.getMargin() < 0) {
                                    arrowRes = colorMode == 0 ? R.drawable.red_down
                                            : R.drawable.green_down;
                                }
                            }
                            row.setImageViewResource(R.id.arrow, arrowRes);
                        }
                    }
                }
                // Attached on every non-"DETAILS" intent, so a tap anywhere on the widget comes
                // back here as "DETAILS" for the same widget id.
                final PendingIntent detailsIntent = new StockWidget().createServiceIntent(
                        getApplicationContext(), "DETAILS", widgetId);
                row.setOnClickPendingIntent(R.id.totalRoot, detailsIntent);
                final AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(getApplicationContext());
                appWidgetManager.updateAppWidget(widgetId, row);
            }
        } catch (Exception ex) {
        }
    }
}
