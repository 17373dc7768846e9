/*
 * Drives the portfolio screens end to end under Robolectric. It starts at the home screen's button
 * and goes through the group editor, stock search, details, the portfolio editor, transactions,
 * sorting and moving a stock, then checks what a fresh DataManager and TransactionStore read back.
 * Both tests share the host field: follow moves its current controller forward, and back returns
 * it to a saved controller, so each step acts on the activity in front. The helpers turn lists
 * into comma-joined strings for compact assertions, and drag and contextMenu make the touches and
 * menu picks a user would make. Many steps settle for a fixed time so that background work and
 * dialogs finish before the next check.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calvinor.android.smartstock.activity.PortfolioActivity;
import com.calvinor.android.smartstock.activity.PortfolioGroupEditorActivity;
import com.calvinor.android.smartstock.activity.PortfolioTwoPanesActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.activity.TransactionsActivity;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionHold;
import com.calvinor.android.smartstock.utils.TransactionStore;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class PortfolioTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host. The
     * back helper reads and replaces the host's current controller.
     */
    final Host host = new Host();

    /** Closes the activity in front and brings back the one under it, as Back does. */
    void back(ActivityController<? extends Activity> under) {
        // The activity is finished first and then taken down to destroy, as Back does. The
        // controller passed in must belong to the activity now underneath, because restart and
        // resume are replayed on it and later follow calls start from it.
        host.current.get().finish();
        host.current.pause().stop().destroy();
        host.current = under;
        under.restart().resume();
        host.settle(500);
    }

    /**
     * Returns null if no dialog has shown yet. It throws ClassCastException if the latest dialog
     * is not a support AlertDialog, such as the framework one a context menu uses.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets time pass until a dialog other than the given one (or the search's progress) shows, e.g. a search's results. */
    AlertDialog nextDialog(Dialog previous) {
        // Polls in 100 ms steps for at most 100 rounds, about ten seconds of simulated time. It
        // keeps waiting while the latest dialog is the old one or is not a support AlertDialog
        // (for example a progress dialog). When the limit is reached it returns whatever is
        // latest, so a missing result shows up as a failed assertion later.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == previous || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)); i++) {
            host.settle(100);
        }
        return dialog();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    static void contextMenu(ListView list, int row, int item) {
        // Row indexes the list's laid-out children, not adapter positions, so a header row counts
        // as child 0. The context menu opens as a framework AlertDialog, and the item index is
        // passed as both the position and the id.
        list.showContextMenuForChild(list.getChildAt(row));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** Job 5: portfolios made, filled, traded, sorted, edited and removed from the home screen; all kept in storage. */
    @Test
    public void portfoliosFromStart() {
        // At this w360dp size the home screen's b1 button is expected to open the single-pane
        // PortfolioActivity.
        SettingsTest.home(host).findViewById(R.id.b1).performClick();
        PortfolioActivity portfolio = (PortfolioActivity) host.follow();
        ActivityController<? extends Activity> portfolioController = host.current;
        host.settle(2000);
        // This is the data store's live list, so later assertions see edits made through the
        // screens without reloading.
        List<PortfolioV2> portfolios = ((Application) RuntimeEnvironment.getApplication()).dataStore.getPortfolios();
        // Page 0 is the index page, so the pager opens on page 1, the first portfolio.
        assertEquals(1, portfolio.pager.getCurrentItem());

        // the index page's footer ("Add portfolio") opens the group editor
        portfolio.pager.setCurrentItem(0, false);
        host.settle(300);
        ((ListView) portfolio.pager.findViewWithTag("position0")).findViewById(R.id.footerButton1).performClick();
        PortfolioGroupEditorActivity groups = (PortfolioGroupEditorActivity) host.follow();
        EditText name = (EditText) groups.findViewById(R.id.searchEditText);
        Button add = (Button) groups.findViewById(R.id.searchButton);
        // An empty name is refused with a toast before anything is added.
        add.performClick();
        assertEquals(groups.getString(R.string.portfolio_name_needed), ShadowToast.getTextOfLatestToast());
        name.setText("Tech");
        add.performClick();
        name.setText("Banks");
        add.performClick();
        // "tech" differs from "Tech" only in case, yet it is refused as a duplicate, so the name
        // check ignores case.
        name.setText("tech");
        add.performClick();
        assertEquals(groups.getString(R.string.portfolio_name_duplicate), ShadowToast.getTextOfLatestToast());
        host.settle(300);
        ListView groupList = (ListView) groups.findViewById(R.id.list);
        // The rows are My portfolio, Tech, Banks, so row 2 is Banks. Context entry 0 opens a
        // rename dialog whose text field is found by type and renamed to Funds.
        contextMenu(groupList, 2, 0);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Funds");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
        // Dragging row 2 onto row 1 puts Funds above Tech, giving My portfolio, Funds, Tech as
        // asserted.
        drag(groupList, 2, 1);
        host.settle(300);
        host.screenshot("portfolio-groups");
        assertEquals("My portfolio,Funds,Tech", names(portfolios));
        back(portfolioController);
        // Three portfolios plus the index page make four pages.
        assertEquals(4, portfolio.pagerAdapter.getCount());

        // a portfolio page's "Add stock" opens the search; its result's details add it to Tech
        portfolio.pager.setCurrentItem(3, false);
        host.settle(300);
        ((ListView) portfolio.pager.findViewWithTag("position3")).findViewById(R.id.footerButton1).performClick();
        // Keeping the current dialog lets nextDialog wait for the search's result dialog instead
        // of returning this one.
        Dialog before = ShadowDialog.getLatestDialog();
        find(portfolio.getWindow().getDecorView(), SearchView.class).setQuery("600519", true);
        // Clicking result row 0 opens the stock's details activity.
        nextDialog(before).getListView().performItemClick(null, 0, 0);
        Activity details = host.follow();
        assertTrue(details instanceof PositionDetailsActivity);
        shadowOf(details).clickMenuItem(R.id.menu_add_to_portfolio);
        // Entry 2 of the chooser is the third portfolio, Tech, which is why portfolios.get(2) is
        // checked. The symbol is stored with its exchange prefix.
        dialog().getListView().performItemClick(null, 2, 2);
        assertEquals("SHA:600519", portfolios.get(2).getPositions().get(0).getSymbol());
        back(portfolioController);

        // the portfolio editor: add two by search, drag, remove one
        shadowOf(portfolio).clickMenuItem(R.id.menu_edit);
        Activity editor = host.follow();
        for (String query : new String[] {"000858", "601398"}) {
            // Each round keeps its own previous dialog, so the second search does not return the
            // first search's result dialog.
            Dialog shown = ShadowDialog.getLatestDialog();
            ((EditText) editor.findViewById(R.id.searchEditText)).setText(query);
            editor.findViewById(R.id.searchButton).performClick();
            nextDialog(shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ListView list = (ListView) editor.findViewById(R.id.list);
        // The settle lets the list lay out its rows, since drag reads their positions from
        // getChildAt.
        host.settle(1500);
        drag(list, 0, 2);
        host.settle(300);
        // The stored Tech portfolio already has the editor's order, without going back.
        assertEquals("SHE:000858,SHA:600519,SHA:601398", symbols(portfolios.get(2)));
        // Row 1 holds SHA:600519, so removing it leaves SHE:000858 and SHA:601398.
        list.getChildAt(1).findViewById(R.id.removeZone).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(500);
        host.screenshot("portfolio-editor");
        back(portfolioController);
        assertEquals("SHE:000858,SHA:601398", symbols(portfolios.get(2)));

        // trade from a row's context menu: a buy of 100 at 100 plus fee 5
        ListView page = (ListView) portfolio.pager.findViewWithTag("position3");
        // Child 0 of a page list is its header, so row 1 is the first position, SHE:000858. Its
        // context entry 0 opens the transactions screen.
        contextMenu(page, 1, 0);
        Activity trades = host.follow();
        assertTrue(trades instanceof TransactionsActivity);
        host.settle(1000);
        shadowOf(trades).clickMenuItem(R.id.menu_new);
        ((EditText) dialog().findViewById(R.id.sharesEdit)).setText("100");
        ((EditText) dialog().findViewById(R.id.avgPriceEdit)).setText("100");
        ((EditText) dialog().findViewById(R.id.feeEdit)).setText("5");
        // The new buy is 100 shares at 100 with a fee of 5, so its cost is 100 × 100 + 5 = 10005,
        // which is checked after the restart.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(500);
        TransactionStore store = ((Application) RuntimeEnvironment.getApplication()).dataStore.transactionStore;
        // Holdings are looked up by portfolio name and then by symbol. The delta allows for shares
        // stored as a floating-point number.
        assertEquals(100, store.getHoldingsByPortfolio("Tech").get("SHE:000858").getShares(), 0.001);
        back(portfolioController);
        host.settle(3000);
        host.screenshot("portfolio-gains");
        // The gains line reads the earn label, a space and the yen sign U+00A5.
        assertTrue(StartTest.shows(portfolio.getWindow().getDecorView(), portfolio.getString(R.string.earn) + " \u00a5"));

        // sort by symbol A-Z
        shadowOf(portfolio).clickMenuItem(R.id.menu_sort);
        // Sort entry 3 orders by symbol A to Z, which puts SHA:601398 before SHE:000858.
        dialog().getListView().performItemClick(null, 3, 3);
        host.settle(500);
        assertEquals("SHA:601398,SHE:000858", symbols(portfolios.get(2)));

        // move the traded stock to My portfolio: its transactions go with it
        contextMenu((ListView) portfolio.pager.findViewWithTag("position3"), 2, 3);
        // Context entry 3 on row 2 (SHE:000858 after the sort) asks for a destination, and entry 0
        // picks My portfolio.
        dialog().getListView().performItemClick(null, 0, 0);
        host.settle(500);
        assertEquals("SHA:601398", symbols(portfolios.get(2)));

        // remove Funds, stored without a position list
        portfolios.get(1).setPositions(null);
        shadowOf(portfolio).clickMenuItem(R.id.menu_edit_portfolios);
        groups = (PortfolioGroupEditorActivity) host.follow();
        ((ListView) groups.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.removeZone).performClick();
        // Confirms removing group-list row 1, Funds.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
        back(portfolioController);
        // Two portfolios plus the index page leave three pages.
        assertEquals(3, portfolio.pagerAdapter.getCount());

        // a restart reads the same portfolios and holdings back from storage
        DataManager restarted = new DataManager((Application) RuntimeEnvironment.getApplication());
        assertEquals("My portfolio,Tech", names(restarted.getPortfolios()));
        assertEquals("SHA:601398", symbols(restarted.getPortfolios().get(1)));
        // The check uses contains because My portfolio may hold other positions besides the moved
        // one.
        assertTrue(symbols(restarted.getPortfolios().get(0)).contains("SHE:000858"));
        PositionHold hold = new TransactionStore(RuntimeEnvironment.getApplication()).getHoldingsByPortfolio("My portfolio").get("SHE:000858");
        assertNotNull(hold);
        // The moved buy kept its cost of 10005 under its new portfolio, so the transaction went
        // with the stock.
        assertEquals(10005, hold.getCost(), 0.01);
    }

    /** Job 5 on a large screen: the two-pane screen lists the portfolios and shows the chosen one's positions. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void twoPanesOnLargeScreen() {
        // At sw720dp the same home button opens the two-pane activity.
        SettingsTest.home(host).findViewById(R.id.b1).performClick();
        PortfolioTwoPanesActivity panes = (PortfolioTwoPanesActivity) host.follow();
        ActivityController<? extends Activity> panesController = host.current;
        shadowOf(panes).clickMenuItem(R.id.menu_edit_portfolios);
        Activity groups = host.follow();
        ((EditText) groups.findViewById(R.id.searchEditText)).setText("Tech");
        groups.findViewById(R.id.searchButton).performClick();
        back(panesController);
        ListView left = (ListView) ((ViewGroup) panes.findViewById(R.id.mainPane)).getChildAt(0);
        assertEquals(3, left.getCount());
        left.performItemClick(left.getChildAt(1), 1, 1);
        host.settle(2000);
        host.screenshot("portfolio-two-panes");
        // The detail pane shows Tech's header text after its row is picked on the left.
        assertTrue(StartTest.shows(panes.findViewById(R.id.detailPane), "Tech (2/2)"));

        // a position asked to be removed is the one removed, though a quote update re-sorts the list meanwhile
        left.performItemClick(left.getChildAt(0), 0, 0);
        host.settle(2000);
        PortfolioV2 mine = ((Application) RuntimeEnvironment.getApplication()).dataStore.getPortfolios().get(0);
        // Position 0 is row 1 of the detail list below, because child 0 is the header that the
        // HeaderViewListAdapter wraps.
        String chosen = mine.getPositions().get(0).getSymbol();
        ListView positions = (ListView) ((ViewGroup) panes.findViewById(R.id.detailPane)).getChildAt(0);
        contextMenu(positions, 1, 2);
        // Sort type 4 is committed synchronously and the adapter refreshed while the confirm
        // dialog is open. The rows are re-sorted, so the check shows that the removal acts on the
        // chosen symbol and not on whatever now sits in that row.
        PreferenceManager.getDefaultSharedPreferences(panes).edit().putInt("portfolio_sort_type", 4).commit();
        ((BaseAdapter) ((HeaderViewListAdapter) positions.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
        // The assertion message is the symbol list, so a failure shows what remains.
        assertTrue(symbols(mine), !symbols(mine).contains(chosen));
        assertEquals(2, mine.getPositions().size());
    }

    /**
     * Joins names with commas and no leading comma; an empty list gives "".
     */
    static String names(List<PortfolioV2> portfolios) {
        StringBuilder out = new StringBuilder();
        for (PortfolioV2 portfolio : portfolios) {
            out.append(out.length() == 0 ? "" : ",").append(portfolio.getName());
        }
        return out.toString();
    }

    /**
     * Same joining as names; getPositions must not be null here or this throws
     * NullPointerException.
     */
    static String symbols(PortfolioV2 portfolio) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < portfolio.getPositions().size(); i++) {
            out.append(i == 0 ? "" : ",").append(portfolio.getPositions().get(i).getSymbol());
        }
        return out.toString();
    }

    /** Drags a row by its grab zone onto another row, as a finger does. */
    static void drag(ListView list, int from, int to) {
        // Both y values are row centres in list coordinates; for example a row at top 120 with
        // height 80 gives 160. x stays at 10 for the whole gesture.
        float y0 = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
        float y1 = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        // Every event shares one down time. A halfway move and a final move come 10 ms apart, then
        // the release.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, (y0 + y1) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y1, 0));
    }

    /**
     * A depth-first search that returns the view itself if it matches, otherwise the first match
     * in child order, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
