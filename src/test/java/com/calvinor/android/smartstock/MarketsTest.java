/*
 * Drives the market screens under Robolectric: the grouped global market list, the market center's
 * category table and each category's stock list, and the top-10 pager. Screens open from the home
 * screen through openFromHome and Host.follow, or are started directly with the extras the app's
 * own screens pass. Assertions read adapter items and started intents. Where the state is private,
 * they use reflection: the pinned header, the fragment's refresh runnable and handler, the
 * category screen's work handler, and the swipe frame's listener. The pull helper triggers page
 * turns by calling the frame's listener directly, and refreshes counts the quote-task start
 * broadcasts.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.common.ui.pager.Pager;
import com.calvinor.android.smartstock.activity.GlobalMarketActivity;
import com.calvinor.android.smartstock.activity.MarketCenterActivity;
import com.calvinor.android.smartstock.activity.MarketCenterCateDetailActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.activity.Top10Activity;
import com.calvinor.android.smartstock.asynctask.MarketNodeTask;
import com.calvinor.android.smartstock.fragment.MarketCenterCateFragment;
import com.calvinor.android.smartstock.model.GlobalMarketIndexWrapper;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.utils.PinnedHeaderListView;
import com.calvinor.android.smartstockcn.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 10: global markets, market center and top-10 lists, from the home screen's navigation buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class MarketsTest {

    /** Starts the app, accepts the terms and taps the home screen's navigation button with the given id. */
    static Activity openFromHome(Host host, int button) {
        // Gets the home screen from SettingsTest.home.
        Activity home = SettingsTest.home(host);
        ListAdapter rows = ((ListView) home.findViewById(R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The home list's adapter items are the row views themselves, so each one is searched
            // for the button id.
            Object row = rows.getItem(i);
            if (row instanceof View && ((View) row).findViewById(button) != null) {
                ((View) row).findViewById(button).performClick();
                // Clicks the first row that holds the button and follows the activity that click
                // starts.
                return host.follow();
            }
        }
        // Reached only when no row holds the id.
        throw new AssertionError("no navigation button");
    }

    static int find(ListAdapter adapter, String name) {
        // isGroup is checked first, so header rows are never compared by name. The name is the
        // error message when nothing matches.
        for (int i = 0; i < adapter.getCount(); i++) {
            GlobalMarketIndexWrapper row = (GlobalMarketIndexWrapper) adapter.getItem(i);
            if (!row.isGroup() && row.getIndex().getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void globalMarketShowsGroupedQuotesRefreshesAndOpensIndexDetail() {
        Host host = new Host();
        // b5 is the global market button.
        Activity activity = openFromHome(host, R.id.b5);
        assertTrue(activity instanceof GlobalMarketActivity);
        host.settle(2000);
        host.screenshot("global-market");

        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        // three headed groups: 6 US/Europe, 3 Asia Pacific, 7 commodities
        assertEquals(19, adapter.getCount());
        // 19 rows are 3 headers plus 6 + 3 + 7 = 16 quotes, so the headers sit at 0, 0 + 1 + 6 = 7
        // and 7 + 1 + 3 = 11.
        assertTrue(((GlobalMarketIndexWrapper) adapter.getItem(0)).isGroup());
        assertTrue(((GlobalMarketIndexWrapper) adapter.getItem(7)).isGroup());
        assertTrue(((GlobalMarketIndexWrapper) adapter.getItem(11)).isGroup());
        // Row 8, the first row after the Asia Pacific header, is the quote named by global_hsi.
        assertEquals(activity.getString(R.string.global_hsi),
                ((GlobalMarketIndexWrapper) adapter.getItem(8)).getIndex().getName());
        GlobalMarketIndexWrapper dow = (GlobalMarketIndexWrapper) adapter.getItem(find(adapter, "Dow Jones"));
        // The value is accepted within 400 of 38650.
        assertEquals(38650, dow.getIndex().getValue(), 400);
        // derived change of a commodity: price minus previous close
        GlobalMarketIndexWrapper oil = (GlobalMarketIndexWrapper) adapter.getItem(find(adapter, "Crude oil"));
        // For example, a price of 80.68 against the previous close of 79.10 gives (80.68 − 79.10)
        // / 79.10 × 100 ≈ 2.00 percent.
        assertEquals((oil.getIndex().getValue() - 79.10f) / 79.10f * 100, oil.getIndex().getMarginPercentage(), 0.01);
        assertTrue(StartTest.shows(activity.getWindow().getDecorView(), "Nasdaq"));
        // The loading text is hidden once rows have arrived.
        assertEquals(View.GONE, activity.findViewById(R.id.loadText).getVisibility());

        // the refresh button loads again into the same rows, without duplicates
        shadowOf(activity).clickMenuItem(com.calvinor.android.kit.ad.R.id.menu_refresh);
        host.settle(2000);
        assertEquals(19, adapter.getCount());
        // The count stays 19 while the Dow row is a new object, so the reload replaced the rows
        // instead of appending to them.
        assertNotSame(dow, adapter.getItem(find(adapter, "Dow Jones")));

        // a header and a commodity have no detail; an index opens its position details
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, find(adapter, "Gold"), 0);
        // One null check covers both clicks, because neither the header click nor the Gold click
        // queued an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, find(adapter, "Nikkei 225"), 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PositionDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("INDEXNIKKEI:NI225", detail.getStringExtra("symbol"));
        assertEquals("Nikkei 225", detail.getStringExtra("name"));
        // The detail intent carries the index's symbol, its display name and the global flag.
        assertTrue(detail.getBooleanExtra("global", false));
    }

    /** A failed load (a server address that answers nothing) warns once and keeps retrying. */
    @Test
    public void globalMarketFailedLoadWarnsOnceAndRetries() throws Exception {
        Object server = Host.startServer();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The base URL saved under app_helper's "base_url" is pointed at a path that answers
        // nothing; appHelper.refresh rereads it before the screen loads.
        app.getSharedPreferences("app_helper", 0).edit().putString("base_url", "http://localhost/none").commit();
        app.appHelper.refresh();
        Host host = new Host();
        // as the home screen's navigation button starts it
        Activity activity = host.start(new Intent(app, GlobalMarketActivity.class));
        // Nine seconds of looper time is the window in which the test expects exactly one warning
        // and two requests.
        host.settle(9000);
        assertEquals(app.getString(R.string.pls_keep_network), ShadowToast.getTextOfLatestToast());
        // Only one toast is shown, although the load is tried more than once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        // With no rows, the loading text stays visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadText).getVisibility());
        int tries = 0;
        // The request log is read by reflection, since the server class is not visible to this
        // class loader.
        for (Object request : (List<?>) server.getClass().getMethod("requests").invoke(server)) {
            if (request.toString().contains("/none/smartstock/global_quotes")) {
                tries++;
            }
        }
        // Two requests to the failing path show that the load was retried.
        assertEquals(2, tries);
    }

    @Test
    public void marketCenterMoneyFlowTableOpensCategoryStocks() throws Exception {
        Host host = new Host();
        // b2 is the market center button.
        Activity activity = openFromHome(host, R.id.b2);
        assertTrue(activity instanceof MarketCenterActivity);
        // the user picks "concepts", then "industries" in the action bar's list
        ((AppCompatActivity) activity).getSupportActionBar().setSelectedNavigationItem(3);
        host.settle(2000);
        // The fragment in R.id.container is checked to be a MarketCenterCateFragment after the
        // navigation change.
        Fragment fragment = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof MarketCenterCateFragment);
        ListAdapter concepts = ((ListView) activity.findViewById(R.id.list1)).getAdapter();
        List<Object> conceptNames = new ArrayList<Object>();
        for (int i = 0; i < concepts.getCount(); i++) {
            conceptNames.add(concepts.getItem(i));
        }
        // list1 holds the concept names once item 3 is chosen, and it must not contain the
        // industry name that appears under item 2.
        assertTrue(conceptNames.contains("金融改革"));
        assertFalse(conceptNames.contains("银行"));
        ((AppCompatActivity) activity).getSupportActionBar().setSelectedNavigationItem(2);
        host.settle(2000);
        host.screenshot("market-center-industries");
        ListView names = (ListView) activity.findViewById(R.id.list1);
        ListView table = (ListView) activity.findViewById(R.id.list2);
        // At least two rows are needed for the order check below.
        assertTrue(table.getAdapter().getCount() >= 2);
        // the pinned header, drawn without being attached, shows each column's title within its cell
        Field pinned = PinnedHeaderListView.class.getDeclaredField("pinnedHeaderView");
        pinned.setAccessible(true);
        TextView title = (TextView) ((View) pinned.get(table)).findViewById(R.id.t2h);
        float left = title.getLayout().getLineLeft(0);
        // The first line's left edge must lie in [0, width); an offset outside that range would
        // place the title outside its cell.
        assertTrue(left >= 0 && left < title.getWidth());
        // leaving the market center stops its polling, also when a load is under way
        Fragment shown = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        Field refresh = MarketCenterCateFragment.class.getDeclaredField("refreshTask");
        refresh.setAccessible(true);
        Field poller = MarketCenterCateFragment.class.getDeclaredField("handler");
        poller.setAccessible(true);
        ((Runnable) refresh.get(shown)).run();
        host.current.pause();
        host.settle(2000);
        // After pausing and two seconds of looper time, the fragment's handler holds no pending
        // refreshTask, so polling has stopped.
        assertFalse(((Handler) poller.get(shown)).hasCallbacks((Runnable) refresh.get(shown)));
        host.current.resume();
        // Resuming restarts the polling before the table is read.
        host.settle(2000);
        int bank = -1;
        float last = Float.MAX_VALUE;
        for (int i = 0; i < table.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            List<String> row = (List<String>) table.getAdapter().getItem(i);
            // Column 1 of each table row is the name, and it lines up row by row with list1, which
            // holds the names shown beside the table.
            assertEquals(row.get(1), names.getAdapter().getItem(i));
            // sorted by average change, highest first
            float change = Float.parseFloat(row.get(3).replace("%", ""));
            assertTrue(change <= last);
            last = change;
            // Remembers where the 银行 row sits, because its position depends on the sort.
            if (row.get(1).equals("银行")) {
                bank = i;
            }
        }

        table.performItemClick(null, bank, bank);
        Activity detail = host.follow();
        assertTrue(detail instanceof MarketCenterCateDetailActivity);
        // Opening a category stores the selected navigation index, 2, under MarketCenterNavIndex;
        // this is what lets the market center restore it further down.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(detail).getInt("MarketCenterNavIndex", 0));
        host.settle(3000);
        host.screenshot("market-center-banks");
        // The detail screen's title is the category name from the row.
        assertEquals("银行", detail.getTitle());
        ListView stocks = (ListView) detail.findViewById(R.id.listView);
        List<String> symbols = symbols(stocks);
        // Compared as sets, since the stock list's order is not fixed here.
        assertEquals(new HashSet<String>(Arrays.asList("SHA:600000", "SHA:600036", "SHA:601398", "SHE:000001")),
                new HashSet<String>(symbols));
        // one short page: no page turning
        assertFalse(detail.findViewById(R.id.swipyrefreshlayout).isEnabled());
        // The subtitle begins with the updatedAt string once a load has finished.
        assertTrue(((TextView) detail.findViewById(R.id.headerSubTitle)).getText().toString()
                .startsWith(detail.getString(R.string.updatedAt)));

        stocks.performItemClick(null, 1, 1);
        Intent show = shadowOf(detail).getNextStartedActivity();
        // The detail action is the package name plus ".action.SHOW_DETAIL", and the intent carries
        // the tapped row's symbol.
        assertEquals(detail.getPackageName() + ".action.SHOW_DETAIL", show.getAction());
        assertEquals(symbols.get(1), show.getStringExtra("symbol"));
        // normalFlow is set true on this path.
        assertTrue(show.getBooleanExtra("normalFlow", false));

        // leaving the screen stops its price refreshes; coming back starts them again
        host.current.pause();
        // The count is taken while paused, so any rise afterwards comes from resuming.
        int refreshes = refreshes(detail);
        host.current.resume();
        host.settle(1000);
        // Resuming started at least one more quote task within one second.
        assertTrue(refreshes(detail) > refreshes);
        // a failed periodic reload keeps the rows on screen
        Field work = MarketCenterCateDetailActivity.class.getDeclaredField("workHandler");
        // workHandler is private, so it is reached by reflection.
        work.setAccessible(true);
        ((Handler) work.get(detail)).sendEmptyMessage(11001);
        host.settle(300);
        // The rows stay visible after that message.
        assertEquals(View.VISIBLE, stocks.getVisibility());

        // opened again (as the home screen's button does), the market center restores "industries" and settles
        Activity again = host.start(new Intent(detail, MarketCenterActivity.class));
        host.settle(2000);
        // The saved index 2 is selected again.
        assertEquals(2, ((AppCompatActivity) again).getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(((ListView) again.findViewById(R.id.list2)).getAdapter().getCount() >= 2);

        // a table whose pinned header is cleared draws without it
        PinnedHeaderListView pinnedTable = (PinnedHeaderListView) again.findViewById(R.id.list2);
        // With the pinned header cleared, drawing onto a 100 × 100 bitmap must complete without
        // throwing.
        pinnedTable.setPinnedHeaderView(null);
        pinnedTable.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    /**
     * A pull in the given direction, where the category list's frame offers it; the frame hands it to the screen's
     * listener when its spinner's animation ends, which needs drawn frames, so the listener is called here.
     */
    static void pull(Host host, SwipyRefreshLayout frame, SwipyRefreshLayoutDirection direction) throws Exception {
        // The frame must be enabled and must offer the requested direction, either exactly or as
        // BOTH; otherwise a real pull could not happen.
        assertTrue(frame.isEnabled());
        assertTrue(frame.getDirection() == direction || frame.getDirection() == SwipyRefreshLayoutDirection.BOTH);
        // mListener is the frame's private refresh listener, which the screen sets.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(frame)).onRefresh(direction);
        // Three seconds let the requested page load before the caller reads it.
        host.settle(3000);
    }

    /** Price refreshes the category screen has started (its quote task's start broadcasts). */
    static int refreshes(Activity detail) {
        int started = 0;
        // Scans every broadcast the application has sent so far, not only the ones since the last
        // call.
        for (Intent sent : shadowOf(detail.getApplication()).getBroadcastIntents()) {
            // endsWith is used because the action carries the app's prefix; the id extra separates
            // this screen's quote tasks from others.
            if (sent.getAction().endsWith("QUOTES_UPDATE_STARTED") && "MarketCenterCateDetail".equals(sent.getStringExtra("id"))) {
                started++;
            }
        }
        return started;
    }

    static List<String> symbols(ListView stocks) {
        List<String> symbols = new ArrayList<String>();
        for (int i = 0; i < stocks.getAdapter().getCount(); i++) {
            // Every adapter item is cast to SN; any other item type fails here.
            symbols.add(((SN) stocks.getAdapter().getItem(i)).symbol);
        }
        return symbols;
    }

    /** A node of 42 shares pages 40 rows at a time: a pull at the bottom shows the rest, a pull at the top goes back. */
    @Test
    public void marketNodePagesFortyRowsAtATime() throws Exception {
        Host.startServer();
        Host host = new Host();
        // as the market center's table starts it; hy8 is the stand-in's eighth industry, 软件
        Activity detail = host.start(new Intent(RuntimeEnvironment.getApplication(), MarketCenterCateDetailActivity.class)
                .putExtra("cateId", "hy8").putExtra("cateName", "软件"));
        host.settle(3000);
        ListView stocks = (ListView) detail.findViewById(R.id.listView);
        SwipyRefreshLayout frame = (SwipyRefreshLayout) detail.findViewById(R.id.swipyrefreshlayout);
        TextView title = (TextView) detail.findViewById(R.id.headerTitle);
        List<String> first = symbols(stocks);
        // The first page holds 40 of the node's 42 shares.
        assertEquals(40, first.size());
        // The header shows the page number.
        assertEquals("第 1 页", title.getText().toString());
        // page 1 of more: only a pull at the bottom, to the next page
        assertEquals(SwipyRefreshLayoutDirection.BOTTOM, frame.getDirection());
        pull(host, frame, SwipyRefreshLayoutDirection.BOTTOM);
        host.screenshot("market-center-page-2");
        List<String> second = symbols(stocks);
        // by change, highest first: the two weakest shares are the last page
        assertEquals(new HashSet<String>(Arrays.asList("SHE:300041", "SHE:300042")), new HashSet<String>(second));
        assertEquals("第 2 页", title.getText().toString());
        // The two pages do not overlap.
        assertFalse(first.contains("SHE:300041") || first.contains("SHE:300042"));
        // On the last page only the top pull, back to the previous page, is offered.
        assertEquals(SwipyRefreshLayoutDirection.TOP, frame.getDirection());

        // the last, short page: only a pull at the top, back to page 1
        pull(host, frame, SwipyRefreshLayoutDirection.TOP);
        // Going back restores page 1 in the same order.
        assertEquals(first, symbols(stocks));
        assertEquals("第 1 页", title.getText().toString());
    }

    /** A node page past the last one comes back as an empty page, not as a failure. */
    @Test
    public void marketNodePagePastTheEndIsEmpty() {
        Host.startServer();
        Host host = new Host();
        // as the market center's table starts it
        Activity detail = host.start(new Intent(RuntimeEnvironment.getApplication(), MarketCenterCateDetailActivity.class)
                .putExtra("cateId", "hy1").putExtra("cateName", "银行"));
        final List<Message> messages = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy, because the looper recycles each message after
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        // The detail activity is cast to the common Activity type that MarketNodeTask takes; the
        // task loads page 1 of hy1 into the collecting handler.
        new MarketNodeTask((com.calvinor.android.common.Activity) detail, handler, "hy1", 1).execute();
        host.settle(2000);
        Message page = null;
        // Only the last 11000 or 11001 message counts; other messages the task sends are skipped.
        for (Message m : messages) {
            if (m.what == 11000 || m.what == 11001) {
                page = m;
            }
        }
        // The page arrives as message 11000 rather than 11001.
        assertEquals(11000, page.what);
        // Its obj is an empty list.
        assertTrue(((List<?>) page.obj).isEmpty());
    }

    static List<String> page(Pager pager, int index) {
        // Each pager child is taken to be a ListView whose items are strings with fields separated
        // by "~".
        ListAdapter adapter = ((ListView) pager.getChildAt(index)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    static String shown(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter, the same way rowText does in CurrencyTest.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void top10ListsEachMarketAndOpensDetail() {
        Host host = new Host();
        // b4 is the top-10 button.
        Activity activity = openFromHome(host, R.id.b4);
        assertTrue(activity instanceof Top10Activity);
        host.settle(2000);
        host.screenshot("top10-sh-a");
        // Hong Kong is not offered in this edition
        assertEquals(View.GONE, activity.findViewById(R.id.top10_hk).getVisibility());
        Pager pager = (Pager) activity.findViewById(R.id.pager);
        // There are three pages, and the gainers page holds 7 rows.
        assertEquals(3, pager.getChildCount());
        List<String> gainers = page(pager, 0);
        assertEquals(7, gainers.size());
        // gainers by change down, losers by change up, turnover by amount down
        for (int p = 0; p < 3; p++) {
            List<String> rows = page(pager, p);
            for (int i = 1; i < rows.size(); i++) {
                // Field 2 of each "~" row is the value the page is sorted by; field 0 is the name
                // and field 3 is the code, as the detail intent shows.
                double before = Double.parseDouble(rows.get(i - 1).split("~")[2]);
                double after = Double.parseDouble(rows.get(i).split("~")[2]);
                // Page 1 must be non-decreasing, while the other pages must be non-increasing.
                assertTrue(p == 1 ? before <= after : before >= after);
            }
        }
        ListView turnover = (ListView) pager.getChildAt(2);
        // The row is found by its name field, since its position follows the sort.
        int maotai = page(pager, 2).indexOf(page(pager, 2).stream().filter(r -> r.startsWith("贵州茅台~")).findFirst().get());
        // On the turnover page, textView2 shows four digits, a point and one digit, and textView3
        // shows a whole number.
        assertTrue(shown(turnover, maotai, R.id.textView2).matches("\\d{4}\\.\\d"));
        assertTrue(shown(turnover, maotai, R.id.textView3).matches("\\d+"));
        // Gainers show the change with two decimals, an optional minus sign and a percent sign.
        assertTrue(shown((ListView) pager.getChildAt(0), 0, R.id.textView3).matches("-?\\d+\\.\\d\\d%"));

        // the refresh button fetches again into the same pages
        ListView first = (ListView) pager.getChildAt(0);
        shadowOf(activity).clickMenuItem(com.calvinor.android.kit.ad.R.id.menu_refresh);
        host.settle(2000);
        // The refresh reuses the same ListView for page 0 instead of building a new one.
        assertSame(first, pager.getChildAt(0));

        // a quick second tab change drops the first tab's late result
        activity.findViewById(R.id.top10_sa).performClick();
        // Two tabs are tapped without settling in between; only the second tab's rows may end up
        // on screen.
        activity.findViewById(R.id.top10_hb).performClick();
        host.settle(2000);
        host.screenshot("top10-sh-b");
        assertEquals(3, pager.getChildCount());
        // The second tab's gainers page holds 2 rows.
        assertEquals(2, page(pager, 0).size());
        // The order of the two rows is not fixed, so the test picks whichever row starts with the
        // name.
        int b = page(pager, 0).get(0).startsWith("云赛B股~") ? 0 : 1;
        // That row's price shows three decimals and starts with 0.3.
        assertTrue(shown((ListView) pager.getChildAt(0), b, R.id.textView2).matches("0\\.3\\d\\d"));
        ((View) activity.findViewById(R.id.icon3).getParent()).performClick();
        host.settle(200);
        assertNotNull(((View) activity.findViewById(R.id.icon3).getParent()).getBackground());
        assertNull(((View) activity.findViewById(R.id.icon1).getParent()).getBackground());

        ListView shB = (ListView) pager.getChildAt(0);
        shB.performItemClick(null, 0, 0);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".action.SHOW_DETAIL", show.getAction());
        // The detail intent's symbol is "SHA:" plus field 3 of the row, and its name is field 0.
        assertEquals("SHA:" + page(pager, 0).get(0).split("~")[3], show.getStringExtra("symbol"));
        assertEquals(page(pager, 0).get(0).split("~")[0], show.getStringExtra("name"));
    }
}
