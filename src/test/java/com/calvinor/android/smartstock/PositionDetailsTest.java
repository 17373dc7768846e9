/*
 * Opens the details screen with the SHOW_DETAIL intent that an alarm notification carries. First
 * it seeds the live store with an empty Tech portfolio, a 100-share transaction and an alarm, all
 * for the first portfolio's first stock. It checks the holdings text, that adding to a portfolio
 * is refused where the stock is already held and accepted elsewhere, that suspending hides the
 * banner, and that the holdings link targets TransactionsActivity. Persisted changes are read back
 * through a new DataManager.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.TransactionsActivity;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class PositionDetailsTest {

    /**
     * Job 6, started with the intent an alarm notification sends (AlertCenter): the holdings per
     * portfolio, adding the stock to another portfolio (refused where it is
     * already held), suspending the alarm, and the holdings opening the transactions.
     */
    @Test
    public void holdingsAddAndSuspend() {
        Host.startServer();
        Host host = new Host();
        Application app = (Application) RuntimeEnvironment.getApplication();
        List<PortfolioV2> portfolios = app.dataStore.getPortfolios();
        // Tech is added to the live list with no positions, so it can still take the stock.
        PortfolioV2 tech = new PortfolioV2();
        tech.setName("Tech");
        portfolios.add(tech);
        String mine = portfolios.get(0).getName();
        String symbol = portfolios.get(0).getPositions().get(0).getSymbol();
        // Gives the first portfolio a holding of the stock, which the details show as 100 shares.
        app.dataStore.transactionStore.insertTransaction(mine, symbol, 0, 100, 5, 0, 0, 1000);
        Alarm alarm = new Alarm(symbol, 1, 1.0);
        HashSet<Alarm> alarms = new HashSet<Alarm>();
        alarms.add(alarm);
        // The alarm is stored under the symbol, and its uniqueId goes into the intent as alertId
        // so the screen can find it.
        app.dataStore.getAlarms().put(symbol, alarms);

        Activity details = host.start(new Intent(app.getPackageName() + ".action.SHOW_DETAIL")
                .putExtra("alertType", 1).putExtra("alertId", alarm.uniqueId())
                .putExtra("symbol", symbol).putExtra("name", app.getSymbolName(symbol)));
        host.settle(3000);
        host.screenshot("position-details");
        assertEquals(String.format(details.getString(R.string.position_details_portfolios), mine),
                ((TextView) details.findViewById(R.id.portfolios)).getText().toString());
        assertEquals("100", ((TextView) details.findViewById(R.id.sharesValue)).getText().toString());

        shadowOf(details).clickMenuItem(R.id.menu_add_to_portfolio);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Entry 0 is the first portfolio, which already holds the stock, so a toast refuses the
        // add.
        assertEquals(details.getString(R.string.position_exist), ShadowToast.getTextOfLatestToast());
        shadowOf(details).clickMenuItem(R.id.menu_add_to_portfolio);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Entry 1, Tech, accepts the stock, and a fresh DataManager reads it back from storage.
        assertEquals(symbol, new DataManager(app).getPortfolios().get(1).getPositions().get(0).getSymbol());

        View banner = details.findViewById(R.id.suspendBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        details.findViewById(R.id.suspendButton).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Suspending also stores the alarm's suspended state, which a fresh DataManager reads
        // back.
        assertTrue(new DataManager(app).getAlarms().get(symbol).iterator().next().isSuspended());

        details.findViewById(R.id.holdings).performClick();
        // getNextStartedActivity returns the intent without starting the activity, so only its
        // target and extra are checked.
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(symbol, next.getStringExtra("symbol"));
    }
}
