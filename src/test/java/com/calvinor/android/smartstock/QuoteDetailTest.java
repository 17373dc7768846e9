/*
 * Exercises the quote detail screen opened from the watch list, from a portfolio row, by an intent
 * like a search result's and by outside view links. It checks the quote, info, chart images and
 * ranges, the K-line chart activity, swipes between portfolio positions, the alarm and add
 * actions, notes kept per symbol, and how an unknown symbol or a bad link is handled. Each test
 * builds its own Host. The helpers open a detail as a portfolio row does, read a TextView, find
 * the symbol under either extra and fake a horizontal swipe. Screens settle for fixed simulated
 * times before their contents are checked.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.AlarmActivity;
import com.calvinor.android.smartstock.activity.ChartActivity;
import com.calvinor.android.smartstock.activity.NoteEditorActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.asynctask.QuoteHistoryTask;
import com.calvinor.android.smartstock.model.LauncherItem;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Job 4: quote detail (PositionDetailsActivity, the target of SHOW_DETAIL, with the K-line chart
 * ChartActivity), notes and opening a symbol from outside (IntentCallActivity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class QuoteDetailTest {
    /**
     * A link is the scheme, then 0, then a screen's class name; the tests append a symbol as one
     * more path segment.
     */
    static final String LINK = "com.calvinor.android.smartstockcn://0/" + PositionDetailsActivity.class.getName();

    static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    /** The detail screen as a portfolio row opens it (PortfolioFragment's intent). */
    static Activity portfolioRow(Host host, String symbol) {
        // The home screen is started first so that the detail opens on top of it.
        SettingsTest.home(host);
        Intent intent = new Intent(app(), PositionDetailsActivity.class);
        intent.putExtra("portfolio", app().getString(R.string.default_group_name));
        intent.putExtra("symbol", symbol);
        intent.putExtra("name", "");
        Activity detail = host.start(intent);
        host.settle(3000);
        return detail;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String symbolOf(Activity detail) {
        // Prefers the symbol extra and falls back to __data when it is absent.
        return detail.getIntent().getStringExtra("symbol") != null ? detail.getIntent().getStringExtra("symbol")
                : detail.getIntent().getStringExtra("__data");
    }

    /**
     * The finger goes down at fromX and moves through a quarter, a half and three quarters of the
     * way, then lifts at toX after 80 ms, with y held at 300. For 300 to 150 the moves are at
     * 262.5, 225 and 187.5.
     */
    static void swipe(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 3; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 300, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void watchListRowShowsQuoteInfoChartsRelatedAndNews() {
        Host host = new Host();
        ListView list = (ListView) SettingsTest.home(host).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Clicks the first launcher row that is a symbol and skips any other rows.
            if (item instanceof LauncherItem && ((LauncherItem) item).isSymbol()) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        Activity detail = host.follow();
        assertTrue(detail instanceof PositionDetailsActivity);
        assertEquals("SHA:000001", symbolOf(detail));
        host.settle(3000);
        host.screenshot("detail-index");

        SimpleQuote quote = app().watchlist.getQuotes().getItems().get("SHA:000001");
        // The quote text begins with the price, two spaces and the margin, taken from the watch
        // list's cached quote.
        assertTrue(text(detail, R.id.quote).startsWith(quote.getFormattedPrice() + "  " + quote.getFormattedMargin()));
        assertTrue(text(detail, R.id.symbolInfo).contains("name: 上证指数"));
        View images = detail.findViewById(R.id.chartImages);
        assertNotNull(((ImageView) images.findViewWithTag("image_0")).getDrawable());
        ViewGroup related = (ViewGroup) detail.findViewById(R.id.relatedStocks);
        ViewGroup news = (ViewGroup) detail.findViewById(R.id.symbolNews);
        assertTrue(related.isShown() && related.getChildCount() > 2);
        assertTrue(news.isShown() && ((TextView) news.getChildAt(1)).getText().toString().contains("上证指数"));

        // another range of the chart image
        ((ViewGroup) detail.findViewById(R.id.chartRanges)).getChildAt(3).performClick();
        host.settle(1500);
        // After picking range 3, only that range's image is shown and image 0 is hidden.
        assertTrue(images.findViewWithTag("image_3").isShown());
        assertFalse(images.findViewWithTag("image_0").isShown());
        assertNotNull(((ImageView) images.findViewWithTag("image_3")).getDrawable());

        // the K-line chart of the index (HistoryDataTask): daily, weekly and monthly tabs
        images.performClick();
        Activity chart = host.follow();
        assertTrue(chart instanceof ChartActivity);
        host.settle(3000);
        android.support.v7.app.ActionBar bar = ((AppCompatActivity) chart).getSupportActionBar();
        // Three tabs are expected: daily, weekly and monthly.
        assertEquals(3, bar.getTabCount());
        String daily = ((TextView) ((ViewGroup) chart.findViewById(R.id.container)).getChildAt(1)).getText().toString();
        assertTrue(daily.contains("MA20"));
        host.screenshot("chart-daily");
        bar.selectTab(bar.getTabAt(1));
        host.settle(1500);
        String weekly = ((TextView) ((ViewGroup) chart.findViewById(R.id.container)).getChildAt(1)).getText().toString();
        assertTrue(weekly.contains("MA20"));
        // The weekly text must differ from the daily one, so the tab switch loaded other data.
        assertNotEquals(daily, weekly);
        host.screenshot("chart-weekly");

        // a related stock opens its own detail
        host.start(detail.getIntent());
        Activity again = host.current.get();
        host.settle(2000);
        ((ViewGroup) again.findViewById(R.id.relatedStocks)).getChildAt(1).performClick();
        Activity relatedDetail = host.follow();
        // Related child 1 opens that stock's own detail.
        assertEquals("SHA:600000", symbolOf(relatedDetail));
    }

    @Test
    public void portfolioStockHasKLineSwipesAndActions() throws Exception {
        Host host = new Host();
        Activity detail = portfolioRow(host, "SHA:600036");
        assertTrue(text(detail, R.id.symbolInfo).contains("industry: 银行"));
        host.screenshot("detail-stock");

        // a left swipe opens the next position of the portfolio, a right swipe the one before
        List<PositionV2> positions = app().dataStore.getPortfolios().get(0).getPositions();
        // SHA:600036 is position 1 of the first portfolio, so a swipe either way has a neighbour.
        assertEquals("SHA:600036", positions.get(1).getSymbol());
        // A 150 px leftward swipe moves to the next position.
        swipe(detail, 300, 150);
        Activity next = host.follow();
        assertEquals(positions.get(2).getSymbol(), symbolOf(next));
        // The old detail finishes, so swiping replaces the screen rather than stacking another
        // one.
        assertTrue(detail.isFinishing());
        // past the last position nothing opens
        swipe(next, 300, 150);
        host.settle(300);
        // A left swipe on the last position starts nothing and leaves the screen open.
        assertFalse(next.isFinishing());
        swipe(next, 150, 300);
        assertEquals("SHA:600036", symbolOf(host.follow()));
        detail = host.current.get();

        // the K-line chart of a stock: two history parts merged (QuoteHistoryTask)
        detail.findViewById(R.id.chartImages).performClick();
        Activity chart = host.follow();
        host.settle(3000);
        assertEquals(3, ((AppCompatActivity) chart).getSupportActionBar().getTabCount());
        host.screenshot("chart-stock");
        // a slow drag at the newest bars moves back by as far as the finger went
        Field chartView = ChartActivity.class.getDeclaredField("chartView");
        chartView.setAccessible(true);
        View kLine = (View) chartView.get(chart);
        Field offset = kLine.getClass().getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        float end = offset.getFloat(kLine);
        long t = SystemClock.uptimeMillis();
        kLine.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        kLine.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        // The first move stays at x 200 and the second goes 10 px right, so the offset should drop
        // by exactly 10 from where it was at the newest bars.
        kLine.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 210, 300, 0));
        kLine.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 210, 300, 0));
        assertEquals(end - 10, offset.getFloat(kLine), 0.01);
        // a history task with nowhere to report does nothing
        new QuoteHistoryTask((ChartActivity) chart, null, "SHA:600036", 1).execute();

        // set alarm and add to portfolio, from a symbol opened as a search result opens it
        detail = host.start(new Intent(app().getPackageName() + ".action.SHOW_DETAIL").putExtra("symbol", "SHA:600519")
                .putExtra("name", "贵州茅台").putExtra("normalFlow", true));
        // The alarm action is checked by its started intent, which targets AlarmActivity and
        // carries the symbol.
        shadowOf(detail).clickMenuItem(R.id.menu_set_alarm);
        Intent alarm = shadowOf(detail).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals("SHA:600519", alarm.getStringExtra("symbol"));
        shadowOf(detail).clickMenuItem(R.id.menu_add_to_portfolio);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The new stock lands at position 0 of the first portfolio.
        assertEquals("SHA:600519", app().dataStore.getPortfolios().get(0).getPositions().get(0).getSymbol());
    }

    @Test
    public void notesAreKeptPerSymbolAcrossRestart() {
        Host host = new Host();
        Intent intent = portfolioRow(host, "SHA:600036").getIntent();
        writeNote(host, "buy below 30");
        host.start(new Intent(intent).putExtra("symbol", "SHE:000002"));
        writeNote(host, "watch the reports");

        // Replacing the data store makes the notes come from storage, as after a restart.
        app().dataStore = new DataManager(app());
        assertEquals("buy below 30", app().dataStore.getNotes().get("SHA:600036"));
        assertEquals("watch the reports", app().dataStore.getNotes().get("SHE:000002"));
        host.start(intent);
        shadowOf(host.current.get()).clickMenuItem(R.id.menu_note);
        Activity editor = host.follow();
        // The editor opens prefilled with the note saved for this symbol.
        assertEquals("buy below 30", ((EditText) editor.findViewById(R.id.note)).getText().toString());
    }

    /** Opens the note editor from the detail in front, writes text and returns the result to it. */
    static void writeNote(Host host, String note) {
        Activity detail = host.current.get();
        shadowOf(detail).clickMenuItem(R.id.menu_note);
        // peekNextStartedActivity leaves the intent queued, so host.follow can still start the
        // editor afterwards.
        Intent request = shadowOf(detail).peekNextStartedActivity();
        Activity editor = host.follow();
        assertTrue(editor instanceof NoteEditorActivity);
        ((EditText) editor.findViewById(R.id.note)).setText(note);
        editor.findViewById(R.id.okButton).performClick();
        // The result is handed back with receiveResult so the detail gets the editor's result code
        // and intent.
        shadowOf(detail).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void outsideLinkOpensDetailAndUnknownSymbolShowsNothing() {
        Host host = new Host();
        SettingsTest.home(host);
        // a link that names the symbol alone: the recent list gets a looked-up name, never null
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "/SHE:000858")));
        assertEquals("SHE:000858", symbolOf(host.follow()));
        // A link that gives only the symbol still puts a non-null name in the recent list.
        assertNotNull(app().watchlist.getRecentStocks().get(0).getName());
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).putExtra("symbol", "SHE:000858").putExtra("name", "五粮液"));
        Activity detail = host.follow();
        assertEquals("SHE:000858", symbolOf(detail));
        // A name given as an extra becomes the action bar's subtitle.
        assertEquals("五粮液", ((AppCompatActivity) detail).getSupportActionBar().getSubtitle());

        // links that name no module or no such screen open nothing
        for (String link : new String[] {"com.calvinor.android.smartstockcn://", "com.calvinor.android.smartstockcn://0/com.example.NoScreen",
                "com.calvinor.android.smartstockcn://-1/empty"}) {
            Activity call = host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            // Each bad link's activity finishes without starting another screen.
            assertTrue(call.isFinishing());
            assertNull(shadowOf(call).getNextStartedActivity());
        }

        // a symbol the server does not know, given in the link alone
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "/SHA:699999")));
        detail = host.follow();
        assertEquals("SHA:699999", symbolOf(detail));
        host.settle(3000);
        host.screenshot("detail-unknown");
        // For a symbol the server does not know, the quote is empty and the info, related and news
        // sections stay hidden.
        assertEquals("", text(detail, R.id.quote));
        assertFalse(detail.findViewById(R.id.symbolInfo).isShown());
        assertFalse(detail.findViewById(R.id.relatedStocks).isShown());
        assertFalse(detail.findViewById(R.id.symbolNews).isShown());
        assertNull(((ImageView) detail.findViewById(R.id.chartImages).findViewWithTag("image_0")).getDrawable());
        detail.findViewById(R.id.chartImages).performClick();
        Activity chart = host.follow();
        host.settle(3000);
        assertEquals(chart.getString(R.string.chart_data_fail), ShadowToast.getTextOfLatestToast());
        // The chart shows a failure toast and builds no tabs.
        assertEquals(0, ((AppCompatActivity) chart).getSupportActionBar().getTabCount());
    }
}
