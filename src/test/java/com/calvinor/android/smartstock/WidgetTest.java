/*
 * Robolectric tests of the home-screen widgets, driven the way a launcher drives them. A widget is
 * bound in the shadow AppWidgetManager, using the layout and configure screen read from its
 * provider XML. Its configure screen is then filled in and closed with Back, and the test waits
 * until the widget's views show fetched quotes. Refreshes are driven by firing the scheduled RTC
 * alarm, taps go through the widget views, and the enhanced list widget's rows come from its
 * RemoteViewsService factory. Each test first reaches the home screen through home(), which turns
 * the daytime-only check off and sets a 60-second interval; fireAlarm expects exactly that
 * interval.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.Launcher;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.widget.PortfolioWidget;
import com.calvinor.android.smartstock.widget.PortfolioWidgetEnhanced;
import com.calvinor.android.smartstock.widget.PortfolioWidget_4_4;
import com.calvinor.android.smartstock.service.PortfolioWidgetEnhancedUpdateService;
import com.calvinor.android.smartstock.widget.StockWidget;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 14: home-screen widgets, placed and configured as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Android namespace, used to read attributes from the appwidget-provider XML.
     */
    static final String NS = "http://schemas.android.com/apk/res/android";
    final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Shadow of the manager: it holds the bound widgets and the views they currently show.
     */
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Widget ids handed out by place: one new id per placed widget, starting at 1.
     */
    int nextId = 1;

    /** The first run to the home screen; widget refreshes then go by the interval alone. */
    static Host home() {
        Host host = new Host();
        Activity home = SettingsTest.home(host);
        host.settle(1000);
        // With the daytime-only check off, refreshes depend on the interval alone. The interval is
        // in seconds, as fireAlarm's window of 50 to 60 seconds shows.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("WIDGET_CHECK_ONLY_FOR_DAY_TIME", false)
                .putString("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", "60").commit();
        return host;
    }

    /**
     * Plays the launcher: binds a new widget of the provider with the info its manifest entry
     * names and opens the configure screen of that info.
     */
    int place(Host host, Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        // The receiver's meta-data names the appwidget-provider XML; without GET_META_DATA,
        // metaData would not be filled in.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips to the first start tag, the root element, whose attributes hold the initial layout
        // and the configure class.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        info.initialLayout = xml.getAttributeResourceValue(NS, "initialLayout", 0);
        // The configure attribute is a class name, turned into a component of this app.
        info.configure = new ComponentName(app, xml.getAttributeValue(NS, "configure"));
        // Post-increment: the first widget gets id 1, the next 2.
        int id = nextId++;
        widgets.addBoundWidget(id, info);
        // After binding, the configure screen is started with the widget id, as a launcher does;
        // callers then read that screen from host.current.
        host.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        return id;
    }

    /** Taps a colour setting and picks red, green and blue in its dialog; the alpha stays. */
    static void pickColour(PreferenceActivity config, String key, int red, int green, int blue) {
        Preference pref = config.findPreference(key);
        ListView list = config.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched to the preference by identity and then clicked by position; a null
            // view is passed for the click.
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
            }
        }
        // The colour dialog is the latest dialog. Only the three colour bars are set, so the alpha
        // byte keeps the value the setting already had: picking 0x20, 0x40, 0x80 on a colour whose
        // alpha is 0x95 gives 0x95204080.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.red_bar)).setProgress(red);
        ((SeekBar) dialog.findViewById(R.id.green_bar)).setProgress(green);
        ((SeekBar) dialog.findViewById(R.id.blue_bar)).setProgress(blue);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back finishes the configuration, as the config screens are written. */
    static void finishConfig(Host host, int id) {
        Activity config = host.current.get();
        // Back must leave RESULT_OK with the widget id in the result intent; without them the
        // platform drops a newly configured widget. The screen must also be finishing.
        config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
    }

    String text(int id, int viewId) {
        // Null until the widget has been given a view, so waits can poll before the first update.
        if (widgets.getViewFor(id) == null) {
            return null;
        }
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    /** Lets time pass until the widgets show what the test waits for (quotes come from a background fetch). */
    static void await(Host host, BooleanSupplier shown) {
        // At most 40 rounds of 500, which is 20000 of settled time. The condition is then
        // asserted, so an update that never comes fails here.
        for (int i = 0; i < 40 && !shown.getAsBoolean(); i++) {
            host.settle(500);
        }
        assertTrue(shown.getAsBoolean());
    }

    /** The widgets' refresh alarm: RTC, one interval (60 s) on; the alarm manager fires it. */
    void fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next alarm is the widgets' refresh. Its trigger must lie 50 to 60 seconds ahead of
        // the wall clock: the 60 seconds set in home(), less the time since it was scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 50000 && wait <= 60000);
        // Sending the alarm's PendingIntent does what the alarm manager would do at the trigger
        // time; idling then runs what it delivered.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that a tap on a widget started, once its service has run. */
    Intent awaitActivity(Host host) {
        Intent started = null;
        // A widget tap goes through a service before an activity starts, so this polls up to 40
        // times, settling 250 each time, and returns null if nothing has started.
        for (int i = 0; i < 40 && started == null; i++) {
            host.settle(250);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    SimpleQuote quote(String symbol) {
        // The quote the app's watchlist holds for a symbol, or null before it has been fetched.
        return app.watchlist.getQuotes().getItems().get(symbol);
    }

    @Test
    public void stockWidgetShowsChosenStockInChosenColoursOpensDetailsAndSchedulesRefresh() throws Exception {
        // The stock widget is configured to SHA:600036 with a picked colour. It must show that
        // stock's name, its code without the prefix, its price and its change percentage, then
        // schedule a refresh that fetches it, and a tap must open the stock's details.
        Host host = home();
        int id = place(host, StockWidget.class);
        PreferenceActivity config = (PreferenceActivity) host.current.get();
        ListPreference symbol = (ListPreference) config.findPreference("SYMBOL");
        // The symbol setting defaults to SHA:000001 before it is changed.
        assertEquals("SHA:000001", symbol.getValue());
        symbol.setValue("SHA:600036");
        pickColour(config, "COLOR", 0x20, 0x40, 0x80);
        finishConfig(host, id);
        // Waits until the widget's price matches the fetched quote, since both arrive
        // asynchronously.
        await(host, () -> quote("SHA:600036") != null && quote("SHA:600036").getFormattedPrice().equals(text(id, R.id.price)));

        SimpleQuote q = quote("SHA:600036");
        assertEquals(q.getName(), text(id, R.id.name));
        assertEquals("600036", text(id, R.id.symbol));
        assertEquals(q.getFormattedPrice(), text(id, R.id.price));
        assertEquals(q.getFormattedMarginPct(), text(id, R.id.marginPct));
        View root = widgets.getViewFor(id).findViewById(R.id.root);
        // The chosen 0x20, 0x40 and 0x80 appear under the unchanged alpha 0x95.
        assertEquals(0x95204080, ((ColorDrawable) root.getBackground()).getColor());

        // the next refresh: an RTC alarm one interval (60 s) on, which fetches the widget's stock
        fireAlarm();
        List<String> fetched = new ArrayList<String>();
        Intent started;
        // Drains every service started so far and collects their symbols extra; the widget's fetch
        // lists its symbol followed by a comma.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            fetched.add(started.getStringExtra("symbols"));
        }
        assertTrue(fetched.toString(), fetched.contains("SHA:600036,"));

        // a tap opens the stock's details
        widgets.getViewFor(id).performClick();
        // The details intent carries both the symbol and the quote's name.
        Intent details = awaitActivity(host);
        assertEquals(PositionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("SHA:600036", details.getStringExtra("symbol"));
        assertEquals(q.getName(), details.getStringExtra("name"));
    }

    @Test
    public void portfolioWidgetsShowChosenPortfolioPageByPageAndOpenHome() throws Exception {
        // Two portfolio widgets over a portfolio of twelve stocks. The 4x4 widget shows the chosen
        // portfolio eleven rows a page, so twelve stocks make two pages. The 4x2 widget, left at
        // its defaults, shows the first portfolio.
        Host host = home();
        String[] symbols = {"SHA:600000", "SHA:600036", "SHA:601398", "SHA:601857", "SHA:600028", "SHA:600519",
                "SHA:600837", "SHE:000001", "SHE:000002", "SHE:000858", "SHE:300750", "SHE:002594"};
        PortfolioV2 mine = new PortfolioV2();
        mine.setName("Mine");
        for (String symbol : symbols) {
            mine.getPositions().add(new PositionV2(symbol, ""));
        }
        // The portfolio is added after the default one and saved, so the configure screen lists
        // two portfolios.
        app.dataStore.getPortfolios().add(mine);
        app.dataStore.savePortfolios();

        int large = place(host, PortfolioWidget_4_4.class);
        PreferenceActivity config = (PreferenceActivity) host.current.get();
        ListPreference portfolio = (ListPreference) config.findPreference("PORTFOLIO");
        // The two entries are the default portfolio and Mine.
        assertEquals(2, portfolio.getEntries().length);
        portfolio.setValue("Mine");
        pickColour(config, "TITLE_BAR_COLOR", 0x10, 0x20, 0x30);
        finishConfig(host, large);
        // its own portfolio's stocks are fetched as it is added, and shown when the widgets next refresh
        await(host, () -> quote("SHA:600000") != null);
        fireAlarm();
        await(host, () -> quote("SHA:600000").getFormattedPrice().equals(text(large, R.id.symbolPrice1)));
        // The 4x2 widget is closed without changing any setting, so it keeps the first portfolio.
        int small = place(host, PortfolioWidget.class);
        finishConfig(host, small);
        // the 4x2 widget: the first portfolio with its quotes, five rows a page
        await(host, () -> quote("SHA:601857") != null && quote("SHA:601857").getName().equals(text(small, R.id.symbolName1)));
        String page = app.getString(R.string.page);
        assertEquals(app.getString(R.string.default_group_name), text(small, R.id.portfolioText));
        // The first portfolio fits on one page, and the sixth row slot is hidden because this
        // layout shows five rows a page.
        assertEquals("1/1" + page, text(small, R.id.pageText));
        assertEquals(View.GONE, widgets.getViewFor(small).findViewById(R.id.item6).getVisibility());

        // the 4x4 widget: the chosen portfolio and colour, eleven rows a page, paged by taps
        assertEquals("Mine", text(large, R.id.portfolioText));
        // Twelve positions at eleven a page give ceil(12 / 11) = 2 pages, and the eleventh row
        // slot is filled on page one.
        assertEquals("1/2" + page, text(large, R.id.pageText));
        assertEquals(View.VISIBLE, widgets.getViewFor(large).findViewById(R.id.item11).getVisibility());
        // The title bar colour 0x10, 0x20, 0x30 appears under alpha 0xA6, which picking left
        // unchanged.
        assertEquals(0xA6102030, ((ColorDrawable) widgets.getViewFor(large).findViewById(R.id.topBar).getBackground()).getColor());
        // The right panel moves to the next page. A further tap on the last page keeps 2/2, as
        // checked below, so paging does not wrap.
        widgets.getViewFor(large).findViewById(R.id.rightPanel).performClick();
        await(host, () -> ("2/2" + page).equals(text(large, R.id.pageText)));
        // the page as the launcher rebuilds it, e.g. when the phone turns, keeps the colour
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(large);
        assertEquals(0xA6102030, ((ColorDrawable) widgets.getViewFor(large).findViewById(R.id.topBar).getBackground()).getColor());
        widgets.getViewFor(large).findViewById(R.id.rightPanel).performClick();
        // A second tap on the last page, with 2000 of settling, leaves the page at 2/2.
        host.settle(2000);
        assertEquals("2/2" + page, text(large, R.id.pageText));

        // The 4x2 widget's centre panel opens the home screen.
        widgets.getViewFor(small).findViewById(R.id.centerPanel).performClick();
        Intent home = awaitActivity(host);
        assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void listWidgetShowsPositionsSwitchesIndexAndOpensAPosition() throws Exception {
        // The list widget on the default portfolio. The top bar shows an index and a tap switches
        // to the next one, the rows come from the widget's RemoteViewsService, a row tap opens
        // details, and a renamed portfolio gives an empty list.
        Host host = home();
        int id = place(host, PortfolioWidgetEnhanced.class);
        finishConfig(host, id);
        String portfolio = app.getString(R.string.default_group_name);
        // Waits for the portfolio title, for the SHE:399001 quote, and for the top value to show
        // the SHA:000001 price followed by " (".
        await(host, () -> portfolio.equals(text(id, R.id.portfolioText)) && quote("SHE:399001") != null
                && text(id, R.id.topValue).startsWith(quote("SHA:000001").getFormattedPrice() + " ("));


        // a tap on the index row switches to the next index (its name is hidden in this build: no label)
        widgets.getViewFor(id).findViewById(R.id.rightTopBar).performClick();
        // The tap moves the INDEX setting in the widget's own preferences file, named after its
        // id, from 0 to 1; the top value then shows the SHE:399001 price.
        await(host, () -> app.getSharedPreferences("widget_preference_" + id, 0).getInt("INDEX", 0) == 1);
        assertTrue(text(id, R.id.topValue).startsWith(quote("SHE:399001").getFormattedPrice() + " ("));

        // the rows, as the launcher's list gets them from the widget's RemoteViewsService
        Intent adapter = new Intent(app, PortfolioWidgetEnhancedUpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Builds the service as the launcher binds it and takes its factory. onCreate and then
        // onDataSetChanged run, in the order a list host calls them, before the rows are counted.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(PortfolioWidgetEnhancedUpdateService.class, adapter)
                .create().get().onGetViewFactory(adapter);
        rows.onCreate();
        rows.onDataSetChanged();
        // The default portfolio gives three rows. Row 1 is SHA:600036, with its change percentage
        // shown in parentheses.
        assertEquals(3, rows.getCount());
        // apply inflates the row's RemoteViews into a real view, so its text can be read.
        View row = rows.getViewAt(1).apply(app, null);
        SimpleQuote q = quote("SHA:600036");
        assertEquals(q.getName(), ((TextView) row.findViewById(R.id.symbolName)).getText().toString());
        assertEquals(q.getFormattedPrice(), ((TextView) row.findViewById(R.id.symbolPrice)).getText().toString());
        assertEquals("(" + q.getFormattedMarginPct() + ")", ((TextView) row.findViewById(R.id.symbolMarginPct)).getText().toString());

        // a tapped row: the launcher fills the row's symbol into the list's click template
        app.sendBroadcast(new Intent("CLICK_ITEM", Uri.parse("smartstockwidget://widget/id/#CLICK_ITEM" + id), app, PortfolioWidgetEnhanced.class)
                .putExtra("symbol", "SHA:600036").putExtra("name", q.getName()));
        // The CLICK_ITEM broadcast above is the intent the launcher would build from the list's
        // click template and the row's fill-in extras, with a data URI that ends in the widget id.
        // It must lead to the details screen of the row's symbol.
        Intent details = awaitActivity(host);
        assertEquals(PositionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("SHA:600036", details.getStringExtra("symbol"));

        // the widget's portfolio renamed elsewhere: the list empties instead of failing
        app.dataStore.getPortfolios().get(0).setName("Renamed");
        // With no portfolio of the stored name left, a reload gives zero rows rather than an
        // exception.
        rows.onDataSetChanged();
        assertEquals(0, rows.getCount());
    }
}
