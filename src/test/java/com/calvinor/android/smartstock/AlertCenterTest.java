/*
 * Robolectric tests of the background quote check: the AlarmManager alarm armed by the home screen
 * or by boot, what it does when it fires inside and outside trading hours, and the settings that
 * set its interval and trading-hours rule. Each test writes the trading-hours string into the
 * default preferences and adds alarms straight to app.dataStore. fire() then clears the
 * alertCenter preferences, fires the next scheduled alarm and settles while the quotes are
 * fetched. Assertions read the posted notifications, the history page of the alarm list, or the
 * next scheduled alarm's trigger time. The hours string holds seven day flags, then "|" start
 * hour, end hour, start minute and end minute, as in "|9|15|30|0" for 9:30 to 15:00.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.AlarmsActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.PreferenceActivity;
import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.fragment.PrefAlarmFragment;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.AlarmNotify;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Native graphics mode renders the views for the screenshots the tests take.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertCenterTest {
    /**
     * Every day flag set and hours 0:00 to 23:59, so any time of day counts as trading hours.
     */
    static final String ALL_DAY = "1,1,1,1,1,1,1|0|23|0|59";

    final Application app = (Application) RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The shadow lets the tests peek at the next scheduled alarm and fire it directly.
     */
    final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Job 8: the home screen arms the quote check; when it fires in trading hours the quotes are
     * fetched, the alarms whose condition holds are notified (a tap opens the symbol's detail) and
     * listed in the history.
     */
    @Test
    public void checkInTradingHoursNotifiesAndKeepsHistory() {
        prefs.edit().putString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", ALL_DAY).commit();
        Host host = new Host();
        Activity home = SettingsTest.home(host);
        // the sample portfolio holds SHA:601857 (about 8.12), SHA:600036 (35.80) and SHE:000002 (7.85, down about 0.9%)
        addAlarm("SHA:601857", Alarm.TYPE_GT_PRICE, 8.0);
        addAlarm("SHA:601857", Alarm.TYPE_LT_PRICE, 5.0);
        addAlarm("SHA:600036", Alarm.TYPE_GT_PRICE, 100.0);
        addAlarm("SHE:000002", Alarm.TYPE_LT_MARGINPCT, 0.3);
        // Alarms go to storage before the check runs, as AlarmActivity would leave them.
        app.dataStore.saveAlarms();

        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm check = fire(host);
        // fire() clears the alertCenter preferences first, so a stored time later than now can
        // only come from this check.
        long fired = app.getSharedPreferences("alertCenter", 0).getLong("latestAlertCheckTime", 0);
        assertTrue(fired > now);
        // The alarm that fired was due about five minutes after the home screen armed it; the
        // window allows a minute either way.
        assertTrue(check.triggerAtTime >= now + 4 * 60000 && check.triggerAtTime <= now + 6 * 60000);

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Two of the four conditions hold: SHA:601857 at about 8.12 is above 8.0, and SHE:000002's
        // margin condition is met; 5.0 and 100.0 are not crossed.
        assertEquals(2, posted.size());
        // Looked up by the uniqueId of a new Alarm with the same symbol, type and value, which the
        // test expects to equal the id of the posted notification.
        Notification notification = shadowOf(notifications).getNotification(new Alarm("SHE:000002", Alarm.TYPE_LT_MARGINPCT, 0.3).uniqueId());
        assertNotNull(notification);
        assertTrue(shadowOf(notification).getContentTitle().toString().endsWith("(SHE:000002)"));
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent of the pending intent is the one that opens the detail screen;
        // resolving it proves the manifest routes it to PositionDetailsActivity.
        Intent detail = intents[intents.length - 1];
        assertEquals("SHE:000002", detail.getStringExtra("symbol"));
        assertEquals(Alarm.TYPE_LT_MARGINPCT, detail.getIntExtra("alertType", 0));
        ResolveInfo target = app.getPackageManager().resolveActivity(detail, 0);
        assertEquals(PositionDetailsActivity.class.getName(), target.activityInfo.name);
        // the check is armed again one interval later
        assertTrue(alarmManager.peekNextScheduledAlarm().triggerAtTime >= prefs.getLong("latest_alert_quotes_check_time", 0) + 5 * 60000);

        // every check while the condition holds posts again (the home screen's updates check too)
        AlarmsTest.inList((ListView) home.findViewById(R.id.list), R.id.b8).performClick();
        Activity alarms = host.follow();
        assertTrue(alarms instanceof AlarmsActivity);
        ((ViewPager) alarms.findViewById(R.id.pager)).setCurrentItem(1);
        host.settle(300);
        host.screenshot("alarms-history");
        // Page 1 of the pager is taken to be its second child view, the history list.
        ListView history = (ListView) ((ViewPager) alarms.findViewById(R.id.pager)).getChildAt(1);
        Set<String> all = new HashSet<String>();
        Set<String> byCheck = new HashSet<String>();
        // all gathers every history entry; byCheck keeps only those notified at or after this
        // check's time, so equal sets mean every entry came from this check.
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            AlarmNotify notify = (AlarmNotify) history.getAdapter().getItem(i);
            assertTrue(notify.getPrice() > 0);
            all.add(notify.getSymbol() + " " + notify.getAlertType());
            if (notify.getNotifyTime() >= fired) {
                byCheck.add(notify.getSymbol() + " " + notify.getAlertType());
            }
        }
        // Each entry is the symbol, a space and the number getAlertType returns.
        Set<String> expected = new HashSet<String>(Arrays.asList("SHA:601857 1", "SHE:000002 4"));
        assertEquals(expected, all);
        assertEquals(expected, byCheck);
        // a notice of the afternoon reads on a 24-hour clock
        AlarmNotify notify = (AlarmNotify) history.getAdapter().getItem(0);
        // Row 0's item is set to 14:05 today and its view rebuilt, so the label must show "
        // 14:05:" on a 24-hour clock, followed by seconds.
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(Calendar.HOUR_OF_DAY, 14);
        afternoon.set(Calendar.MINUTE, 5);
        notify.setNotifyTime(afternoon.getTimeInMillis());
        TextView time = (TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.label2);
        assertTrue(time.getText().toString(), time.getText().toString().contains(" 14:05:"));
    }

    /**
     * After boot the check is armed at once; outside trading hours it fetches the quotes but
     * posts nothing, and the next check waits for the next trading day's opening.
     */
    @Test
    public void bootArmsCheckAndOutsideTradingHoursNothingFires() {
        // Today and tomorrow are closed, so the time now is outside trading hours and the next
        // opening is the day after tomorrow at 9:30.
        prefs.edit().putString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", closedTodayAndTomorrow()).commit();
        Host host = new Host();
        Host.startServer();
        addAlarm("SHA:601857", Alarm.TYPE_GT_PRICE, 8.0);
        app.dataStore.saveAlarms();

        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm check = fire(host);
        // After the boot broadcast the check is due within a minute.
        assertTrue(check.triggerAtTime >= now && check.triggerAtTime < now + 60000);

        // Quotes are still fetched outside trading hours, yet no notification is posted.
        assertNotNull(app.watchlist.getQuotes().getItems().get("SHA:601857"));
        assertEquals(0, shadowOf(notifications).size());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarmManager.peekNextScheduledAlarm().triggerAtTime);
        Calendar open = Calendar.getInstance();
        open.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(open.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
    }

    /**
     * The alarm settings (the settings' "alarms" header on a large screen) write the keys
     * AlertCenter reads: a 2-minute interval with the trading-hours rule off arms the next check
     * in 2 minutes, though the market is closed today.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void alarmSettingsSetTheCheck() {
        // The last quote check is set a minute in the past before the settings screen opens.
        prefs.edit().putString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", closedTodayAndTomorrow())
                .putLong("latest_alert_quotes_check_time", System.currentTimeMillis() - 60000).commit();
        Host host = new Host();
        PreferenceActivity settings = (PreferenceActivity) host.start(new Intent(app, PreferenceActivity.class));
        // Position 2 of the header list opens the alarm settings on this xlarge landscape layout.
        settings.getListView().performItemClick(null, 2, 2);
        host.settle(300);
        PrefAlarmFragment fragment = null;
        // The last PrefAlarmFragment among the shown fragments is kept.
        for (Fragment shown : settings.getFragmentManager().getFragments()) {
            fragment = shown instanceof PrefAlarmFragment ? (PrefAlarmFragment) shown : fragment;
        }
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        tap(rows, "ALARM_CHECK_INTERVAL");
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping the checkbox row turns the trading-hours rule off; its default is read as true
        // below.
        tap(rows, "ALARM_CHECK_ONLY_FOR_DAY_TIME");
        host.settle(300);
        host.screenshot("alarm-settings");
        assertEquals("2", prefs.getString("ALARM_CHECK_INTERVAL", null));
        assertFalse(prefs.getBoolean("ALARM_CHECK_ONLY_FOR_DAY_TIME", true));

        long now = System.currentTimeMillis();
        // Pausing and stopping the settings screen arms the next check from the new settings.
        host.current.pause().stop();
        long at = alarmManager.peekNextScheduledAlarm().triggerAtTime;
        // The window runs from two minutes, less a second of slack, to under three minutes.
        assertTrue(at >= now + 2 * 60000 - 1000 && at < now + 3 * 60000);
    }

    /** Taps the settings row of the key. */
    static void tap(ListView rows, String key) {
        // Clicks the first row whose item is a Preference with the key, passing its adapter
        // position as both position and id; a missing key fails with an AssertionError naming it.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Trading hours 9:30 to 15:00 on every day but today and tomorrow. */
    static String closedTodayAndTomorrow() {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and (day + 5) % 7 * 2 maps Monday to index
        // 0 and Sunday to 12, the even slots between the commas. For Friday (6): tomorrow is 6 % 7
        // + 1 = 7, so indexes 8 and 10 become '0'. Saturday wraps to Sunday (1).
        char[] days = "1,1,1,1,1,1,1".toCharArray();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int day : new int[]{today, today % 7 + 1}) {
            days[(day + 5) % 7 * 2] = '0';
        }
        return new String(days) + "|9|15|30|0";
    }

    /** Adds an every-day alarm to the store the way AlarmActivity does. */
    void addAlarm(String symbol, int type, double value) {
        Alarm alarm = new Alarm(symbol, type, value);
        alarm.setDate(System.currentTimeMillis());
        alarm.setCreateDate(System.currentTimeMillis());
        // The set for the symbol is created and put into the map on first use, so later alarms for
        // it join the same set.
        HashSet<Alarm> set = app.dataStore.getAlarms().get(symbol);
        if (set == null) {
            set = new HashSet<Alarm>();
            app.dataStore.getAlarms().put(symbol, set);
        }
        set.add(alarm);
    }

    /**
     * Lets the armed quote check fire as its time comes, a minute after any earlier check, and
     * lets the update service fetch the quotes. Returns the alarm that fired.
     */
    ShadowAlarmManager.ScheduledAlarm fire(Host host) {
        // Settling first gives the home screen or the boot receiver time to arm the check; a
        // missing alarm fails the assertNotNull.
        host.settle(1000);
        ShadowAlarmManager.ScheduledAlarm check = alarmManager.peekNextScheduledAlarm();
        assertNotNull(check);
        // Clearing alertCenter removes the record of earlier checks, so the one-minute spacing
        // does not hold this check back.
        app.getSharedPreferences("alertCenter", 0).edit().clear().commit();
        alarmManager.fireAlarm(check);
        // Eight seconds of settling let the update service fetch the quotes and post the
        // notifications.
        host.settle(8000);
        return check;
    }
}
