/*
 * Drives the currency converter, the currency list and the pair chart under Robolectric, with Host
 * starting activities, following the ones they start and advancing the main looper. The server
 * that Host.startServer returns records every request. Each test counts matching requests before
 * an action and compares the count afterwards, so requests left by earlier tests do not matter.
 * Expected amounts are worked out from rates read back from the app's currency cache through
 * stored, then formatted with DF2, instead of being fixed numbers. The static helpers at the
 * bottom read text, rows, pager lists and flag pixels out of the views.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.CurrencyChartActivity;
import com.calvinor.android.smartstock.activity.CurrencyListActivity;
import com.calvinor.android.smartstock.activity.CurrencyRatesActivity;
import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.model.Currency;
import com.calvinor.android.smartstock.utils.CurrencyUtils;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * Native graphics mode makes Bitmap and Canvas really draw, which the screenshots and the
 * flag-pixel check in color need. The fixed qualifiers give every run the same screen size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class CurrencyTest {
    /**
     * Two fixed decimals, the form the converter and list rows use for amounts; for example, 100 ×
     * 0.92 formats as "92.00".
     */
    static final DecimalFormat DF2 = new DecimalFormat("0.00");

    /**
     * The cast fails with ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reloads the cache that the app saved on every call, so the result reflects the latest fetch
     * rather than a copy taken earlier in the test.
     */
    static Currency stored(String from, String to) {
        return CurrencyUtils.findCurrency(CurrencyUtils.loadCachedCurrencies(RuntimeEnvironment.getApplication()), from, to);
    }

    /**
     * A request counts once if it contains part anywhere as a substring, so a shorter part such as
     * "/d/quotes.csv" also matches longer query strings.
     */
    static int count(List<String> requests, String part) {
        int n = 0;
        for (String r : requests) {
            n += r.contains(part) ? 1 : 0;
        }
        return n;
    }

    /**
     * Reflection is needed because Host loads the server class through the system class loader, so
     * its type cannot be named from test code running under Robolectric's loader; any failure is
     * rethrown unchecked so callers need no throws clause.
     */
    @SuppressWarnings("unchecked")
    static List<String> requests() {
        try {
            // Host.startServer invokes the server class's startOnce and returns its result, which
            // is the object whose requests method is then called.
            Object server = Host.startServer();
            return (List<String>) server.getClass().getMethod("requests").invoke(server);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Job 9: the home screen's currency button opens the converter, which fetches rates and converts both ways; a row opens the pair's chart. */
    @Test
    public void converterFetchesRatesConvertsBothWaysAndOpensChart() {
        Host host = new Host();
        Activity home = SettingsTest.home(host);
        // Baselines are taken before the click; each later check expects exactly one more matching
        // request, so a doubled or missing fetch fails.
        int batches = count(requests(), "/d/quotes.csv?f=l1&s=USDEUR=X,USDCNY=X");
        int day = count(requests(), "/smartstock/chart?q=CURRENCY%3AEURUSD&p=1d");
        int year = count(requests(), "/smartstock/chart?q=CURRENCY%3AEURUSD&p=1Y");
        // b6 is the home screen's currency button.
        home.findViewById(R.id.b6).performClick();
        Activity rates = host.follow();
        assertTrue(rates instanceof CurrencyRatesActivity);
        // Three seconds of looper time, in Host's 50 ms steps with short real sleeps, give the
        // background fetch time to answer and its result time to reach the screen.
        host.settle(3000);
        assertEquals(batches + 1, count(requests(), "/d/quotes.csv?f=l1&s=USDEUR=X,USDCNY=X"));
        // Checked on the converter's own context: the fetch leaves 300 entries in the cache.
        assertEquals(300, CurrencyUtils.loadCachedCurrencies(rates).size());
        double usdEur = stored("USD", "EUR").getRate();
        assertEquals(0.92, usdEur, 0.01);
        // With the wheels untouched, value2 holds 100 of the first currency in the second; for a
        // rate of 0.92 that is "92.00". The float literal is widened to double before multiplying.
        assertEquals(DF2.format(100f * usdEur), text(rates, R.id.value2));
        assertEquals(DF2.format(100f * stored("USD", "CNY").getRate()), text(rates, R.id.value3));
        host.screenshot("currency-rates");

        // EUR into USD uses the stored USDEUR pair the other way round; GBP into CNY a pair of two non-dollar codes
        ((WheelView) rates.findViewById(R.id.c1)).setCurrentItem(1);
        ((WheelView) rates.findViewById(R.id.c2)).setCurrentItem(0);
        ((WheelView) rates.findViewById(R.id.c3)).setCurrentItem(3);
        ((TextView) rates.findViewById(R.id.value1)).setText("250");
        // The title carries a trailing space.
        assertEquals("EUR ", text(rates, R.id.title1));
        // Converting from EUR into USD divides by the stored USD-to-EUR rate; for example, 250 ×
        // (1 / 0.92) ≈ 271.74.
        assertEquals(DF2.format(250f * (1 / usdEur)), text(rates, R.id.value2));
        // value3 uses the stored EUR-to-GBP pair directly; at about 0.859, 250 gives about 214.7.
        assertEquals(DF2.format(250f * stored("EUR", "GBP").getRate()), text(rates, R.id.value3));
        // The cross rate matches the ratio of the two dollar rates: 0.79 / 0.92 ≈ 0.859, within
        // 0.01.
        assertEquals(0.79 / 0.92, stored("EUR", "GBP").getRate(), 0.01);

        // an empty amount shows zeros
        ((TextView) rates.findViewById(R.id.value1)).setText("");
        // The empty-amount path shows "0.0", not the "0.00" that DF2 would give, so it is compared
        // literally.
        assertEquals("0.0", text(rates, R.id.value2));
        assertEquals("0.0", text(rates, R.id.value3));

        // section2 opens the chart for the pair chosen on the first two wheels, which is why the
        // title reads EUR/USD after the wheel changes above.
        rates.findViewById(R.id.section2).performClick();
        Activity chart = host.follow();
        assertTrue(chart instanceof CurrencyChartActivity);
        assertEquals("EUR/USD", chart.getTitle().toString());
        host.settle(2000);
        // Opening the chart makes exactly one one-day request for the pair.
        assertEquals(day + 1, count(requests(), "/smartstock/chart?q=CURRENCY%3AEURUSD&p=1d"));
        ImageView image = (ImageView) chart.findViewById(R.id.chartImage);
        assertNotNull(image.getDrawable());
        host.screenshot("currency-chart-1d");
        ((ViewGroup) chart.findViewById(R.id.chartRanges)).getChildAt(3).performClick();
        host.settle(2000);
        assertEquals(year + 1, count(requests(), "/smartstock/chart?q=CURRENCY%3AEURUSD&p=1Y"));
        // The same ImageView is checked again, so the yearly image replaces the daily one in
        // place.
        assertNotNull(image.getDrawable());
        host.screenshot("currency-chart-1y");
    }

    /** Job 9: the converter's menu opens the list; choosing another base currency reaches both pages through the event, with each row's flag. */
    @Test
    public void listFollowsTheChosenBaseCurrency() {
        Host host = new Host();
        Host.startServer();
        // Started with an explicit intent rather than from the home screen, so the server is
        // started by hand on the line above.
        Activity rates = host.start(new Intent(RuntimeEnvironment.getApplication(), CurrencyRatesActivity.class));
        host.settle(3000);
        // The converter's menu_send item is what opens the list.
        rates.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        Activity list = host.follow();
        assertTrue(list instanceof CurrencyListActivity);
        host.settle(1000);
        ListView page0 = pageListOf(list, 0);
        // With base USD, the base is left out of page 0, so row 0 is the next code, EUR; the
        // amount and code are separated by two spaces.
        assertEquals("100  EUR", rowText(page0, 0, R.id.textView1));
        // The second line shows 100 of the row's code in the base; for example, a rate of 1.087
        // gives "   =   108.70  USD".
        assertEquals("   =   " + DF2.format(100 * stored("EUR", "USD").getRate()) + "  USD", rowText(page0, 0, R.id.textView2));
        host.screenshot("currency-list-usd");

        // menu_settings opens a single-choice dialog of base currencies.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is passed because only the position matters to the choice; position 2 is
        // CNY.
        dialog.getListView().performItemClick(null, 2, 2);
        // Only the positive button applies the choice; the settle lets the change reach both
        // pages.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(500);
        assertEquals("CNY", text(list, R.id.headerTitle));
        // The choice is stored as base_currency in the default preferences, which is how it
        // outlives the screen.
        assertEquals("CNY", defaultPrefs().getString("base_currency", null));
        // base CNY (index 2) is left out: rows 0, 1, 2 show USD, EUR, GBP
        assertEquals("100  GBP", rowText(page0, 2, R.id.textView1));
        // Row 2 of page 0 converts GBP into the new base CNY.
        assertEquals("   =   " + DF2.format(100 * stored("GBP", "CNY").getRate()) + "  CNY", rowText(page0, 2, R.id.textView2));
        ListView page1 = pageListOf(list, 1);
        // Page 1 reverses the direction: 100 of the base converted into each other code, starting
        // with USD.
        assertEquals("100  CNY", rowText(page1, 0, R.id.textView1));
        assertEquals("   =   " + DF2.format(100 * stored("CNY", "USD").getRate()) + "  USD", rowText(page1, 0, R.id.textView2));
        // Index 3 in getFlagResource is GBP's slot, matching row 2 here; the flags are compared by
        // their middle pixel through color.
        assertEquals(color(list.getResources().getDrawable(CurrencyUtils.getFlagResource(3))),
                color(((ImageView) page0.getAdapter().getView(2, null, page0).findViewById(R.id.imageView1)).getDrawable()));
        host.screenshot("currency-list-cny");

        // a row tapped and then cancelled changes nothing, also when the rates next arrive
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is USD: picked but then dismissed with the negative button.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.settle(300);
        // A broadcast under the app's prefixed action name has the list rebuild its rows as if new
        // rates had arrived.
        list.sendBroadcast(new Intent(((Application) list.getApplication()).buildActionName("CURRENCY_UPDATE_SUCCESSED")));
        host.settle(500);
        // Row 0 still reads USD only while the base stays CNY; had the cancelled USD choice been
        // applied, USD would be left out and row 0 would read EUR. The list is looked up again in
        // case the pages were rebuilt.
        assertEquals("100  USD", rowText(pageListOf(list, 0), 0, R.id.textView1));

        // a row opens the chart of its pair
        page1.getAdapter().getView(1, null, page1).performClick();
        // The intent is read from the started-activity queue without being started.
        Intent chart = shadowOf(list).getNextStartedActivity();
        // The chart receives the base as c1 and the row's code (row 1 of page 1, EUR) as c2.
        assertEquals("CNY", chart.getStringExtra("c1"));
        assertEquals("EUR", chart.getStringExtra("c2"));
    }

    /** A failed fetch keeps the stored rates and says so; fresh rates are not fetched again within two minutes. */
    @Test
    public void failedUpdateKeepsStoredRatesAndFreshRatesAreNotRefetched() throws Exception {
        Host host = new Host();
        Object server = Host.startServer();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CurrencyRatesActivity.class);
        host.start(open);
        host.settle(3000);
        // The fetched rates are stored as one string under "result"; later the test compares it
        // whole to prove it is left unchanged.
        String stored = ratesPrefs().getString("result", null);
        assertNotNull(stored);
        int fetches = count(requests(), "/d/quotes.csv");
        host.start(open);
        host.settle(1000);
        // A second open right after the first finds the cached rates fresh and makes no new quotes
        // request.
        assertEquals(fetches, count(requests(), "/d/quotes.csv"));

        // Backdating the save time by 180000 ms (three minutes) moves it past the two-minute
        // window, so the next open must fetch.
        ratesPrefs().edit().putLong("date", System.currentTimeMillis() - 180000L).commit();
        // With the server stopped, that fetch fails.
        server.getClass().getMethod("stop").invoke(server);
        try {
            Activity rates = host.start(open);
            host.settle(3000);
            assertEquals("Update failed", ShadowToast.getTextOfLatestToast());
            assertEquals(stored, ratesPrefs().getString("result", null));
            // The screen still converts with the cached USD-to-EUR rate.
            assertEquals(DF2.format(100f * stored("USD", "EUR").getRate()), text(rates, R.id.value2));
        } finally {
            // Runs even when an assertion fails, so later tests that share the server do not find
            // it stopped.
            Host.startServer();
        }
    }

    static SharedPreferences ratesPrefs() {
        // Mode 0 is MODE_PRIVATE; "currencies" is the file whose "result" and "date" keys the
        // freshness test reads and backdates.
        return RuntimeEnvironment.getApplication().getSharedPreferences("currencies", 0);
    }

    static SharedPreferences defaultPrefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static boolean shows(Activity activity, String text) {
        // Searches the whole decor view through StartTest.shows.
        return StartTest.shows(activity.getWindow().getDecorView(), text);
    }

    /** The list of a pager page: the fragments' lists in the order of their pages. */
    static ListView pageListOf(Activity activity, int page) {
        // The lists are gathered in depth-first child order, and the page index picks from that
        // order. This relies on each built page holding one ListView; fewer built pages raise
        // IndexOutOfBoundsException.
        List<ListView> lists = new ArrayList<ListView>();
        collect(activity.findViewById(R.id.pager), lists);
        return lists.get(page);
    }

    static void collect(View view, List<ListView> out) {
        // The walk stops at a ListView and does not descend into its rows.
        if (view instanceof ListView) {
            out.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static String rowText(ListView list, int row, int id) {
        // A fresh row is built from the adapter each call, so it reflects the adapter's current
        // data even when nothing has been laid out on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    static int color(Drawable drawable) {
        // Only BitmapDrawable is handled; any other drawable type fails the cast.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
