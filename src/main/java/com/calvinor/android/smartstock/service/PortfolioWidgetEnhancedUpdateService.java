/*
 * Feeds rows to a collection-style home-screen widget that lists a portfolio's positions with
 * price, change and a colored indicator. Android asks onGetViewFactory for one factory per widget
 * intent. The factory reads that widget's preferences ("widget_preference_" plus its id) to find
 * the portfolio and display options, and looks up live quotes in the application's watchlist as
 * each row is built. The color settings are fields of the enclosing service: the factory's
 * onCreate fills them through loadColors, and getViewAt reads them. onDataSetChanged reloads the
 * portfolio, so later getCount and getViewAt calls see the refreshed positions.
 */
package com.calvinor.android.smartstock.service;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.widget.PortfolioWidgetEnhanced;
import com.calvinor.android.smartstockcn.R;

@TargetApi(11)
public class PortfolioWidgetEnhancedUpdateService extends RemoteViewsService {

    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new PortfolioViewsFactory(this.getApplicationContext(), intent);
    }

    // / color related settings
    public int colorMode;
    public int blackColor;
    public int upColor;
    public int downColor;
    public int upYellowColor;

    /**
     * Held on the service rather than the factory, so each factory's constructor overwrites the
     * value that every factory of this service instance reads.
     */
    int textColor = 0xff323232;

    final class PortfolioViewsFactory implements RemoteViewsFactory {

        private PortfolioV2 portfolio;
        private int appWidgetId;
        private Context context;
        private boolean showSymbolInstead;

        public PortfolioViewsFactory(Context context, Intent intent) {
            this.context = context;
            // Without the extra, the id is INVALID_APPWIDGET_ID, and the preferences file is named
            // with that value.
            appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            SharedPreferences prefs = getSharedPreferences(
                    "widget_preference_" + appWidgetId, MODE_PRIVATE);
            this.portfolio = PortfolioWidgetEnhanced.findPortfolio(context,
                    prefs);
            this.showSymbolInstead = prefs.getBoolean(
                    "SHOW_SYMBOL_INSTEAD", false);
            // 0xff323232 is used when the widget has no stored text color.
            textColor = prefs.getInt("TEXT_COLOR", 0xff323232);
        }

        @Override
        public final int getCount() {
            // When no portfolio is found, the list is empty.
            return portfolio == null ? 0 : portfolio.getPositions().size();
        }

        @Override
        public final long getItemId(int position) {
            // Row ids are positions, and hasStableIds reports them as stable.
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final RemoteViews getViewAt(int position) {
            PositionV2 positionItem = null;
            try {
                // An index out of range, or a null portfolio, leaves positionItem null, and an empty
                // row is returned.
                positionItem = portfolio.getPositions().get(position);
            } catch (Exception e) {
            }
            RemoteViews row = new RemoteViews(((Application) getApplication())
                    .getPackageName(), R.layout.portfolio_widget_item);
            if (positionItem != null) {
                String symbol = positionItem.getSymbol();
                MarketUtils.stripMarketPrefix(symbol);
                String name = positionItem.getName();

                row.setTextColor(R.id.symbolName, textColor);
                row.setTextColor(R.id.symbolMargin, textColor);
                row.setTextColor(R.id.symbolMarginPct, textColor);

                // The quote is looked up by the position's symbol as stored. It is null when the
                // watchlist has no quote for it, and then the row shows the gray indicator and no
                // price or change.
                final SimpleQuote simpleQuote = ((Application) getApplication()).watchlist
                        .getQuotes().getItems().get(symbol);

                // Mode 1 shows rises in upColor and falls in downColor. Mode 0 swaps them. Any
                // other mode shows rises in downColor and falls in upYellowColor. This is the same
                // scheme as ColorableService.getMarginColor.
                final int riseColor = (colorMode == 1 ? upColor : downColor);
                final int fallColor = (colorMode == 0 ? upColor
                        : (colorMode == 1 ? downColor : upYellowColor));

                // set symbol label
                final String symbolLabel = PortfolioWidgetUpdateService
                        .getSymbolLabel(positionItem, simpleQuote, showSymbolInstead);

                row.setTextViewText(R.id.symbolName, symbolLabel);
                row.setImageViewResource(R.id.symbolIndicator,
                        getIndicatorResource(simpleQuote));
                // The margin fields are blanked and recolored first, so a halted or missing quote
                // leaves them empty in the default text color.
                row.setTextViewText(R.id.symbolMargin, "");
                row.setTextViewText(R.id.symbolMarginPct, "");
                row.setTextColor(R.id.symbolMargin, textColor);
                row.setTextColor(R.id.symbolMarginPct, textColor);
                row.setTextColor(R.id.symbolPrice, textColor);

                if (simpleQuote != null) {
                    row.setTextViewText(R.id.symbolPrice,
                            simpleQuote.getFormattedPrice());
                    // A halted quote shows the status text in the margin field, leaves the percent
                    // field blank and keeps the default text color.
                    if (simpleQuote.stopped()) {
                        row.setTextViewText(
                                R.id.symbolMargin,
                                getResources().getString(R.string.status_tp));
                    } else {
                        row.setTextViewText(R.id.symbolMargin,
                                simpleQuote.getFormattedMargin());
                        row.setTextViewText(R.id.symbolMarginPct,
                                "(" + simpleQuote.getFormattedMarginPct() + ")");

                        if (simpleQuote.getMargin() > 0) {
                            row.setTextColor(R.id.symbolMargin, riseColor);
                            row.setTextColor(R.id.symbolMarginPct, riseColor);
                        } else if (simpleQuote.getMargin() < 0) {
                            row.setTextColor(R.id.symbolMargin, fallColor);
                            row.setTextColor(R.id.symbolMarginPct, fallColor);
                        } else {
                            row.setTextColor(R.id.symbolMargin, textColor);
                            row.setTextColor(R.id.symbolMarginPct, textColor);
                        }
                    }
                }
                // The fill-in extras carry only the symbol and name. Android merges them into the
                // collection's click template when the row is tapped.
                final Intent fillInIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("symbol", symbol);
                bundle.putString("name", name);
                fillInIntent.putExtras(bundle);
                row.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
            }
            return row;
        }

        @Override
        public final int getViewTypeCount() {
            // All rows use the one portfolio_widget_item layout.
            return 1;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

        @Override
        public final RemoteViews getLoadingView() {
            // Returning null lets the launcher show its default loading view.
            return null;
        }

        @Override
        public final void onCreate() {
            // Runs before any rows are requested, so the color fields are set by the time
            // getViewAt reads them.
            loadColors();
        }

        @Override
        public final void onDataSetChanged() {
            // Re-reads the widget's preferences, so a portfolio change stored for this widget is
            // picked up on the next refresh.
            SharedPreferences prefs = getSharedPreferences(
                    "widget_preference_" + appWidgetId, MODE_PRIVATE);
            this.portfolio = PortfolioWidgetEnhanced.findPortfolio(context,
                    prefs);
        }

        @Override
        public final void onDestroy() {
        }

        private final void loadColors() {
            // "COLOR" is stored as a string, so a non-numeric value throws NumberFormatException
            // here.
            colorMode = Integer.parseInt(PreferenceManager
                    .getDefaultSharedPreferences(
                            PortfolioWidgetEnhancedUpdateService.this)
                    .getString("COLOR", "0"));
            upColor = getResources().getColor(R.color.up_red);
            upYellowColor = getResources().getColor(R.color.up_yellow);
            downColor = getResources().getColor(R.color.down_green);
            blackColor = getResources().getColor(R.color.black);
        }

        /**
         * Gray when there is no quote, black for an unchanged or halted quote. Otherwise mode 1
         * gives red for rises and green for falls, and any other mode swaps them, matching
         * ColorableService.getIndicatorResource.
         */
        private final int getIndicatorResource(SimpleQuote simpleQuote) {
            int resId = 0;
            if (simpleQuote == null) {
                resId = R.drawable.dot_gray;
            } else {
                simpleQuote.getId();
                if (simpleQuote.getMargin() == 0 || simpleQuote.stopped()) {
                    resId = R.drawable.dot_black;
                } else if (simpleQuote.getMargin() > 0) {
                    resId = colorMode == 1 ? R.drawable.dot_red
                            : R.drawable.dot_green;
                } else if (simpleQuote.getMargin() < 0) {
                    resId = colorMode == 1 ? R.drawable.dot_green
                            : R.drawable.dot_red;
                } else {
                    resId = 0;
                }
            }
            return resId;
        }

    }
}
