/*
 * Robolectric walk through the app's start path. On the first launch the splash screen leads to
 * the terms screen, and accepting the terms and the display defaults leads to the home screen; the
 * test then waits until the index quote has been fetched and is drawn. A second launch checks
 * that, once acceptance is stored, the terms screen is skipped. The shows helper searches the home
 * window's view tree for the drawn price.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.Launcher;
import com.calvinor.android.smartstock.activity.PreLauncherActivity;
import com.calvinor.android.smartstock.activity.SplashActivity;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1: the first run asks for the terms and leads to the home screen with quotes; the next run goes straight there. */
    @Test
    public void firstRunAcceptsTermsThenHomeShowsQuotes() {
        Host host = new Host();
        assertTrue(host.launch() instanceof SplashActivity);
        Activity terms = host.follow();
        assertTrue(terms instanceof PreLauncherActivity);
        ((Button) terms.findViewById(R.id.button1)).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(terms);
        // Accepting the terms stores 2 under TERMS_OF_USE; the second launch at the end expects
        // the terms screen to be skipped once this is stored.
        assertEquals(2, prefs.getInt("TERMS_OF_USE", 0));
        ((Button) terms.findViewById(R.id.button2)).performClick();
        // The second button stores the display defaults: background "0" and some font and colour
        // value.
        assertEquals("0", prefs.getString("BACKGROUND", null));
        assertNotNull(prefs.getString("FONT", null));
        assertNotNull(prefs.getString("COLOR", null));

        Activity home = host.follow();
        assertTrue(home instanceof Launcher);
        final Application app = (Application) RuntimeEnvironment.getApplication();
        // Quotes arrive from a background fetch, so the test settles until the SHA:000001 quote
        // exists, with 20000 as the limit passed to settleUntil; the extra 500 gives the screen
        // time to show it.
        assertTrue(host.settleUntil(() -> app.watchlist.getQuotes().getItems().get("SHA:000001") != null, 20000));
        host.settle(500);
        SimpleQuote index = app.watchlist.getQuotes().getItems().get("SHA:000001");
        assertNotNull(index);
        assertTrue(index.getPrice() > 0);
        // The price must appear in a visible text view of the home window, not only in the model.
        assertTrue(shows(home.getWindow().getDecorView(), index.getFormattedPrice()));

        // A fresh launch still passes through the splash screen but then goes straight to the home
        // screen.
        assertTrue(host.launch() instanceof SplashActivity);
        assertTrue(host.follow() instanceof Launcher);
    }

    /**
     * Depth-first search for a text view whose text contains the string and that is shown; a
     * matching but hidden view returns false, and the search goes on to its siblings.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
