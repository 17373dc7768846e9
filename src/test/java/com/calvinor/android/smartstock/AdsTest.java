/*
 * Robolectric tests of the home-screen ad banner, the interstitial controller and this edition's
 * purchase screen, with Umeng's analytics entry points shadowed so that each call becomes a string
 * in one shared list. Most tests clear that list and open the home screen through
 * WidgetTest.home(). They then poll the banner until a house ad's text view appears, and check
 * both the views and the recorded analytics strings. One test first writes a slot config into the
 * shared preferences named after SLOT, and the banner has to end up on the house ad.
 * RationLoader.lastFetchTime is static, so the test that zeroes it puts the old value back.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinor.android.common.utils.UserInfoLoader;
import com.calvinor.android.iap.SecurePreferences;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.InterstitialAdHolder;
import com.calvinor.android.kit.ad.RationLoader;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.activity.IABActivity;
import com.calvinor.android.smartstockcn.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 15: the home banner and its networks, the purchase screen of this edition, analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.UmengProbe.class, instrumentedPackages = "com.umeng.analytics")
public class AdsTest {
    /**
     * Slot key given to RationLoader and InterstitialAdHolder; it also names the
     * shared-preferences file where the roll-over test stores the slot's config.
     */
    static final String SLOT = "YOUR_ADWHIRL_SDK_KEY";
    final Application app = (Application) RuntimeEnvironment.getApplication();

    /** Records what reaches the Umeng SDK's entry points (its servers are not reachable here). */
    @Implements(MobclickAgent.class)
    public static class UmengProbe {
        /**
         * Static and appended to by every shadowed call; the tests that assert on it clear it
         * before opening the home screen.
         */
        static final List<String> calls = new ArrayList<String>();

        /**
         * Records "resume " plus the context's simple class name, so resuming the Launcher
         * activity yields "resume Launcher".
         */
        @Implementation
        protected static void onResume(Context context) {
            calls.add("resume " + context.getClass().getSimpleName());
        }

        @Implementation
        protected static void onPause(Context context) {
            calls.add("pause " + context.getClass().getSimpleName());
        }

        /**
         * The plain event form records only the id, e.g. "event_iab_init" from the purchase
         * screen.
         */
        @Implementation
        protected static void onEvent(Context context, String id) {
            calls.add(id);
        }

        /**
         * Records the id, a space and the map's "typeName" value, so a banner event with typeName
         * Custom becomes "ad_banner_shown Custom"; a map without that key gives "<id> null".
         */
        @Implementation
        protected static void onEvent(Context context, String id, Map<String, String> map) {
            calls.add(id + " " + map.get("typeName"));
        }
    }

    /** The home screen's banner (it sits in the list's footer). */
    static AdWhirlLayout banner(Host host) {
        try {
            // adLayout is private to BaseActivity, so it is read by reflection on the current
            // activity; any reflection failure is rethrown as IllegalStateException and fails the
            // test with its cause.
            Field field = BaseActivity.class.getDeclaredField("adLayout");
            field.setAccessible(true);
            return (AdWhirlLayout) field.get(host.current.get());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text banner of a house ad, once one is shown. */
    static TextView houseAd(AdWhirlLayout banner) {
        // A house ad is recognised only when the banner has exactly one child and that child is a
        // RelativeLayout; its first TextView child is returned, and any other state yields null,
        // which awaitHouseAd reads as not shown yet.
        if (banner != null && banner.getChildCount() == 1 && banner.getChildAt(0) instanceof RelativeLayout) {
            ViewGroup ad = (ViewGroup) banner.getChildAt(0);
            for (int i = 0; i < ad.getChildCount(); i++) {
                if (ad.getChildAt(i) instanceof TextView) {
                    return (TextView) ad.getChildAt(i);
                }
            }
        }
        return null;
    }

    TextView awaitHouseAd(Host host) {
        // Polls up to 60 rounds of host.settle(500) and returns null if no house ad appeared by
        // then.
        for (int i = 0; i < 60 && houseAd(banner(host)) == null; i++) {
            host.settle(500);
        }
        return houseAd(banner(host));
    }

    @Test
    public void homeBannerShowsAHouseAdOfTheAdServerAndOpensItsLink() {
        // Cleared first so that only calls made while this home screen runs are counted.
        UmengProbe.calls.clear();
        Host host = WidgetTest.home();
        TextView ad = awaitHouseAd(host);
        String text = ad.getText().toString();
        assertTrue(text, text.startsWith("上证指数 ") || text.startsWith("恒生指数 "));
        // The house ad's RelativeLayout carries its link as the view tag; clicking it must start
        // an ACTION_VIEW intent whose data is that same string.
        View adView = (View) ad.getParent();
        String link = (String) adView.getTag();
        assertTrue(link, link.startsWith("http://m.stockapp.example/"));
        adView.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());

        // analytics: the screens' resume/pause and the banner's event reach Umeng
        assertTrue(UmengProbe.calls.toString(), UmengProbe.calls.contains("resume Launcher"));
        // The probe stores simple class names, so these match the PreLauncherActivity and Launcher
        // activities being resumed.
        assertTrue(UmengProbe.calls.toString(), UmengProbe.calls.contains("resume PreLauncherActivity"));
        assertTrue(UmengProbe.calls.toString(), UmengProbe.calls.contains("ad_banner_shown Custom"));
        // the home interstitial tries the slot's full-screen networks in turn; neither stand-in fills
        assertTrue(UmengProbe.calls.toString(), UmengProbe.calls.contains("ad_interstial_request Baidu_Interstial"));
        // Each full-screen network the home interstitial tries sends ad_interstial_request with
        // its network name as typeName, so both names must be recorded.
        assertTrue(UmengProbe.calls.toString(), UmengProbe.calls.contains("ad_interstial_request GDT_Interstial"));
    }

    @Test
    public void adUnitRequestOfACollectedContextFindsNothingWithoutThrowing() {
        // lastFetchTime is static; it is zeroed only for this request and restored afterwards so
        // the other tests' home screens behave as before.
        long lastFetchTime = RationLoader.lastFetchTime;
        RationLoader.lastFetchTime = 0;
        // The WeakReference holds no context, so loadAd must come back with null rather than
        // throw.
        assertNull(new RationLoader(new WeakReference<Context>(null), SLOT).loadAd("baidu"));
        // the home screen's banners of the other cases fetch as usual
        RationLoader.lastFetchTime = lastFetchTime;
    }

    @Test
    public void interstitialShowsOncePerControllerAndAtMostEvery150Seconds() {
        Activity activity = WidgetTest.home().current.get();
        InterstitialAdController first = new InterstitialAdController(activity, false);
        first.adHolder = new InterstitialAdHolder(activity, SLOT, first);
        // Not shown before adLoaded is set; once it is set, the same controller shows exactly
        // once.
        assertTrue(!first.showInterstitialIfReady());
        first.adLoaded = true;
        assertTrue(first.showInterstitialIfReady());
        assertTrue(!first.showInterstitialIfReady());
        // A second controller sharing the holder is refused because the first show's time is now
        // recorded in the time_track preferences.
        InterstitialAdController second = new InterstitialAdController(activity, false);
        second.adHolder = first.adHolder;
        second.adLoaded = true;
        assertTrue(!second.showInterstitialIfReady());
        // Moving the stored show time 150000 ms (150 s) into the past lets the second controller
        // show.
        activity.getSharedPreferences("time_track", 0).edit()
                .putLong("interstial_show_time", System.currentTimeMillis() - 150000).commit();
        assertTrue(second.showInterstitialIfReady());
        // entries are counted per day: the home screen's and these two
        assertEquals(3, activity.getSharedPreferences("time_track", 0).getLong("activity_count_today", 0));
    }

    @Test
    public void failedNetworksRollOverByPriorityToTheHouseAd() {
        // the slot's config as stored after an earlier fetch: only Admob carries weight, Baidu
        // lacks its placement, GDT (stand-in) gets no fill; the timeout ends a silent network
        app.getSharedPreferences(SLOT, 0).edit().putLong("timestamp", System.currentTimeMillis())
                .putString("config", "{\"extra\":{\"cycle_time\":30,\"timeout\":5000},\"rations\":["
                        + "{\"nid\":\"house\",\"type\":101,\"weight\":0,\"priority\":4},"
                        + "{\"nid\":\"gdt\",\"type\":16,\"weight\":0,\"priority\":3,\"key\":\"app\",\"key2\":\"pos\"},"
                        + "{\"nid\":\"baidu\",\"type\":7,\"weight\":0,\"priority\":2,\"key\":\"app\",\"key3\":\"\"},"
                        + "{\"nid\":\"admob\",\"type\":1,\"weight\":100,\"priority\":1,\"key\":\"ca-app-pub-0/0\"}]}")
                .commit();
        // Cleared after the config is written, so only this home screen's events are checked.
        UmengProbe.calls.clear();
        Host host = WidgetTest.home();
        TextView ad = awaitHouseAd(host);
        assertTrue(ad.getText().toString().length() > 0);
        // Only the house ad's layout is left in the banner after the networks configured ahead of
        // it (priorities 1 to 3) have failed or timed out.
        assertEquals(1, banner(host).getChildCount());
        assertTrue(UmengProbe.calls.toString(), UmengProbe.calls.contains("ad_banner_shown Custom"));
    }

    @Test
    public void purchaseScreenReturnsAtOnceAndBannerStaysInThisEdition() {
        UmengProbe.calls.clear();
        Host host = WidgetTest.home();
        // a "no ads" purchase on record counts only in the Inter edition
        new SecurePreferences(app, "sps", UserInfoLoader.load(app).deviceId).put("nap", "true");
        // Opening the purchase screen still logs event_iab_init, but the card list is never shown,
        // and the stored "nap" flag does not remove the banner afterwards.
        Activity iab = host.start(new Intent(host.current.get(), IABActivity.class));
        assertNull(iab.findViewById(R.id.cardList));
        assertTrue(UmengProbe.calls.contains("event_iab_init"));
        // Launcher is started again; awaitHouseAd then polls the banner of this new current
        // activity.
        host.start(new Intent(app, com.calvinor.android.smartstock.activity.Launcher.class));
        assertTrue(awaitHouseAd(host) != null);
    }
}
