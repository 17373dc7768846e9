/*
 * Robolectric tests of the home screen (Launcher). They cover searching by code and by name and
 * opening a result, the recent-stock list that follows, suggestions from recent queries, the quote
 * refresh loop across resume and pause, and the menu items, navigation buttons, shortcut prompt
 * and system-message banner. Each test reaches the home screen through SettingsTest.home on a
 * fresh host and then settles, so the first quote fetch can finish. Refreshes are counted from the
 * broadcasts the app sends, and started screens are read from the activities the shadow records.
 */
package com.calvinor.android.smartstock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.CacheManager;
import com.calvinor.android.smartstock.Host;
import com.calvinor.android.smartstock.MySearchSuggestionProvider;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * One host per test instance; the helpers below settle through it.
     */
    final Host host = new Host();

    /** Starts the app, accepts the terms and returns the home screen. */
    Launcher home() {
        Launcher home = SettingsTest.home(host);
        host.settle(2000);
        return home;
    }

    SearchView searchView(Launcher home) {
        // The search box is the action view of the search menu item.
        return (SearchView) MenuItemCompat.getActionView(home.menu.findItem(R.id.menu_search));
    }

    /** Types a query into the home screen's search box and submits it. */
    void search(Launcher home, String query) {
        // The item is expanded first, as when a user opens the box. setQuery with true submits the
        // query, and 1500 of settling lets the result dialog appear.
        MenuItemCompat.expandActionView(home.menu.findItem(R.id.menu_search));
        searchView(home).setQuery(query, true);
        host.settle(1500);
    }

    /** Taps the first row of the result dialog and follows the quote it opens back to a new home screen. */
    Launcher openFirstResult(String expectedRow, String symbol) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row is built straight from the adapter; its title is the name followed by the code
        // in parentheses.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(expectedRow, ((TextView) row.findViewById(R.id.title)).getText().toString());
        list.performItemClick(row, 0, 0);
        // The tapped result opens PositionDetailsActivity for that symbol, and a new home screen
        // is started from it, where the opened stock is expected to be listed.
        Activity detail = host.follow();
        assertTrue(detail instanceof PositionDetailsActivity);
        assertEquals(symbol, detail.getIntent().getStringExtra("symbol"));
        return (Launcher) host.start(new Intent(detail, Launcher.class));
    }

    /** Quote refreshes the home screen has ended so far. */
    static int refreshes() {
        // Counts QUOTES_UPDATE_END broadcasts whose id extra is the Launcher class name, so
        // refreshes of other screens are left out; the count runs over every broadcast recorded in
        // the test.
        int n = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            n += sent.getAction().endsWith("QUOTES_UPDATE_END") && Launcher.class.getName().equals(sent.getStringExtra("id")) ? 1 : 0;
        }
        return n;
    }

    /** Job 3: searching by code and by name and opening the results puts them first on the home screen, with quotes. */
    @Test
    public void searchByCodeAndNameAddsToHome() {
        Launcher home = home();
        // The first search is by code and the second by name. Each opened result goes to the
        // front, so the one opened later ends up first.
        search(home, "600519");
        home = openFirstResult("贵州茅台 (600519)", "SHA:600519");
        search(home, "五粮液");
        home = openFirstResult("五粮液 (000858)", "SHE:000858");
        host.settle(3000);

        // Newest first: 000858, opened last, is at index 0.
        assertEquals("SHE:000858", home.positions.get(0).getSymbol());
        assertEquals("SHA:600519", home.positions.get(1).getSymbol());
        Application app = (Application) home.getApplication();
        String price = app.watchlist.getQuotes().getItems().get("SHA:600519").getFormattedPrice();
        ListView list = (ListView) home.findViewById(R.id.list);
        boolean shown = false;
        // Some row of the list must show the fetched price of 600519; rows without a price view
        // are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown |= row.findViewById(R.id.symbolPrice) != null
                    && ((TextView) row.findViewById(R.id.symbolPrice)).getText().toString().equals(price);
        }
        assertTrue(shown);

        // opening a recent row again moves it to the front, once
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Taps the 600519 row, which is no longer first, to open it again.
            if (list.getAdapter().getItem(i) instanceof PositionV2
                    && ((PositionV2) list.getAdapter().getItem(i)).getSymbol().equals("SHA:600519")) {
                list.performItemClick(null, i, 0);
            }
        }
        // Follows to the details screen the tap opened and starts a new home screen from it, as
        // after opening a search result.
        host.start(new Intent(host.follow(), Launcher.class));
        List<SN> recents = app.watchlist.getRecentStocks();
        // 600519 moves ahead of 000858, and the equal size of the set shows it was not added
        // twice.
        assertEquals("SHA:600519", recents.get(0).symbol);
        assertEquals("SHE:000858", recents.get(1).symbol);
        assertEquals(recents.size(), new java.util.HashSet<SN>(recents).size());

        // the recent list and its order are stored, as a new start reads them
        assertEquals(recents, new CacheManager(app).getRecentStocks());
    }

    /** An empty query starts no search; a code that matches nothing says so; a recent query is suggested and searches again. */
    @Test
    public void emptyAndUnknownQueriesFindNothingAndQueriesAreSuggested() {
        Launcher home = home();
        // Counts the dialogs shown so far; an empty query must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        search(home, "");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // An unknown code shows one dialog that is not the result AlertDialog and is closed again,
        // together with the no-result toast.
        search(home, "999999");
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(home.getString(R.string.search_no_result), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 600036 is searched and its result dialog dismissed, so 600036 is now among the recent
        // queries.
        search(home, "600036");
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        // the host's search manager would list these recent queries as the box's suggestions
        Cursor cursor = home.getContentResolver().query(Uri.parse("content://" + MySearchSuggestionProvider.AUTHORITY
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {"6000"}, null);
        // The provider returns one suggestion row for the typed 6000; 999999, the other code
        // searched, does not match it.
        assertEquals(1, cursor.getCount());
        MenuItemCompat.expandActionView(home.menu.findItem(R.id.menu_search));
        // The test sets the adapter that the search manager would set, then calls the box's
        // item-click listener for the first suggestion.
        searchView(home).setSuggestionsAdapter(new SimpleCursorAdapter(home, android.R.layout.simple_list_item_1, cursor,
                new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[] {android.R.id.text1}, 0));
        AdapterView.OnItemClickListener click = ((SearchView.SearchAutoComplete) searchView(home)
                .findViewById(android.support.v7.appcompat.R.id.search_src_text)).getOnItemClickListener();
        // Picking the suggestion submits it again: a result dialog shows, with 600036 in its first
        // row.
        click.onItemClick(null, null, 0, 0);
        host.settle(1500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("招商银行 (600036)", ((TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .getAdapter().getView(0, null, null).findViewById(R.id.title)).getText().toString());
    }

    /** Job 2: quotes refresh again after each end while the home screen is resumed, the chart reloads; the refresh stops on pause. */
    @Test
    public void refreshLoopRunsWhileResumedAndStopsOnPause() {
        // An interval of "1" makes the home screen refresh often enough that 4000 of settling sees
        // at least two more refreshes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SYMBOL_DATA_UPDATE_INTERVAL", "1").commit();
        Launcher home = home();
        // Keeps the current chart drawable, so the test can check later that a reload replaced it.
        Drawable chart = home.chartImage.getDrawable();
        int quotes = refreshes();
        host.settle(4000);
        assertTrue(refreshes() >= quotes + 2);
        // 90 seconds of idle time followed by a settle must bring a new chart drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        host.settle(2000);
        assertNotSame(chart, home.chartImage.getDrawable());

        // After the pause, the count is taken once a refresh in flight has had time to end; it
        // must not change over 200 seconds.
        host.current.pause();
        host.settle(1000);
        quotes = refreshes();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        host.settle(2000);
        assertEquals(quotes, refreshes());
    }

    /** Menu items, navigation buttons and the system-message banner open their screens and links. */
    @Test
    public void menuButtonsAndBannerOpenTheirScreens() throws Exception {
        // The server's message setting becomes the banner text; setSetting is called through
        // reflection on the object startServer returns.
        Object server = Host.startServer();
        server.getClass().getMethod("setSetting", String.class, String.class).invoke(server, "message",
                "New: <a href=\"http://m.stockapp.example/news.html\">read more</a>");
        Launcher home = home();
        // the first run's shortcut prompt: OK asks the host's launcher for a shortcut to the start screen
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.shortcut), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        Intent shortcut = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            shortcut = sent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT") ? sent : shortcut;
        }
        assertEquals(SplashActivity.class.getName(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT))
                .getComponent().getClassName());

        assertEquals(View.VISIBLE, home.systemRoot.getVisibility());
        // The banner shows the message with its HTML removed, and a tap opens its link with
        // ACTION_VIEW.
        assertEquals("New: read more", home.systemText.getText().toString());
        home.systemText.performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://m.stockapp.example/news.html", link.getDataString());
        server.getClass().getMethod("setSetting", String.class, String.class).invoke(server, "message", "上证指数 {SHA:000001}");

        // Settings opens the PreferenceActivity. Feedback starts an intent whose EXTRA_INTENT is a
        // SENDTO to a mailto address.
        home.onOptionsItemSelected(home.menu.findItem(R.id.menu_settings));
        assertEquals(PreferenceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onOptionsItemSelected(home.menu.findItem(R.id.menu_email));
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());

        // The expected screen for each navigation button, b1 to b8 in order. The first comes from
        // the app's portfolio activity class; null marks the button that first shows a dialog
        // whose OK opens WebViewActivity.
        Class<?>[] screens = {app(home).getPortfolioActivityClass(home), MarketCenterActivity.class, NewsActivity.class,
                Top10Activity.class, GlobalMarketActivity.class, CurrencyRatesActivity.class, null, AlarmsActivity.class};
        int[] buttons = {R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8};
        // The buttons are looked up from the root view of the banner's window, which holds the
        // whole home layout.
        View nav = home.systemRoot.getRootView();
        for (int i = 0; i < buttons.length; i++) {
            nav.findViewById(buttons[i]).performClick();
            if (screens[i] == null) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.settle(100);
                screens[i] = WebViewActivity.class;
            }
            // Each click must leave the expected screen as the next recorded start.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
    }

    /**
     * Casts the activity's application to this app's Application, used for its portfolio activity
     * class.
     */
    static Application app(Activity activity) {
        return (Application) activity.getApplication();
    }
}
