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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.Launcher;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.widget.StockWidget;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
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
    static final String NS = "http://schemas.android.com/apk/res/android";
    final Application app = (Application) RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int nextId = 1;

    /** The first run to the home screen; widget refreshes then go by the interval alone. */
    static Host home() {
        Host host = new Host();
        host.launch();
        Activity terms = host.follow();
        terms.findViewById(R.id.button1).performClick();
        terms.findViewById(R.id.button2).performClick();
        assertTrue(host.follow() instanceof Launcher);
        host.settle(2000);
        PreferenceManager.getDefaultSharedPreferences(terms).edit().putBoolean("WIDGET_CHECK_ONLY_FOR_DAY_TIME", false)
                .putString("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", "60").commit();
        return host;
    }

    /**
     * Plays the launcher: binds a new widget of the provider with the info its manifest entry
     * names and opens the configure screen of that info.
     */
    int place(Host host, Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        info.initialLayout = xml.getAttributeResourceValue(NS, "initialLayout", 0);
        info.configure = new ComponentName(app, xml.getAttributeValue(NS, "configure"));
        int id = nextId++;
        widgets.addBoundWidget(id, info);
        host.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        return id;
    }

    /** Taps a colour setting and picks red, green and blue in its dialog; the alpha stays. */
    static void pickColour(PreferenceActivity config, String key, int red, int green, int blue) {
        Preference pref = config.findPreference(key);
        ListView list = config.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.red_bar)).setProgress(red);
        ((SeekBar) dialog.findViewById(R.id.green_bar)).setProgress(green);
        ((SeekBar) dialog.findViewById(R.id.blue_bar)).setProgress(blue);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back finishes the configuration, as the config screens are written. */
    static void finishConfig(Host host, int id) {
        Activity config = host.current.get();
        config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
    }

    String text(int id, int viewId) {
        if (widgets.getViewFor(id) == null) {
            return null;
        }
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    /** Lets time pass until the widgets show what the test waits for (quotes come from a background fetch). */
    static void await(Host host, BooleanSupplier shown) {
        for (int i = 0; i < 40 && !shown.getAsBoolean(); i++) {
            host.settle(500);
        }
        assertTrue(shown.getAsBoolean());
    }

    /** The widgets' refresh alarm: RTC, one interval (60 s) on; the alarm manager fires it. */
    void fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 50000 && wait <= 60000);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that a tap on a widget started, once its service has run. */
    Intent awaitActivity(Host host) {
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            host.settle(250);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    SimpleQuote quote(String symbol) {
        return app.watchlist.getQuotes().getItems().get(symbol);
    }

    @Test
    public void stockWidgetShowsChosenStockInChosenColoursOpensDetailsAndSchedulesRefresh() throws Exception {
        Host host = home();
        int id = place(host, StockWidget.class);
        PreferenceActivity config = (PreferenceActivity) host.current.get();
        ListPreference symbol = (ListPreference) config.findPreference("SYMBOL");
        assertEquals("SHA:000001", symbol.getValue());
        symbol.setValue("SHA:600036");
        pickColour(config, "COLOR", 0x20, 0x40, 0x80);
        finishConfig(host, id);
        await(host, () -> quote("SHA:600036") != null && quote("SHA:600036").getFormattedPrice().equals(text(id, R.id.price)));

        SimpleQuote q = quote("SHA:600036");
        assertEquals(q.getName(), text(id, R.id.name));
        assertEquals("600036", text(id, R.id.symbol));
        assertEquals(q.getFormattedPrice(), text(id, R.id.price));
        assertEquals(q.getFormattedMarginPct(), text(id, R.id.marginPct));
        View root = widgets.getViewFor(id).findViewById(R.id.root);
        assertEquals(0x95204080, ((ColorDrawable) root.getBackground()).getColor());

        // the next refresh: an RTC alarm one interval (60 s) on, which fetches the widget's stock
        fireAlarm();
        List<String> fetched = new ArrayList<String>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            fetched.add(started.getStringExtra("symbols"));
        }
        assertTrue(fetched.toString(), fetched.contains("SHA:600036,"));

        // a tap opens the stock's details
        widgets.getViewFor(id).performClick();
        Intent details = awaitActivity(host);
        assertEquals(PositionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("SHA:600036", details.getStringExtra("symbol"));
        assertEquals(q.getName(), details.getStringExtra("name"));
    }
}
