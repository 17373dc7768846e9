package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.calvinor.android.smartstock.activity.AlarmActivity;
import com.calvinor.android.smartstock.activity.AlarmsActivity;
import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.SNAlarm;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmsTest {

    /**
     * Job 8: from the home screen to the alarm list and on to a stock's alarms: two alarms are
     * added, one with an empty price is not, one is edited and one deleted; the list shows the
     * stock and the alarms are in storage after a restart.
     */
    @Test
    public void addEditDeleteAlarmsFromHome() {
        Host host = new Host();
        Activity home = SettingsTest.home(host);
        inList((ListView) home.findViewById(R.id.list), R.id.b8).performClick();
        assertTrue(host.follow() instanceof AlarmsActivity);
        ActivityController<? extends Activity> alarms = host.current;
        alarms.get().findViewById(R.id.fab).performClick();
        android.support.v7.app.AlertDialog pick = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 2, 2);
        Activity alarm = host.follow();
        assertTrue(alarm instanceof AlarmActivity);
        String symbol = alarm.getIntent().getStringExtra("symbol");

        addAlarm(alarm, 0, "10");
        shadowOf(alarm).clickMenuItem(R.id.menu_new);
        addAlarm(alarm, 2, "1");
        shadowOf(alarm).clickMenuItem(R.id.menu_new);
        addAlarm(alarm, 1, "");
        host.settle(3000);
        ListView rows = (ListView) alarm.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        host.screenshot("alarm-two");

        // rows are newest first: the margin alarm, then the price alarm
        ((EditText) rows.getChildAt(1).findViewById(R.id.valueText)).setText("9.5");
        rows.getChildAt(0).findViewById(R.id.menu).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        host.settle(300);
        assertEquals(1, rows.getAdapter().getCount());

        alarm.onBackPressed();
        host.current.pause().stop().destroy();
        host.current = alarms;
        alarms.restart().resume();
        host.settle(300);
        host.screenshot("alarms");
        ListView list = (ListView) alarms.get().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(symbol, ((SNAlarm) list.getAdapter().getItem(0)).getSymbol());

        Application app = (Application) RuntimeEnvironment.getApplication();
        HashSet<Alarm> stored = new DataManager(app).getAlarms().get(symbol);
        assertEquals(1, stored.size());
        Alarm kept = stored.iterator().next();
        assertEquals(Alarm.TYPE_GT_PRICE, kept.getType());
        assertEquals(9.5, kept.getValue(), 0);
    }

    /** Fills the add dialog that is showing and confirms it. */
    static void addAlarm(Activity alarm, int type, String value) {
        android.support.v7.app.AlertDialog add = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) add.findViewById(R.id.typeSpinner)).setSelection(type);
        ((EditText) add.findViewById(R.id.valueText)).setText(value);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The view with the id in the rows of a list, the way a scroll to it would bring it up. */
    static View inList(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View found = adapter.getView(i, null, list).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
