/*
 * Robolectric tests of the buy and sell records behind a holding. The first test drives
 * TransactionsActivity through its menu, its add/edit dialog and each row's pop-up menu, then
 * reads the results from TransactionStore and the summary views. The second calls TransactionStore
 * directly to check the cost rules, and to check that moving, renaming and deleting keep the
 * per-portfolio holdings in step. As the expected shares and costs show, type 0 is a buy, 1 a sell
 * and 2 a dividend.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.TransactionsActivity;
import com.calvinor.android.smartstock.model.PositionHold;
import com.calvinor.android.smartstock.model.TransactionV2;
import com.calvinor.android.smartstock.utils.TransactionStore;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * One host per test instance; the helpers below settle through it after each click.
     */
    final Host host = new Host();

    static AlertDialog dialog() {
        // Each add, edit and confirm step opens a new dialog, so the latest one is the one to fill
        // in or confirm.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the add/edit dialog and presses OK. */
    void enter(int type, String shares, String price, String fee, String date) {
        ((Spinner) dialog().findViewById(R.id.typeEdit)).setSelection(type);
        // The type is chosen and the looper settled first, so the fields are filled only after the
        // selection has been handled.
        host.settle(400);
        ((TextView) dialog().findViewById(R.id.timeEdit)).setText(date);
        ((EditText) dialog().findViewById(R.id.sharesEdit)).setText(shares);
        ((EditText) dialog().findViewById(R.id.avgPriceEdit)).setText(price);
        ((EditText) dialog().findViewById(R.id.feeEdit)).setText(fee);
        // OK saves or refuses the entry; the settle lets the store and the screen update before
        // the caller checks them.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
    }

    /** Opens a transaction row's pop-up menu and picks an entry. */
    void rowMenu(Activity activity, int row, int item) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The row's icon opens a pop-up. The pop-up is the newest view the window manager holds,
        // and its list is looked up inside it.
        list.getChildAt(row).findViewById(R.id.imageView1).performClick();
        host.settle(200);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView menu = PortfolioTest.find(windows.get(windows.size() - 1), ListView.class);
        // As the tests use it, item 0 edits the row and item 1 deletes it.
        menu.performItemClick(menu.getChildAt(item), item, item);
        host.settle(200);
    }

    /**
     * Job 7, started with the intent a portfolio row's "Trade" sends: a zero-share buy is refused,
     * a buy and a sell give the holding, an edit and a delete change it, and "delete all" clears it.
     */
    @Test
    public void buysAndSellsGiveHoldings() {
        // Host.startServer() runs before the screen opens; the market-value check below needs a
        // quote for the symbol.
        Host.startServer();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The test relies on the data store's first portfolio holding at least one position.
        String portfolio = app.dataStore.getPortfolios().get(0).getName();
        String symbol = app.dataStore.getPortfolios().get(0).getPositions().get(0).getSymbol();
        Activity trades = host.start(new Intent(app, TransactionsActivity.class)
                .putExtra("portfolio", portfolio).putExtra("symbol", symbol));
        // Gives the screen time to load its rows and the symbol's quote.
        host.settle(2000);
        TransactionStore store = app.dataStore.transactionStore;

        shadowOf(trades).clickMenuItem(R.id.menu_new);
        // A zero-share buy is refused with the error_input toast, and nothing is stored.
        enter(0, "0", "30", "", "2026-01-05");
        assertEquals(trades.getString(R.string.error_input), ShadowToast.getTextOfLatestToast());
        assertTrue(store.getTransactions(portfolio, symbol).isEmpty());

        shadowOf(trades).clickMenuItem(R.id.menu_new);
        // A buy of 100 at 30 with fee 5 costs 3005. A sell of 40 at 40 with fee 5 takes 1600 off
        // and adds the fee: 3005 - 1600 + 5 = 1410 for the 60 shares left.
        enter(0, "100", "30", "5", "2026-01-05");
        shadowOf(trades).clickMenuItem(R.id.menu_new);
        enter(1, "40", "40", "5", "2026-02-05");
        host.settle(500);
        PositionHold hold = store.getHoldingsBySymbol(symbol).get(portfolio);
        assertEquals(60, hold.getShares(), 0.001);
        assertEquals(3005 - 1600 + 5, hold.getCost(), 0.01);
        assertEquals("60", ((TextView) trades.findViewById(R.id.sharesValue)).getText().toString());
        // Market value is the current quote price times the 60 shares, in PositionHold's number
        // format.
        double price = app.watchlist.getQuotes().getItems().get(symbol).getPrice();
        assertEquals(PositionHold.nFormat.format(price * 60),
                ((TextView) trades.findViewById(R.id.mktValue)).getText().toString());

        // the sell is the newer row (row 1 under the summary header): edit it to 50 shares
        rowMenu(trades, 1, 0);
        host.settle(500);
        // The edit dialog opens filled with the sell's 40 shares. Saving 50 replaces the row
        // rather than adding one, so 100 - 50 = 50 shares remain and there are still two rows.
        assertEquals("40", ((EditText) dialog().findViewById(R.id.sharesEdit)).getText().toString());
        enter(1, "50", "40", "5", "2026-02-05");
        assertEquals(50, store.getHoldingsBySymbol(symbol).get(portfolio).getShares(), 0.001);
        assertEquals(2, store.getTransactions(portfolio, symbol).size());

        // delete the sell, then everything
        rowMenu(trades, 1, 1);
        // Deleting asks for confirmation; with the sell gone, the holding is back to the buy's 100
        // shares.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertEquals(100, store.getHoldingsBySymbol(symbol).get(portfolio).getShares(), 0.001);
        // Discard, once confirmed, leaves no holding entry for the portfolio at all, rather than
        // one with zero shares.
        shadowOf(trades).clickMenuItem(R.id.menu_discard);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertNull(store.getHoldingsBySymbol(symbol).get(portfolio));
    }

    /** The holding rules: dividends lower the cost; moving, renaming and deleting keep the summaries in step. */
    @Test
    public void holdingsFollowMovesRenamesAndDeletes() {
        // The store is built straight on the application, with no screen involved.
        TransactionStore store = new TransactionStore(RuntimeEnvironment.getApplication());
        // A's buy costs 100 * 10 + 5 = 1005. The type 2 row, with 50 in its seventh argument,
        // lowers that to 955.
        store.insertTransaction("A", "SHA:600000", 0, 100, 10, 5, 0, 1000);
        store.insertTransaction("A", "SHA:600000", 2, 0, 0, 0, 50, 2000);
        store.insertTransaction("B", "SHA:600000", 0, 10, 12, 0, 0, 3000);
        assertEquals(1005 - 50, store.getHoldingsBySymbol("SHA:600000").get("A").getCost(), 0.01);

        // Moving A's rows of the symbol into B merges them: 100 + 10 = 110 shares and a cost of
        // 955 + 10 * 12 = 1075, and A keeps no holding.
        store.moveSymbolTransactions("A", "B", "SHA:600000");
        Map<String, PositionHold> holds = store.getHoldingsBySymbol("SHA:600000");
        assertNull(holds.get("A"));
        assertEquals(110, holds.get("B").getShares(), 0.001);
        assertEquals(955 + 120, holds.get("B").getCost(), 0.01);

        // Renaming carries all three rows and the holding over to C.
        store.renamePortfolio("B", "C");
        assertEquals(3, store.getTransactions("C", "SHA:600000").size());
        assertEquals(110, store.getHoldingsByPortfolio("C").get("SHA:600000").getShares(), 0.001);

        // A transaction that was never stored cannot be updated: the call returns false.
        TransactionV2 unsaved = new TransactionV2();
        assertFalse(store.updateTransaction("C", "SHA:600000", unsaved));

        // Deleting C removes its holdings. Because C held every row, the store is left empty.
        store.deletePortfolio("C");
        assertTrue(store.getHoldingsByPortfolio("C").isEmpty());
        assertTrue(store.getAllTransactions().isEmpty());
    }
}
