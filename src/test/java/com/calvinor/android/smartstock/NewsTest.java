/*
 * Robolectric tests that drive the news feature through its screens: the two-page news activity,
 * the news browser, a page with no news, and the host choice made by NewsTask. Each test builds a
 * Host, starts or follows activities through it, and calls settle so that loads finish before
 * anything is asserted. The server started by Host.startServer records every request, and the
 * tests count those requests to prove when a page was fetched and when it was read from the cache.
 * The helpers read ListView adapters and turn a symbol into the news request text that is counted.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.activity.NewsActivity;
import com.calvinor.android.smartstock.activity.NewsBrowserActivity;
import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.asynctask.NewsTask;
import com.calvinor.android.smartstock.fragment.PrefNewsFragment;
import com.calvinor.android.smartstock.model.NewsGroup;
import com.calvinor.android.smartstock.model.NewsItem;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class NewsTest {

    /**
     * Copies the adapter's items in index order, casting each to NewsItem, so a list whose adapter
     * holds another type fails with ClassCastException.
     */
    static List<NewsItem> items(ListView list) {
        List<NewsItem> out = new ArrayList<NewsItem>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add((NewsItem) list.getAdapter().getItem(i));
        }
        return out;
    }

    /** Requests of this run's app for the news of a symbol (its device parameters name the app). */
    static int fetched(String symbol) {
        // The counted text ends with the lang parameter, so a refresh request that adds
        // preventCache after it is counted too: after one load and one refresh the Hong Kong count
        // is 2.
        return CurrencyTest.count(CurrencyTest.requests(), "/smartstock/news_engine?v=2&q=" + symbol + "&lang=" + params());
    }

    static String params() {
        // The encoded device parameters are what make a request this run's own, which keeps the
        // counts from mixing with other apps' requests.
        return HttpClient.urlEncode(AppInfoUtils.getDeviceParams((Application) RuntimeEnvironment.getApplication()));
    }

    static Object server() {
        // Tests call this before starting NewsActivity, so that the server is running before the
        // pages ask it for news.
        return Host.startServer();
    }

    static void setting(String key, String value) throws Exception {
        Object server = server();
        // Looked up by reflection because only Object is returned; a missing method or a failure
        // inside it propagates, which is why callers declare throws Exception.
        server.getClass().getMethod("setSetting", String.class, String.class).invoke(server, key, value);
    }

    /** Job 11: the home screen's news button opens the two market pages, each filled from the server, kept in the cache and refreshed on demand. */
    @Test
    public void newsPagesLoadFromServerCacheAndRefresh() {
        Host host = new Host();
        Activity home = SettingsTest.home(host);
        // b3 is the home screen's news button, and follow returns the activity that the click
        // started.
        home.findViewById(R.id.b3).performClick();
        Activity news = host.follow();
        assertTrue(news instanceof NewsActivity);
        // Three seconds of settling lets both market pages finish their first loads.
        host.settle(3000);
        ViewPager pager = (ViewPager) news.findViewById(R.id.pager);
        assertEquals("China", pager.getAdapter().getPageTitle(0));
        assertEquals("Hong Kong", pager.getAdapter().getPageTitle(1));
        List<NewsItem> china = items(CurrencyTest.pageListOf(news, 0));
        List<NewsItem> hk = items(CurrencyTest.pageListOf(news, 1));
        assertTrue(china.size() >= 2);
        assertTrue(china.get(0).getTitle().startsWith("上证指数"));
        assertTrue(china.get(0).getUrl().contains("news_page?q=SHA:000001"));
        assertTrue(hk.size() >= 2);
        assertTrue(hk.get(0).getTitle().startsWith("恒生指数"));
        assertTrue(hk.get(1).getTitle().startsWith("腾讯控股"));
        assertTrue(CurrencyTest.shows(news, china.get(1).getTitle()));
        host.screenshot("news-china");
        // Exactly one request per market shows that each page loaded once, with no duplicate fetch
        // while the pager set up its pages.
        assertEquals(1, fetched("SHA:000001"));
        assertEquals(1, fetched("INDEXHANGSENG:HSI"));

        // a second visit within five minutes reads the cache
        news = host.start(new Intent(home, NewsActivity.class));
        host.settle(2000);
        assertEquals(china.size(), items(CurrencyTest.pageListOf(news, 0)).size());
        // The count staying at 1 proves the second visit read the cache instead of the server.
        assertEquals(1, fetched("SHA:000001"));

        // refresh fetches the page shown again
        ((ViewPager) news.findViewById(R.id.pager)).setCurrentItem(1);
        host.settle(300);
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        host.settle(2000);
        assertEquals(2, fetched("INDEXHANGSENG:HSI"));
        // Exactly one Hong Kong request carries preventCache, which marks the refreshed fetch
        // apart from the first load.
        assertEquals(1, CurrencyTest.count(CurrencyTest.requests(), "q=INDEXHANGSENG:HSI&lang=" + params() + "&preventCache="));
        assertEquals(hk.size(), items(CurrencyTest.pageListOf(news, 1)).size());
        host.screenshot("news-hk");

        // a page whose view is made anew, its fragment kept (as when paged far away and back), fills again
        FragmentManager fragments = ((FragmentActivity) news).getSupportFragmentManager();
        // The pager's adapter tags each fragment "android:switcher:<pager id>:<position>", so
        // position 0 finds the China page.
        Fragment page = fragments.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // Detaching and then attaching destroys and rebuilds the view while the fragment instance
        // is kept; commitNow runs each step at once, before settle.
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        host.settle(1000);
        // The new view's list must hold as many items as the first load did, so the page has to
        // fill again from its kept data or from the cache.
        assertEquals(china.size(), ((ListView) page.getView().findViewById(R.id.listView)).getAdapter().getCount());
    }

    /** In traditional Chinese each market's page shows that market's news, whatever the pages' order. */
    @Test
    @Config(qualifiers = "zh-rTW-w360dp-h720dp")
    public void traditionalChinesePagesMatchTheirMarkets() {
        Host host = new Host();
        server();
        Activity news = host.start(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
        host.settle(3000);
        ViewPager pager = (ViewPager) news.findViewById(R.id.pager);
        for (int i = 0; i < 2; i++) {
            String first = items(CurrencyTest.pageListOf(news, i)).get(0).getTitle();
            // For each page the first title must start with the Hong Kong index prefix exactly
            // when the page is titled "Hong Kong", so swapped pages fail; the title is the failure
            // message.
            assertEquals(first, "Hong Kong".equals(pager.getAdapter().getPageTitle(i)), first.startsWith("恒生指数"));
        }
    }

    /** Job 11: an item opens in the browser, which steps to the next one, shares it and keeps web links in the view. */
    @Test
    public void itemOpensInBrowserStepsSharesAndRoutesLinks() {
        Host host = new Host();
        server();
        // the home screen's news button sends this intent
        Activity news = host.start(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
        host.settle(3000);
        ListView list = CurrencyTest.pageListOf(news, 0);
        List<NewsItem> items = items(list);
        // The row view is built from the adapter, and the click is at position 1 with id 1, so the
        // second item opens.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity browser = host.follow();
        assertTrue(browser instanceof NewsBrowserActivity);
        WebView web = (WebView) browser.findViewById(R.id.webview);
        assertEquals(items.get(1).getUrl(), shadowOf(web).getLastLoadedUrl());
        assertEquals(items.get(1).getTitle(), CurrencyTest.text(browser, R.id.headerTitle));
        // Next moves from item 1 to item 2, after which Previous must be enabled.
        browser.findViewById(R.id.button_next).performClick();
        assertEquals(items.get(2).getUrl(), shadowOf(web).getLastLoadedUrl());
        assertTrue(browser.findViewById(R.id.button_previous).isEnabled());
        host.screenshot("news-browser");

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        // Share starts a chooser that wraps an ACTION_SEND intent; its text ends with a space and
        // the URL of the item shown.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + items.get(2).getUrl()));

        // web links stay in the view; a mail link goes to a mail app
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/smartstock/news_page?q=SHA:600000&i=1"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:news@example.com"));
        Intent mail = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:news@example.com", mail.getDataString());
    }

    /** A page for which the server has no news stays empty and its spinner stops; the other page still fills. */
    @Test
    public void pageWithNoNewsEndsEmpty() throws Exception {
        Host host = new Host();
        // With news.none set to the Hong Kong symbol, the server gives no news for that page only.
        setting("news.none", "INDEXHANGSENG:HSI");
        try {
            Activity news = host.start(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
            host.settle(3000);
            assertTrue(items(CurrencyTest.pageListOf(news, 0)).size() >= 2);
            ListView hk = CurrencyTest.pageListOf(news, 1);
            assertEquals(0, hk.getAdapter().getCount());
            // The spinner pb is a sibling of the list, and it must be GONE even though no items
            // arrived.
            assertEquals(View.GONE, ((ViewGroup) hk.getParent()).findViewById(R.id.pb).getVisibility());
            host.settle(9000);
            // After nine more seconds the count is still 1, so an empty result starts no further
            // requests.
            assertEquals(1, fetched("INDEXHANGSENG:HSI"));
        } finally {
            // Cleared in finally so that the setting does not outlast this test, even when an
            // assertion fails.
            setting("news.none", "");
        }
    }

    /** The news settings screen writes the key NewsTask reads: with exchange languages on, a London symbol's news comes from the UK host. */
    @Test
    public void newsSettingChoosesTheHostByExchange() throws Exception {
        Host host = new Host();
        server();
        BaseActivity news = (BaseActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
        final List<Object> results = new ArrayList<Object>();
        // Collects the obj of each message with what 11000, which is the result that each NewsTask
        // here posts to its handler.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 11000) {
                    results.add(msg.obj);
                }
            }
        };
        // Baseline count of UK host requests, taken before the task runs, so later asserts compare
        // deltas.
        int uk0 = CurrencyTest.count(CurrencyTest.requests(), "www.google.co.uk /finance/company_news?output=json&q=LON%3AVOD");
        news.executeTask(new NewsTask(news, handler, null, "LON:VOD", false), 1);
        host.settle(2000);
        // With exchange languages off, the London symbol makes no request to the UK host.
        assertEquals(uk0, CurrencyTest.count(CurrencyTest.requests(), "www.google.co.uk /finance/company_news?output=json&q=LON%3AVOD"));

        PrefNewsFragment prefs = new PrefNewsFragment();
        // The fragment is added with commitNow so that its preferences exist; checking the box
        // writes the key that NewsTask reads.
        news.getFragmentManager().beginTransaction().add(prefs, "news").commitNow();
        ((CheckBoxPreference) prefs.findPreference("NEWS_USE_EXCHANGE_LANG")).setChecked(true);
        news.executeTask(new NewsTask(news, handler, null, "LON:VOD", false), 1);
        host.settle(2000);
        assertEquals(uk0 + 1, CurrencyTest.count(CurrencyTest.requests(), "www.google.co.uk /finance/company_news?output=json&q=LON%3AVOD"));
        // Both London tasks posted a result, and the second one, served by the UK host, holds at
        // least two items.
        assertEquals(2, results.size());
        assertTrue(((NewsGroup) results.get(1)).getItems().size() >= 2);

        // India's market news (no symbol) is Yahoo's feed; here as an earlier fetch left it in the cache
        ((Application) RuntimeEnvironment.getApplication()).watchlist.getContentCache().put(
                "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20feed%20where%20url%3D'http%3A%2F%2Fin.finance.yahoo.com%2Fnews%2Frss'&format=json&callback=",
                "{\"query\":{\"results\":{\"item\":[{\"title\":\"Sensex\",\"description\":\"up\",\"link\":\"http://in.example/1\"}]}}}"
                        .getBytes("UTF-8"));
        news.executeTask(new NewsTask(news, handler, "India", null, false), 1);
        host.settle(2000);
        assertEquals(3, results.size());
        // The single cached item's title arrives as the first item of the third result.
        assertEquals("Sensex", ((NewsGroup) results.get(2)).getItems().get(0).getTitle());
    }
}
