/*
 * Renders a home-screen portfolio widget for each incoming intent. It reads the widget's own
 * preference file (chosen portfolio, page, index slot, colours), builds a fresh RemoteViews with
 * an optional market index in the top bar and one page of position rows, and hands it to
 * bindClickIntents. That method wires the panel taps back to this service as NEXT, PREV, DETAILS
 * and SWITCH_INDEX intents and pushes the views. Quotes come from the application's shared
 * watchlist cache and portfolios from the application's data store, and this class only reads
 * both. Paging and index choice persist between intents in the PAGE and INDEX keys, and textColor
 * keeps the colour last read for getBlackColor. An Exception that reaches the outer catch ends the
 * update with nothing new pushed.
 */
package com.calvinor.android.smartstock.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.RemoteViews;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.activity.Launcher;
import com.calvinor.android.smartstock.index.ChinaIndexSource;
import com.calvinor.android.smartstock.index.HongKongIndexSource;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstock.utils.LocaleUtils;
import com.calvinor.android.smartstock.widget.PortfolioWidget;
import com.calvinor.android.smartstockcn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Runs as a ColorableService whose only per-instance state is textColor, which onHandleIntent
 * overwrites from the widget's preferences before drawing and getBlackColor reports back.
 */
public class PortfolioWidgetUpdateService
        extends ColorableService {
    /**
     * Goes through the application object on each call rather than holding a reference, so the
     * index header, the update time and the rows each read the watchlist's current quotes object.
     */
    private SimpleQuotes getQuotes() {
        return ((Application) getApplication()).watchlist.getQuotes();
    }

    /**
     * Handles one widget action (INIT, NEXT, PREV, SWITCH_INDEX, DETAILS or any other string,
     * which just redraws) for the widget id in the intent extras. Order matters: the inited flag
     * is written before it is read, paging and index changes are saved before drawing, and the
     * views reach the widget only through bindClickIntents at the end of a path.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // Bundle.getInt yields 0 when the extra is absent, which then selects the preference
            // file widget_preference_0; an intent with no extras bundle at all throws here and
            // ends in the outer catch.
            int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            // Read once for the header check further down; the label default and bindClickIntents
            // query the edition again on their own.
            final boolean isInterEdition = Edition.isInterEdition(getApplicationContext());
            final AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getApplicationContext());
            // Each widget id has its own preference file, so two widgets can show different
            // portfolios, pages, index slots and colours.
            SharedPreferences prefs = getSharedPreferences(
                    "widget_preference_" + widgetId, MODE_PRIVATE);
            // Kept in the field rather than a local because getBlackColor reports it and every row
            // paints its name, price, margin and percentage with it first.
            textColor = prefs.getInt("TEXT_COLOR",
                    -13487566);
            // getAppWidgetInfo returns null for an id the manager does not know, and the
            // dereference on the next line then throws into the outer catch, so such an id gets no
            // update.
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
            // The large layout shows 11 position rows per page and the small one 5; every page
            // count, offset and bound below repeats this same choice.
            boolean isLarge = (info.initialLayout == R.layout.widget_p_init44);
            RemoteViews updateViews;
            updateViews = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.portfolio_widget);
            // INIT stores the flag before it is read a few lines down, so an INIT intent on a new
            // widget goes straight on to draw instead of being skipped.
            if (action.equals("INIT")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("inited", true);
                PrefsEditorUtils.commit(editor);
            }
            // Background colours go on every action, since this RemoteViews replaces the widget's.
            applyColors(updateViews, prefs);
            boolean isReadyToDisplay = false;
            isReadyToDisplay = prefs.getBoolean(
                    "inited", false);

            // A true value here means the render block below is skipped: a widget never marked
            // inited gets no update at all, and DETAILS only opens the app. Only an inited widget
            // with an action other than DETAILS reaches the drawing code.
            if (!isReadyToDisplay) {
                isReadyToDisplay = true;
            } else if (action.equals("DETAILS")) {
                // DETAILS starts the Launcher activity and pushes nothing, so the widget keeps the
                // views it already shows.
                Intent detailIntent = new Intent(getBaseContext(),
                        Launcher.class);

                // starting an activity from a service needs a new task
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(detailIntent);
                isReadyToDisplay = true;
            } else {
                isReadyToDisplay = false;
            }
            if (!isReadyToDisplay) {
                // Null when no portfolio name is stored or no portfolio in the data store has that
                // name; the widget then receives only its colours and click handlers, so taps
                // still work.
                PortfolioV2 portfolio = loadPortfolio(prefs);
                if (portfolio == null) {
                    bindClickIntents(updateViews, widgetId);
                    return;
                }

                List<PositionV2> positionList = portfolio.getPositions();

                // Zero-based page number saved by an earlier NEXT, PREV or range reset.
                int pageIndex = prefs.getInt("PAGE",
                        0);
                int total = positionList.size();
                // Ceiling of positions over rows per page: 12 positions on the small widget give
                // 12 / 5 = 2 full pages plus 1 for the remaining 2, so 3 pages.
                int pages = total / (isLarge ? 11 : 5)
                        + (((total % (isLarge ? 11 : 5)) > 0) ? 1 : 0);
                // a stored page beyond the current positions falls back to the first page
                if (total <= pageIndex * (isLarge ? 11 : 5)) {
                    // With 5 positions on the small widget a stored page 1 would start at position
                    // 5, and 5 <= 5 sends it back to page 0; the reset is written to PAGE further
                    // down.
                    pageIndex = 0;
                }
                // Index into the position list of the first row on this page, e.g. page 2 of the
                // small widget starts at position 10 and the large one at 22.
                int cPos = pageIndex * (isLarge ? 11 : 5);
                int tIndexOffset = 0;
                Context context = getApplicationContext();
                context.getApplicationContext();

                // Ordered list of index symbols the top bar steps through. It stays empty for the
                // international edition, where the header code is skipped, or when the index zone
                // is hidden, where the header fields are blanked.
                List<SN> indexList = new ArrayList<SN>();
                if (!Edition.isInterEdition(context)) {
                    // Defaults to true, so the index header shows unless this widget's preference
                    // turns it off.
                    boolean indexZoneShow = prefs.getBoolean("INDEX_ZONE_SHOW", true);
                    boolean isMainEdition = Edition.isMainEdition(context);
                    boolean isTraditionalCh = LocaleUtils
                            .isTraditionalChinese(context);
                    // Hong Kong symbols come first for the main edition under a Traditional
                    // Chinese locale and after the China symbols otherwise; other editions get
                    // only the China symbols. Because INDEX is a position in this list, a locale
                    // or edition change can make a stored slot name a different index.
                    if (indexZoneShow) {
                        if (isMainEdition && isTraditionalCh) {
                            HongKongIndexSource hkIS = new HongKongIndexSource(
                                    context);
                            indexList.addAll(hkIS.getIndexSymbols());
                        }
                        ChinaIndexSource cnIS = new ChinaIndexSource(context);
                        indexList.addAll(cnIS.getIndexSymbols());

                        if (isMainEdition && (!isTraditionalCh)) {
                            HongKongIndexSource hkIS = new HongKongIndexSource(
                                    context);
                            indexList.addAll(hkIS.getIndexSymbols());
                        }
                    }
                }
                // Stored slot in indexList; it is not range-checked here, and the lookup further
                // down falls back to slot 0 when it is past the end.
                int tIndex = prefs.getInt("INDEX", 0);
                // NEXT moves on only when some position lies beyond the current page: with 12
                // positions on the small widget, page 1 goes to page 2 since 12 > 10, and page 2
                // stays put since 12 > 15 fails.
                if (action.equals("NEXT")) {
                    if (total > (pageIndex + 1) * (isLarge ? 11 : 5)) {
                        pageIndex++;
                        cPos = pageIndex * (isLarge ? 11 : 5);
                    }
                } else if (action.equals("PREV")) {
                    // PREV stops at page 0 rather than wrapping round to the last page.
                    if (pageIndex > 0) {
                        pageIndex--;
                        cPos = pageIndex * (isLarge ? 11 : 5);
                    }
                } else if (action.equals("SWITCH_INDEX")) {
                    // Wraps once the slot reaches the list size: with 3 symbols slot 2 becomes 3,
                    // 3 + 1 > 3, so it goes back to 0. With an empty list the slot is always
                    // stored as 0.
                    tIndex++;
                    if (tIndex + 1 > indexList.size()) {
                        tIndex = 0;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("INDEX", tIndex);
                    PrefsEditorUtils.commit(editor);
                }
                tIndexOffset = tIndex;

                // PAGE is written only when it differs, which also persists a reset made for an
                // out-of-range stored page.
                if (prefs.getInt("PAGE",
                        0) != pageIndex) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("PAGE", pageIndex);
                    PrefsEditorUtils.commit(editor);
                }
                loadColors();

                // The index header is drawn only outside the international edition; there the top
                // bar fields keep whatever the layout gives them.
                if (!isInterEdition) {
                    // A failure in the header, such as an index name shorter than two characters
                    // making substring throw, is swallowed here so the title, update time and
                    // position rows still draw.
                    try {
                        // Index symbols and position symbols are looked up in this one shared
                        // cache.
                        LruCache<String, SimpleQuote> quotes = getQuotes().getItems();
                        if (indexList.size() > 0) {
                            SN sn = null;
                            // A slot beyond the list, e.g. a stored slot 4 after the list shrank
                            // to 2 symbols, shows the first symbol instead.
                            if (tIndexOffset > indexList.size() - 1) {
                                sn = indexList.get(0);
                            } else {
                                sn = indexList.get(tIndexOffset);
                            }
                            // The label is the first two characters of the index name followed by
                            // a colon.
                            updateViews.setTextViewText(R.id.topLabel, sn.name
                                    .substring(0, 2) + ":");
                            // With no cached quote for the symbol the value is emptied while the
                            // label still shows.
                            SimpleQuote indexQuote = quotes.get(sn.symbol);
                            int indexMarginColor = getMarginColor(indexQuote);
                            if (indexQuote != null) {
                                updateViews.setTextViewText(R.id.topValue,
                                        indexQuote.getFormattedPrice() + " ("
                                                + indexQuote.getFormattedMarginPct()
                                                + ")");
                                updateViews.setTextColor(R.id.topValue,
                                        indexMarginColor);
                            } else {
                                updateViews.setTextViewText(R.id.topValue, "");
                            }
                        } else {
                            updateViews.setTextViewText(R.id.topLabel, "");
                            updateViews.setTextViewText(R.id.topValue, "");
                        }
                    } catch (Exception e) {
                    }
                }
                if (portfolio != null) {
                    // The title bar carries the portfolio's name.
                    updateViews.setTextViewText(R.id.portfolioText,
                            portfolio.getName());
                }
                updateViews.setTextViewText(R.id.loadingText, "");
                // Shows the cache's latest update as month-day hour:minute in the device's default
                // time zone; a value of 0 or less leaves the line empty from the reset just above.
                long lastupdateDate = getQuotes().getLatestUpdateDate();
                if (lastupdateDate > 0) {
                    try {
                        Date date = new Date(lastupdateDate);
                        updateViews.setTextViewText(R.id.loadingText,
                                getString(R.string.updateTime)
                                        + " "
                                        + new SimpleDateFormat("MM-dd HH:mm")
                                        .format(date));
                    } catch (Exception e) {
                    }
                }
                // One-based page over the page count, e.g. pageIndex 2 with 3 pages reads 3/3
                // followed by the page string.
                updateViews.setTextViewText(R.id.pageText, ((pageIndex + 1)
                        + "/" + pages + getString(R.string.page)));
                // LruCache.get marks each looked-up entry as recently used in the shared cache.
                LruCache<String, SimpleQuote> quotes = getQuotes()
                        .getItems();

                SimpleQuote positionQuote = null;
                PositionV2 position = null;

                // The same list as positionList above; rows are filled from it at fixed offsets
                // from cPos.
                List<PositionV2> items = portfolio.getPositions();
                int listSize = items.size();

                // load position at first row
                if ((cPos) <= (listSize - 1)) {
                    // A row past the end of the list leaves position and quote null, which blanks
                    // every field of the row; a position without a cached quote shows only its
                    // name. On the last small page of 12 positions cPos is 10, so rows 1 and 2
                    // fill and rows 3 to 5 are blank.
                    position = items.get(cPos);
                    positionQuote = quotes.get(position.getSymbol());
                }

                // Set true when a row is shown as stopped so the open-stock margin step is skipped
                // for it; each row resets it before its own check.
                boolean valueInited = false;
                int indicatorRes = 0;
                int marginColor = 0;

                // setting indicator item 1
                boolean isShowSymbol = prefs.getBoolean("SHOW_SYMBOL_INSTEAD", Edition.isInterEdition(getApplicationContext()));
                // Taken from the quote before the stopped branch can drop it, so a stopped row
                // keeps the indicator and percentage colour of its quote.
                indicatorRes = getIndicatorResource(positionQuote);
                marginColor = getMarginColor(positionQuote);

                // Resource 0 clears the image when the row has no position; a position without a
                // quote still gets whatever getIndicatorResource returns for a null quote.
                updateViews.setImageViewResource(R.id.symbolIndicator1,
                        position == null ? 0 : indicatorRes);
                // All four text fields start in the widget text colour; margin and percentage are
                // recoloured further down where they apply.
                updateViews.setTextColor(R.id.symbolName1, textColor);
                updateViews.setTextColor(R.id.symbolPrice1, textColor);
                updateViews.setTextColor(R.id.symbolMargin1, textColor);
                updateViews.setTextColor(R.id.symbolMarginPct1, textColor);

                // setting text for position item 1
                updateViews
                        .setTextViewText(
                                R.id.symbolName1,
                                getSymbolLabel(position, positionQuote, isShowSymbol));

                // for stopped stock, show the yesterday's price, no need to
                // show the margin and other information
                valueInited = false;
                // A stopped quote puts the status_tp string in the margin field, shows yesterday's
                // price only when it is positive and leaves the price empty otherwise.
                if ((positionQuote != null) && (positionQuote.stopped())) {
                    updateViews.setTextViewText(R.id.symbolMargin1,
                            getString(R.string.status_tp));
                    valueInited = true;
                    if (positionQuote.getyPrice() > 0) {
                        updateViews.setTextViewText(
                                R.id.symbolPrice1,
                                positionQuote.getFormattedYPrice());
                    } else {
                        updateViews.setTextViewText(R.id.symbolPrice1, "");
                    }

                    // Dropping the quote here is what empties the percentage field below for a
                    // stopped row.
                    positionQuote = null;
                } else {
                    updateViews.setTextViewText(
                            R.id.symbolPrice1,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedPrice());
                }

                // for open stock
                if (!valueInited) {
                    updateViews.setTextViewText(
                            R.id.symbolMargin1,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedMargin());
                    // Only an open row's margin gets the margin colour; a stopped row's status
                    // text keeps textColor.
                    updateViews.setTextColor(R.id.symbolMargin1, marginColor);
                }

                updateViews
                        .setTextViewText(
                                R.id.symbolMarginPct1,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedMarginPct());
                // Applied even to stopped and empty rows, using the colour worked out before the
                // quote was dropped.
                updateViews.setTextColor(R.id.symbolMarginPct1, marginColor);

                // Cleared so a row whose offset is past the end cannot inherit this row's position
                // and quote.
                positionQuote = null;
                position = null;

                // load position at second row
                if ((cPos + 1) <= (listSize - 1)) {
                    // Second row at cPos + 1, filled by the same steps as the first with the
                    // 2-suffixed view ids.
                    position = items.get(cPos + 1);
                    positionQuote = quotes.get(position.getSymbol());
                }

                // setting indicator item 2
                indicatorRes = getIndicatorResource(positionQuote);
                marginColor = getMarginColor(positionQuote);

                updateViews.setImageViewResource(R.id.symbolIndicator2,
                        position == null ? 0 : indicatorRes);
                updateViews.setTextColor(R.id.symbolName2, textColor);
                updateViews.setTextColor(R.id.symbolPrice2, textColor);
                updateViews.setTextColor(R.id.symbolMargin2, textColor);
                updateViews.setTextColor(R.id.symbolMarginPct2, textColor);

                // setting text for position item 2
                updateViews
                        .setTextViewText(
                                R.id.symbolName2,
                                getSymbolLabel(position, positionQuote, isShowSymbol));

                // for stopped stock, show the yesterday's price, no need to
                // show the margin and other information
                valueInited = false;
                if ((positionQuote != null) && (positionQuote.stopped())) {
                    updateViews.setTextViewText(R.id.symbolMargin2,
                            getString(R.string.status_tp));
                    valueInited = true;
                    if (positionQuote.getyPrice() > 0) {
                        updateViews.setTextViewText(
                                R.id.symbolPrice2,
                                positionQuote.getFormattedYPrice());
                    } else {
                        updateViews.setTextViewText(R.id.symbolPrice2, "");
                    }

                    positionQuote = null;
                } else {
                    updateViews.setTextViewText(
                            R.id.symbolPrice2,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedPrice());
                }

                // for open stock
                if (!valueInited) {
                    updateViews.setTextViewText(
                            R.id.symbolMargin2,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedMargin());
                    updateViews.setTextColor(R.id.symbolMargin2, marginColor);
                }

                updateViews
                        .setTextViewText(
                                R.id.symbolMarginPct2,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedMarginPct());
                updateViews.setTextColor(R.id.symbolMarginPct2, marginColor);

                positionQuote = null;
                position = null;

                // load position at third row
                if ((cPos + 2) <= (listSize - 1)) {
                    // Third row at cPos + 2; a portfolio with only 2 positions leaves it and every
                    // later row blank on page 0.
                    position = items.get(cPos + 2);
                    positionQuote = quotes.get(position.getSymbol());
                }

                // setting indicator item 3
                indicatorRes = getIndicatorResource(positionQuote);
                marginColor = getMarginColor(positionQuote);

                updateViews.setImageViewResource(R.id.symbolIndicator3,
                        position == null ? 0 : indicatorRes);
                updateViews.setTextColor(R.id.symbolName3, textColor);
                updateViews.setTextColor(R.id.symbolPrice3, textColor);
                updateViews.setTextColor(R.id.symbolMargin3, textColor);
                updateViews.setTextColor(R.id.symbolMarginPct3, textColor);

                // setting text for position item 3
                updateViews
                        .setTextViewText(
                                R.id.symbolName3,
                                getSymbolLabel(position, positionQuote, isShowSymbol));

                // for stopped stock, show the yesterday's price, no need to
                // show the margin and other information
                valueInited = false;
                if ((positionQuote != null) && (positionQuote.stopped())) {
                    updateViews.setTextViewText(R.id.symbolMargin3,
                            getString(R.string.status_tp));
                    valueInited = true;
                    if (positionQuote.getyPrice() > 0) {
                        updateViews.setTextViewText(
                                R.id.symbolPrice3,
                                positionQuote.getFormattedYPrice());
                    } else {
                        updateViews.setTextViewText(R.id.symbolPrice3, "");
                    }

                    positionQuote = null;
                } else {
                    updateViews.setTextViewText(
                            R.id.symbolPrice3,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedPrice());
                }

                // for open stock
                if (!valueInited) {
                    updateViews.setTextViewText(
                            R.id.symbolMargin3,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedMargin());
                    updateViews.setTextColor(R.id.symbolMargin3, marginColor);
                }

                updateViews
                        .setTextViewText(
                                R.id.symbolMarginPct3,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedMarginPct());
                updateViews.setTextColor(R.id.symbolMarginPct3, marginColor);

                positionQuote = null;
                position = null;

                // load position at forth row
                if ((cPos + 3) <= (listSize - 1)) {
                    // Fourth row at cPos + 3; on a small page 2 of 14 positions this is position
                    // 13, the last one, so row 5 stays blank.
                    position = items.get(cPos + 3);
                    positionQuote = quotes.get(position.getSymbol());
                }

                // setting indicator item 4
                indicatorRes = getIndicatorResource(positionQuote);
                marginColor = getMarginColor(positionQuote);

                updateViews.setImageViewResource(R.id.symbolIndicator4,
                        position == null ? 0 : indicatorRes);
                updateViews.setTextColor(R.id.symbolName4, textColor);
                updateViews.setTextColor(R.id.symbolPrice4, textColor);
                updateViews.setTextColor(R.id.symbolMargin4, textColor);
                updateViews.setTextColor(R.id.symbolMarginPct4, textColor);

                // setting text for position item 4
                updateViews
                        .setTextViewText(
                                R.id.symbolName4,
                                getSymbolLabel(position, positionQuote, isShowSymbol));

                // for stopped stock, show the yesterday's price, no need to
                // show the margin and other information
                valueInited = false;
                if ((positionQuote != null) && (positionQuote.stopped())) {
                    updateViews.setTextViewText(R.id.symbolMargin4,
                            getString(R.string.status_tp));
                    valueInited = true;
                    if (positionQuote.getyPrice() > 0) {
                        updateViews.setTextViewText(
                                R.id.symbolPrice4,
                                positionQuote.getFormattedYPrice());
                    } else {
                        updateViews.setTextViewText(R.id.symbolPrice4, "");
                    }

                    positionQuote = null;
                } else {
                    updateViews.setTextViewText(
                            R.id.symbolPrice4,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedPrice());
                }

                // for open stock
                if (!valueInited) {
                    updateViews.setTextViewText(
                            R.id.symbolMargin4,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedMargin());
                    updateViews.setTextColor(R.id.symbolMargin4, marginColor);
                }

                updateViews
                        .setTextViewText(
                                R.id.symbolMarginPct4,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedMarginPct());
                updateViews.setTextColor(R.id.symbolMarginPct4, marginColor);

                positionQuote = null;
                position = null;

                // load position at fifth row
                if ((cPos + 4) <= (listSize - 1)) {
                    // Fifth row at cPos + 4, the last row the small widget shows.
                    position = items.get(cPos + 4);
                    positionQuote = quotes.get(position.getSymbol());
                }

                // setting indicator item 5
                indicatorRes = getIndicatorResource(positionQuote);
                marginColor = getMarginColor(positionQuote);

                updateViews.setImageViewResource(R.id.symbolIndicator5,
                        position == null ? 0 : indicatorRes);
                updateViews.setTextColor(R.id.symbolName5, textColor);
                updateViews.setTextColor(R.id.symbolPrice5, textColor);
                updateViews.setTextColor(R.id.symbolMargin5, textColor);
                updateViews.setTextColor(R.id.symbolMarginPct5, textColor);

                // setting text for position item 5
                updateViews
                        .setTextViewText(
                                R.id.symbolName5,
                                getSymbolLabel(position, positionQuote, isShowSymbol));

                // for stopped stock, show the yesterday's price, no need to
                // show the margin and other information
                valueInited = false;
                if ((positionQuote != null) && (positionQuote.stopped())) {
                    updateViews.setTextViewText(R.id.symbolMargin5,
                            getString(R.string.status_tp));
                    valueInited = true;
                    if (positionQuote.getyPrice() > 0) {
                        updateViews.setTextViewText(
                                R.id.symbolPrice5,
                                positionQuote.getFormattedYPrice());
                    } else {
                        updateViews.setTextViewText(R.id.symbolPrice5, "");
                    }

                    positionQuote = null;
                } else {
                    updateViews.setTextViewText(
                            R.id.symbolPrice5,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedPrice());
                }

                // for open stock
                if (!valueInited) {
                    updateViews.setTextViewText(
                            R.id.symbolMargin5,
                            positionQuote == null ? ""
                                    : positionQuote.getFormattedMargin());
                    updateViews.setTextColor(R.id.symbolMargin5, marginColor);
                }

                updateViews
                        .setTextViewText(
                                R.id.symbolMarginPct5,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedMarginPct());
                updateViews.setTextColor(R.id.symbolMarginPct5, marginColor);

                // Rows 6 to 11 are set to GONE on the small layout so they take no space; the
                // large layout shows them and fills them in the block below.
                updateViews.setViewVisibility(R.id.item6, isLarge ? View.VISIBLE
                        : View.GONE);
                updateViews.setViewVisibility(R.id.item7, isLarge ? View.VISIBLE
                        : View.GONE);
                updateViews.setViewVisibility(R.id.item8, isLarge ? View.VISIBLE
                        : View.GONE);
                updateViews.setViewVisibility(R.id.item9, isLarge ? View.VISIBLE
                        : View.GONE);
                updateViews.setViewVisibility(R.id.item10, isLarge ? View.VISIBLE
                        : View.GONE);
                updateViews.setViewVisibility(R.id.item11, isLarge ? View.VISIBLE
                        : View.GONE);

                // for large widget
                if (isLarge) {
                    // Rows 6 to 11 sit at offsets cPos + 5 to cPos + 10 and are drawn like rows 1
                    // to 5. With 11 rows per page, page 1 of a 15-position portfolio starts at 11,
                    // so rows 1 to 4 fill and rows 5 to 11 are blank.
                    positionQuote = null;
                    position = null;

                    // load position at six row
                    if ((cPos + 5) <= (listSize - 1)) {
                        // This offset is only ever read for the large layout, since the whole
                        // block runs only when isLarge.
                        position = items.get(cPos + 5);
                        positionQuote = quotes.get(position.getSymbol());
                    }

                    // setting indicator item 6
                    indicatorRes = getIndicatorResource(positionQuote);
                    marginColor = getMarginColor(positionQuote);

                    updateViews.setImageViewResource(R.id.symbolIndicator6,
                            position == null ? 0 : indicatorRes);
                    updateViews.setTextColor(R.id.symbolName6, textColor);
                    updateViews.setTextColor(R.id.symbolPrice6, textColor);
                    updateViews.setTextColor(R.id.symbolMargin6, textColor);
                    updateViews.setTextColor(R.id.symbolMarginPct6, textColor);

                    // setting text for position item 6
                    updateViews
                            .setTextViewText(
                                    R.id.symbolName6,
                                    getSymbolLabel(position, positionQuote, isShowSymbol));

                    // for stopped stock, show the yesterday's price, no need
                    // to show the margin and other information
                    valueInited = false;
                    // Stopped rows follow the same rule as the first five: status text in the
                    // margin field, yesterday's price only when positive, empty percentage.
                    if ((positionQuote != null) && (positionQuote.stopped())) {
                        updateViews.setTextViewText(R.id.symbolMargin6,
                                getString(R.string.status_tp));
                        valueInited = true;
                        if (positionQuote.getyPrice() > 0) {
                            updateViews.setTextViewText(
                                    R.id.symbolPrice6,
                                    positionQuote.getFormattedYPrice());
                        } else {
                            updateViews.setTextViewText(R.id.symbolPrice6, "");
                        }

                        positionQuote = null;
                    } else {
                        updateViews.setTextViewText(
                                R.id.symbolPrice6,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedPrice());
                    }

                    // for open stock
                    if (!valueInited) {
                        updateViews
                                .setTextViewText(
                                        R.id.symbolMargin6,
                                        positionQuote == null ? ""
                                                : positionQuote
                                                .getFormattedMargin());
                        updateViews.setTextColor(R.id.symbolMargin6, marginColor);
                    }

                    updateViews
                            .setTextViewText(
                                    R.id.symbolMarginPct6,
                                    positionQuote == null ? ""
                                            : positionQuote
                                            .getFormattedMarginPct());
                    updateViews.setTextColor(R.id.symbolMarginPct6, marginColor);

                    positionQuote = null;
                    position = null;

                    // load position at seven row
                    if ((cPos + 6) <= (listSize - 1)) {
                        // Seventh row at cPos + 6; a large page 0 with 6 positions leaves this row
                        // and all later ones blank.
                        position = items.get(cPos + 6);
                        positionQuote = quotes.get(position.getSymbol());
                    }

                    // setting indicator item 7
                    indicatorRes = getIndicatorResource(positionQuote);
                    marginColor = getMarginColor(positionQuote);

                    updateViews.setImageViewResource(R.id.symbolIndicator7,
                            position == null ? 0 : indicatorRes);
                    updateViews.setTextColor(R.id.symbolName7, textColor);
                    updateViews.setTextColor(R.id.symbolPrice7, textColor);
                    updateViews.setTextColor(R.id.symbolMargin7, textColor);
                    updateViews.setTextColor(R.id.symbolMarginPct7, textColor);

                    // setting text for position item 7
                    updateViews
                            .setTextViewText(
                                    R.id.symbolName7,
                                    getSymbolLabel(position, positionQuote, isShowSymbol));

                    // for stopped stock, show the yesterday's price, no need
                    // to show the margin and other information
                    valueInited = false;
                    if ((positionQuote != null) && (positionQuote.stopped())) {
                        updateViews.setTextViewText(R.id.symbolMargin7,
                                getString(R.string.status_tp));
                        valueInited = true;
                        if (positionQuote.getyPrice() > 0) {
                            updateViews.setTextViewText(
                                    R.id.symbolPrice7,
                                    positionQuote.getFormattedYPrice());
                        } else {
                            updateViews.setTextViewText(R.id.symbolPrice7, "");
                        }

                        positionQuote = null;
                    } else {
                        updateViews.setTextViewText(
                                R.id.symbolPrice7,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedPrice());
                    }

                    // for open stock
                    if (!valueInited) {
                        updateViews
                                .setTextViewText(
                                        R.id.symbolMargin7,
                                        positionQuote == null ? ""
                                                : positionQuote
                                                .getFormattedMargin());
                        updateViews.setTextColor(R.id.symbolMargin7, marginColor);
                    }

                    updateViews
                            .setTextViewText(
                                    R.id.symbolMarginPct7,
                                    positionQuote == null ? ""
                                            : positionQuote
                                            .getFormattedMarginPct());
                    updateViews.setTextColor(R.id.symbolMarginPct7, marginColor);

                    positionQuote = null;
                    position = null;

                    // load position at eight row
                    if ((cPos + 7) <= (listSize - 1)) {
                        // Offsets are absolute indices into items, so on large page 1 this eighth
                        // row reads position 18.
                        position = items.get(cPos + 7);
                        positionQuote = quotes.get(position.getSymbol());
                    }

                    // setting indicator item 8
                    indicatorRes = getIndicatorResource(positionQuote);
                    marginColor = getMarginColor(positionQuote);

                    updateViews.setImageViewResource(R.id.symbolIndicator8,
                            position == null ? 0 : indicatorRes);
                    updateViews.setTextColor(R.id.symbolName8, textColor);
                    updateViews.setTextColor(R.id.symbolPrice8, textColor);
                    updateViews.setTextColor(R.id.symbolMargin8, textColor);
                    updateViews.setTextColor(R.id.symbolMarginPct8, textColor);

                    // setting text for position item 8
                    updateViews
                            .setTextViewText(
                                    R.id.symbolName8,
                                    getSymbolLabel(position, positionQuote, isShowSymbol));

                    // for stopped stock, show the yesterday's price, no need
                    // to show the margin and other information
                    valueInited = false;
                    if ((positionQuote != null) && (positionQuote.stopped())) {
                        updateViews.setTextViewText(R.id.symbolMargin8,
                                getString(R.string.status_tp));
                        valueInited = true;
                        if (positionQuote.getyPrice() > 0) {
                            updateViews.setTextViewText(
                                    R.id.symbolPrice8,
                                    positionQuote.getFormattedYPrice());
                        } else {
                            updateViews.setTextViewText(R.id.symbolPrice8, "");
                        }

                        positionQuote = null;
                    } else {
                        updateViews.setTextViewText(
                                R.id.symbolPrice8,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedPrice());
                    }

                    // for open stock
                    if (!valueInited) {
                        updateViews
                                .setTextViewText(
                                        R.id.symbolMargin8,
                                        positionQuote == null ? ""
                                                : positionQuote
                                                .getFormattedMargin());
                        updateViews.setTextColor(R.id.symbolMargin8, marginColor);
                    }

                    updateViews
                            .setTextViewText(
                                    R.id.symbolMarginPct8,
                                    positionQuote == null ? ""
                                            : positionQuote
                                            .getFormattedMarginPct());
                    updateViews.setTextColor(R.id.symbolMarginPct8, marginColor);

                    positionQuote = null;
                    position = null;

                    // load position at 9 row
                    if ((cPos + 8) <= (listSize - 1)) {
                        // Ninth row, reading position 8 on large page 0 and position 19 on page 1.
                        position = items.get(cPos + 8);
                        positionQuote = quotes.get(position.getSymbol());
                    }

                    // setting indicator item 9
                    indicatorRes = getIndicatorResource(positionQuote);
                    marginColor = getMarginColor(positionQuote);

                    updateViews.setImageViewResource(R.id.symbolIndicator9,
                            position == null ? 0 : indicatorRes);
                    updateViews.setTextColor(R.id.symbolName9, textColor);
                    updateViews.setTextColor(R.id.symbolPrice9, textColor);
                    updateViews.setTextColor(R.id.symbolMargin9, textColor);
                    updateViews.setTextColor(R.id.symbolMarginPct9, textColor);

                    // setting text for position item 9
                    updateViews
                            .setTextViewText(
                                    R.id.symbolName9,
                                    getSymbolLabel(position, positionQuote, isShowSymbol));

                    // for stopped stock, show the yesterday's price, no need
                    // to show the margin and other information
                    valueInited = false;
                    if ((positionQuote != null) && (positionQuote.stopped())) {
                        updateViews.setTextViewText(R.id.symbolMargin9,
                                getString(R.string.status_tp));
                        valueInited = true;
                        if (positionQuote.getyPrice() > 0) {
                            updateViews.setTextViewText(
                                    R.id.symbolPrice9,
                                    positionQuote.getFormattedYPrice());
                        } else {
                            updateViews.setTextViewText(R.id.symbolPrice9, "");
                        }

                        positionQuote = null;
                    } else {
                        updateViews.setTextViewText(
                                R.id.symbolPrice9,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedPrice());
                    }

                    // for open stock
                    if (!valueInited) {
                        updateViews
                                .setTextViewText(
                                        R.id.symbolMargin9,
                                        positionQuote == null ? ""
                                                : positionQuote
                                                .getFormattedMargin());
                        updateViews.setTextColor(R.id.symbolMargin9, marginColor);
                    }

                    updateViews
                            .setTextViewText(
                                    R.id.symbolMarginPct9,
                                    positionQuote == null ? ""
                                            : positionQuote
                                            .getFormattedMarginPct());
                    updateViews.setTextColor(R.id.symbolMarginPct9, marginColor);

                    positionQuote = null;
                    position = null;

                    // load position at 10 row
                    if ((cPos + 9) <= (listSize - 1)) {
                        position = items.get(cPos + 9);
                        positionQuote = quotes.get(position.getSymbol());
                    }

                    // setting indicator item 10
                    indicatorRes = getIndicatorResource(positionQuote);
                    marginColor = getMarginColor(positionQuote);

                    updateViews.setImageViewResource(R.id.symbolIndicator10,
                            position == null ? 0 : indicatorRes);
                    updateViews.setTextColor(R.id.symbolName10, textColor);
                    updateViews.setTextColor(R.id.symbolPrice10, textColor);
                    updateViews.setTextColor(R.id.symbolMargin10, textColor);
                    updateViews.setTextColor(R.id.symbolMarginPct10, textColor);

                    // setting text for position item 10
                    updateViews
                            .setTextViewText(
                                    R.id.symbolName10,
                                    getSymbolLabel(position, positionQuote, isShowSymbol));

                    // for stopped stock, show the yesterday's price, no need
                    // to show the margin and other information
                    valueInited = false;
                    if ((positionQuote != null) && (positionQuote.stopped())) {
                        updateViews.setTextViewText(R.id.symbolMargin10,
                                getString(R.string.status_tp));
                        valueInited = true;
                        if (positionQuote.getyPrice() > 0) {
                            updateViews.setTextViewText(
                                    R.id.symbolPrice10,
                                    positionQuote.getFormattedYPrice());
                        } else {
                            updateViews.setTextViewText(R.id.symbolPrice10, "");
                        }

                        positionQuote = null;
                    } else {
                        updateViews.setTextViewText(
                                R.id.symbolPrice10,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedPrice());
                    }

                    // for open stock
                    if (!valueInited) {
                        updateViews
                                .setTextViewText(
                                        R.id.symbolMargin10,
                                        positionQuote == null ? ""
                                                : positionQuote
                                                .getFormattedMargin());
                        updateViews.setTextColor(R.id.symbolMargin10,
                                marginColor);
                    }

                    updateViews
                            .setTextViewText(
                                    R.id.symbolMarginPct10,
                                    positionQuote == null ? ""
                                            : positionQuote
                                            .getFormattedMarginPct());
                    updateViews.setTextColor(R.id.symbolMarginPct10, marginColor);

                    positionQuote = null;
                    position = null;

                    // load position at 11 row
                    if ((cPos + 10) <= (listSize - 1)) {
                        // Eleventh and last row of a large page; the next page begins at cPos +
                        // 11.
                        position = items.get(cPos + 10);
                        positionQuote = quotes.get(position.getSymbol());
                    }

                    // setting indicator item 11
                    indicatorRes = getIndicatorResource(positionQuote);
                    marginColor = getMarginColor(positionQuote);

                    updateViews.setImageViewResource(R.id.symbolIndicator11,
                            position == null ? 0 : indicatorRes);
                    updateViews.setTextColor(R.id.symbolName11, textColor);
                    updateViews.setTextColor(R.id.symbolPrice11, textColor);
                    updateViews.setTextColor(R.id.symbolMargin11, textColor);
                    updateViews.setTextColor(R.id.symbolMarginPct11, textColor);

                    // setting text for position item 11
                    updateViews
                            .setTextViewText(
                                    R.id.symbolName11,
                                    getSymbolLabel(position, positionQuote, isShowSymbol));

                    // for stopped stock, show the yesterday's price, no need
                    // to show the margin and other information
                    valueInited = false;
                    if ((positionQuote != null) && (positionQuote.stopped())) {
                        updateViews.setTextViewText(R.id.symbolMargin11,
                                getString(R.string.status_tp));
                        valueInited = true;
                        if (positionQuote.getyPrice() > 0) {
                            updateViews.setTextViewText(
                                    R.id.symbolPrice11,
                                    positionQuote.getFormattedYPrice());
                        } else {
                            updateViews.setTextViewText(R.id.symbolPrice11, "");
                        }

                        positionQuote = null;
                    } else {
                        updateViews.setTextViewText(
                                R.id.symbolPrice11,
                                positionQuote == null ? ""
                                        : positionQuote.getFormattedPrice());
                    }

                    // for open stock
                    if (!valueInited) {
                        updateViews
                                .setTextViewText(
                                        R.id.symbolMargin11,
                                        positionQuote == null ? ""
                                                : positionQuote
                                                .getFormattedMargin());
                        updateViews.setTextColor(R.id.symbolMargin11,
                                marginColor);
                    }

                    updateViews
                            .setTextViewText(
                                    R.id.symbolMarginPct11,
                                    positionQuote == null ? ""
                                            : positionQuote
                                            .getFormattedMarginPct());
                    updateViews.setTextColor(R.id.symbolMarginPct11, marginColor);

                    positionQuote = null;
                    position = null;
                }
                // Both render paths end here, and this call is what pushes the views, so every
                // setter above has to run before it.
                bindClickIntents(updateViews, widgetId);
            }
        } catch (Exception e) {
        }
    }
   /**
    * Reads the body and title bar background colours from the widget's preferences, falling back
    * to fixed defaults, and applies them with setBackgroundColor through RemoteViews.setInt. Being
    * static, it needs only a RemoteViews and the widget's preferences, not a service instance.
    */
   public static void applyColors(RemoteViews views, SharedPreferences sp){
	   int titleBackgroundColor = sp.getInt("TITLE_BAR_COLOR", -1499027802);
       int bodyBackgroundColor = sp.getInt("MAIN_AREA_COLOR", -1494093327);
	   views.setInt(R.id.rootParent, "setBackgroundColor", bodyBackgroundColor);
       views.setInt(R.id.topBar, "setBackgroundColor", titleBackgroundColor);
   }
   /**
    * Looks up the portfolio named by the PORTFOLIO preference with a linear, case-sensitive match
    * over the data store's list. Returns null when no name is stored or none matches; among
    * duplicate names the first in list order wins. A portfolio with a null name makes equals
    * throw, ending the update in the caller's catch.
    */
   private PortfolioV2 loadPortfolio(SharedPreferences preferences) {
        String portfolioName = preferences.getString("PORTFOLIO", null);
        if (portfolioName == null) {
            return null;
        }
        List<PortfolioV2> portfolios = ((Application) getApplication()).dataStore
                .getPortfolios();
        Iterator<PortfolioV2> it = portfolios.iterator();
        PortfolioV2 ret = null;

        while (it.hasNext()) {
            PortfolioV2 portfolio = it.next();
            if (portfolio.getName().equals(portfolioName)) {
                ret = portfolio;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds a row label: empty for a missing position, otherwise the ticker or the display name
     * as showSymbol asks. An empty position therefore always leaves the row's name field empty.
     */
    protected static String getSymbolLabel(PositionV2 position,
                                           SimpleQuote quote, boolean showSymbol) {
        String finalLabel;
        if (position == null) {
            finalLabel = "";
        } else {
            if (showSymbol) {
                String symbol = position.getSymbol();
                // With a null symbol the label is empty and the colon handling is skipped.
                finalLabel = symbol != null ? symbol : "";
                try {
                    if (symbol != null) {
                        // Only the part after the first colon is kept: EX:ABC shows ABC and A:B:C
                        // shows B. A symbol ending in a colon such as ABC: splits into one
                        // element, so temp[1] throws and the catch leaves the full symbol as the
                        // label.
                        if (symbol.contains(":")) {
                            String[] temp = symbol.split(":");
                            finalLabel = temp[1];
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // Falls back to the quote's name only when the position's own name is empty by
                // StringUtils.isEmpty and a quote exists; a null result becomes an empty string,
                // so callers never get null.
                finalLabel = position.getName();
                if (StringUtils.isEmpty(finalLabel) && quote != null) {
                    finalLabel = quote.getName();
                }
                finalLabel = finalLabel != null ? finalLabel : "";
            }
        }
        return finalLabel;
    }

    /**
     * Attaches the tap targets and then pushes the finished views to this widget id. The right,
     * left and centre panels come back to this service as NEXT, PREV and DETAILS, the right top
     * bar as SWITCH_INDEX, and the left top bar fires the quotes update intent instead.
     */
    private void bindClickIntents(RemoteViews updateViews, int widgetId) {
        // A throwaway PortfolioWidget instance, used only to build the service PendingIntents for
        // this widget id.
        PortfolioWidget widget = new PortfolioWidget();
        updateViews.setOnClickPendingIntent(R.id.rightPanel, widget.createServiceIntent(
                getApplicationContext(), "NEXT", widgetId));
        updateViews.setOnClickPendingIntent(R.id.leftPanel, widget.createServiceIntent(
                getApplicationContext(), "PREV", widgetId));
        updateViews.setOnClickPendingIntent(R.id.centerPanel, widget.createServiceIntent(
                getApplicationContext(), "DETAILS", widgetId));
        // Only outside the international edition, matching the index header that only those
        // editions draw; otherwise this RemoteViews sets no handler on the right top bar.
        if (!Edition.isInterEdition(getApplicationContext())) {
            updateViews.setOnClickPendingIntent(R.id.rightTopBar, widget.createServiceIntent(
                    getApplicationContext(), "SWITCH_INDEX", widgetId));
        }
        // The left top bar asks for a quotes refresh rather than a redraw of one widget, so no
        // widget id is passed.
        updateViews.setOnClickPendingIntent(R.id.leftTopBar,PortfolioWidget.createQuotesUpdateIntent(getApplicationContext()));
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Replaces the widget's views as a whole, so the click intents must be set on every push,
        // including the no-portfolio path.
        appWidgetManager.updateAppWidget(widgetId, updateViews);
    }

    /**
     * Reports the text colour most recently read from a widget's preferences, or the field default
     * before any intent has got that far.
     */
    @Override
    public final int getBlackColor() {
        return textColor;
    }
    /**
     * Same default as the TEXT_COLOR fallback in onHandleIntent; each handled intent overwrites it
     * from its own widget's preferences, so with several widgets it holds the colour of the last
     * one read.
     */
    int textColor = -13487566;
}
