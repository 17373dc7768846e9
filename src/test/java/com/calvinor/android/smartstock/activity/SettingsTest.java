package com.calvinor.android.smartstock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.calvinor.android.smartstock.Host;
import com.calvinor.android.smartstock.fragment.PrefAppearanceFragment;
import com.calvinor.android.smartstock.model.TimeRange;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /** Launches the app, accepts the terms and returns the home screen. */
    public static Launcher home(Host host) {
        host.launch();
        Activity terms = host.follow();
        terms.findViewById(R.id.button1).performClick();
        terms.findViewById(R.id.button2).performClick();
        Launcher home = (Launcher) host.follow();
        host.settle(1000);
        return home;
    }

    /** Opens the settings from the home screen's menu and then the header with the given position (on a phone its screen replaces the headers). */
    public static PreferenceFragment openHeader(Host host, int position) {
        host.current.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        return header(host, (PreferenceActivity) host.follow(), position);
    }

    static PreferenceFragment header(Host host, PreferenceActivity settings, int position) {
        ListView headers = settings.getListView();
        headers.performItemClick(null, position, position);
        host.settle(100);
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no preference fragment");
    }

    /** Taps a preference row of a settings screen as a user does. */
    public static void tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Goes back from the screen in front to the given one, as the back key does. */
    public static void back(Host host, ActivityController<? extends Activity> to) {
        host.current.get().finish();
        host.current.pause().stop().destroy();
        host.current = to;
        to.restart().resume();
        host.settle(300);
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Presses a button of the dialog in front (its click arrives through the main looper). */
    public static void press(Dialog dialog, int which) {
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps an item of the list in a dialog. */
    public static void item(Dialog dialog, int position) {
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Job 12: each settings screen opens; the quote interval picked in the update screen is the refresh loop's interval on return, a new font and colour scheme restart the home screen in them. */
    @Test
    public void settingsScreensOpenAndChoicesReachTheHomeScreen() {
        Host host = new Host();
        Launcher home = home(host);
        ActivityController<? extends Activity> homeController = host.current;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);

        // every header opens its screen (the news screen included)
        String[] firstKeys = { "FONT", "SYMBOL_DATA_UPDATE_INTERVAL", "ALARM_RING", "NEWS_USE_EXCHANGE_LANG", "__EXPORT", "__HELP" };
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        PreferenceActivity settings = (PreferenceActivity) host.follow();
        host.screenshot("settings");
        for (int i = 0; i < firstKeys.length; i++) {
            PreferenceFragment fragment = header(host, settings, i);
            assertNotNull(firstKeys[i], fragment.findPreference(firstKeys[i]));
            host.screenshot("settings-" + i);
            settings.onBackPressed();
        }
        back(host, homeController);

        // update interval: 10 s by default, 25 s picked in the number picker
        PreferenceFragment update = openHeader(host, 1);
        assertEquals("10" + home.getString(R.string.seconds), update.findPreference("SYMBOL_DATA_UPDATE_INTERVAL").getSummary());
        tap(update, "SYMBOL_DATA_UPDATE_INTERVAL");
        Dialog picker = latestDialog();
        NumberPicker numbers = (NumberPicker) picker.findViewById(com.calvinor.android.common.ui.numberpicker.R.id.number_picker);
        assertEquals(10, numbers.getMinValue());
        assertEquals(60, numbers.getMaxValue());
        numbers.setValue(25);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("25", prefs.getString("SYMBOL_DATA_UPDATE_INTERVAL", null));
        assertEquals("25" + home.getString(R.string.seconds), update.findPreference("SYMBOL_DATA_UPDATE_INTERVAL").getSummary());
        host.screenshot("settings-update-interval");
        back(host, homeController);
        assertEquals(25000, home.updateInterval);

        // appearance: the third colour scheme and the large font, chosen in their lists, restart the home screen in them
        PreferenceFragment appearance = openHeader(host, 0);
        tap(appearance, "COLOR");
        item(latestDialog(), 2);
        assertEquals("2", prefs.getString("COLOR", null));
        assertEquals(home.getResources().getStringArray(R.array.entries_color)[2], appearance.findPreference("COLOR").getSummary());
        tap(appearance, "FONT");
        item(latestDialog(), 2);
        assertEquals("2", prefs.getString("FONT", null));
        back(host, homeController);
        assertTrue(home.isFinishing());
        Launcher restarted = (Launcher) host.follow();
        assertEquals(2, restarted.fontSize);
        assertEquals(2, restarted.colorScheme);
        host.screenshot("home-large-font");
    }

    /** On a phone a header's page opens as a screen of its own: its fragment alone, no single list. */
    @Test
    public void headerPageOpensAlone() {
        Host host = new Host();
        home(host);
        PreferenceActivity page = (PreferenceActivity) host.start(new android.content.Intent(host.current.get(), PreferenceActivity.class)
                .putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrefAppearanceFragment.class.getName())
                .putExtra(android.preference.PreferenceActivity.EXTRA_NO_HEADERS, true));
        PreferenceFragment appearance = (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
        assertNotNull(appearance.findPreference("FONT"));
    }

    /** The alarm interval and trading hours are stored where AlertCenter reads them; a range that is not valid keeps the old one, Remove drops one; at most three home items are kept. */
    @Test
    public void alarmHoursIntervalAndHomeItems() {
        Host host = new Host();
        Launcher home = home(host);
        ActivityController<? extends Activity> homeController = host.current;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);

        PreferenceFragment alarm = openHeader(host, 2);
        // the first trading session gets Saturday
        tap(alarm, "ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE");
        item(latestDialog(), 0);
        Dialog range = latestDialog();
        ((CheckBox) range.findViewById(R.id.filter_6)).setChecked(true);
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1,1,1,1,1,1,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0", prefs.getString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", null));
        // a range with no day is not valid: the second session stays as it was
        tap(alarm, "ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE");
        item(latestDialog(), 1);
        range = latestDialog();
        int[] days = { R.id.filter_1, R.id.filter_2, R.id.filter_3, R.id.filter_4, R.id.filter_5, R.id.filter_6, R.id.filter_7 };
        for (int id : days) {
            ((CheckBox) range.findViewById(id)).setChecked(false);
        }
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1,1,1,1,1,1,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0", prefs.getString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", null));
        // Remove drops the second session
        tap(alarm, "ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE");
        item(latestDialog(), 1);
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        String hours = prefs.getString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", null);
        assertEquals("1,1,1,1,1,1,0|9|11|28|30", hours);
        List<TimeRange> ranges = TimeRange.parseStringRangeList(hours);
        Calendar saturday = Calendar.getInstance();
        saturday.set(2026, Calendar.DECEMBER, 19, 10, 0);
        assertTrue(ranges.get(0).isProperTime(saturday.getTimeInMillis()));
        saturday.set(Calendar.HOUR_OF_DAY, 14);
        assertFalse(ranges.get(0).isProperTime(saturday.getTimeInMillis()));
        host.screenshot("settings-alarm-hours");

        // checking at any hour, every 15 minutes: AlertCenter's next check is 15 minutes away when the screen is left
        tap(alarm, "ALARM_CHECK_ONLY_FOR_DAY_TIME");
        assertFalse(prefs.getBoolean("ALARM_CHECK_ONLY_FOR_DAY_TIME", true));
        tap(alarm, "ALARM_CHECK_INTERVAL");
        Dialog picker = latestDialog();
        ((NumberPicker) picker.findViewById(com.calvinor.android.common.ui.numberpicker.R.id.number_picker)).setValue(15);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("15", prefs.getString("ALARM_CHECK_INTERVAL", null));
        long left = System.currentTimeMillis();
        back(host, homeController);
        AlarmManager alarms = (AlarmManager) home.getSystemService(android.content.Context.ALARM_SERVICE);
        long next = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(next >= left + 15 * 60000 - 1000 && next <= System.currentTimeMillis() + 15 * 60000);

        // home items: with five stocks in the portfolios, four checked, the first three are kept
        com.calvinor.android.smartstock.model.PortfolioV2 portfolio = home.app.dataStore.getPortfolios().get(0);
        portfolio.getPositions().add(new com.calvinor.android.smartstock.model.PositionV2("SHA:601398", "ICBC"));
        portfolio.getPositions().add(new com.calvinor.android.smartstock.model.PositionV2("SHE:399001", "SZ Component"));
        portfolio.reorder();
        home.app.dataStore.savePortfolios();
        PreferenceFragment appearance = openHeader(host, 0);
        tap(appearance, "LAUNCHER_ITEMS");
        Dialog items = latestDialog();
        CharSequence[] values = ((android.preference.ListPreference) appearance.findPreference("LAUNCHER_ITEMS")).getEntryValues();
        assertTrue(values.length >= 4);
        for (int i = 0; i < 4; i++) {
            item(items, i);
        }
        press(items, DialogInterface.BUTTON_POSITIVE);
        assertEquals(values[0] + "\n" + values[1] + "\n" + values[2], prefs.getString("LAUNCHER_ITEMS", null));
        assertEquals(prefs.getString("LAUNCHER_ITEMS", null), appearance.findPreference("LAUNCHER_ITEMS").getSummary());
        // after Remove all, a check that was cancelled is not saved by a later OK
        tap(appearance, "LAUNCHER_ITEMS");
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", prefs.getString("LAUNCHER_ITEMS", null));
        tap(appearance, "LAUNCHER_ITEMS");
        item(latestDialog(), 3);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        tap(appearance, "LAUNCHER_ITEMS");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("LAUNCHER_ITEMS", null));
    }

    /** Job 12: the feedback row and the help page's contact button write an e-mail; help from the settings loads the bundled page, with the anchor the alarm screen asks for. */
    @Test
    public void helpPagesAndFeedback() throws Exception {
        Host host = new Host();
        Launcher home = home(host);
        PreferenceFragment help = openHeader(host, 5);
        tap(help, "__FEEDBACK");
        assertMail(shadowOf(help.getActivity()).getNextStartedActivity());
        tap(help, "__HELP");
        HelpActivity page = (HelpActivity) host.follow();
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.help_contents);
        assertEquals("file:///android_asset/faq.html", shadowOf(web).getLastLoadedUrl());
        String html = new String(readAll(page.getAssets().open("faq.html")), "UTF-8");
        assertTrue(html.contains("id=\"alert2\""));
        page.findViewById(R.id.contact_button).performClick();
        assertMail(shadowOf(page).getNextStartedActivity());

        android.content.Intent alarmHelp = new android.content.Intent(page, HelpActivity.class).putExtra("anchor", "alert2");
        HelpActivity anchored = (HelpActivity) host.start(alarmHelp);
        web = (android.webkit.WebView) anchored.findViewById(R.id.help_contents);
        assertEquals("file:///android_asset/faq.html#alert2", shadowOf(web).getLastLoadedUrl());
    }

    static void assertMail(android.content.Intent chooser) {
        assertNotNull(chooser);
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT).startsWith(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.app_name)));
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
