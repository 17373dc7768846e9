/*
 * Exercises the app's quote refresh task and symbol search against the server from
 * Host.startServer. The refresh tests run QuoteUpdateTask and then wait with Host.settleUntil,
 * which checks the condition every 100 ms of looper time and gives up after 20000 ms, so a fetch
 * that never finishes fails an assertion instead of hanging. The cancellation test reads the
 * broadcasts the task sends. The search test builds URLs and parses replies through the
 * repository's own methods.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvinor.android.common.AbsApplication;

import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.index.IndexSource;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Quotes and searches through the app's own fetch code, answered by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    @Test
    public void quoteRefreshFillsKnownSymbolsOnly() {
        Host.startServer();
        Application app = (Application) RuntimeEnvironment.getApplication();
        final SimpleQuotes quotes = app.watchlist.getQuotes();
        // The third symbol gets no answer from the server, so it must stay absent from the quotes
        // afterward.
        new QuoteUpdateTask(app, "test", Arrays.asList("SHA:600036", "SHE:000002", "SHA:688999")).execute();
        // The wait is on the Shenzhen symbol; the other entries are then read directly.
        assertTrue(new Host().settleUntil(() -> quotes.getItems().get("SHE:000002") != null, 20000));
        SimpleQuote bank = quotes.getItems().get("SHA:600036");
        assertNotNull(bank);
        assertEquals("招商银行", bank.getName());
        // The price is accepted within 0.2 of 35.80.
        assertTrue(Math.abs(bank.getPrice() - 35.80) < 0.2);
        assertNotNull(quotes.getItems().get("SHE:000002"));
        assertNull(quotes.getItems().get("SHA:688999"));
    }

    @Test
    public void sinaRefreshOfAStoppedShareUpdatesItsEntry() throws Exception {
        Host.startServer();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The private configs field on AbsApplication is replaced with a JSON object whose
        // symbol_data_provider is "1", switching the task to the provider path this test covers.
        Field configs = AbsApplication.class.getDeclaredField("configs");
        configs.setAccessible(true);
        configs.set(app, new JSONObject().put("symbol_data_provider", "1"));
        final SimpleQuotes quotes = app.watchlist.getQuotes();
        // A pre-existing entry tagged "S" stands for a stopped share whose entry must still be
        // refreshed.
        SimpleQuote stopped = new SimpleQuote();
        stopped.setId("SHA:600036");
        stopped.setTag("S");
        quotes.getItems().put("SHA:600036", stopped);
        new QuoteUpdateTask(app, "test", Arrays.asList("SHA:600036")).execute();
        // This is an identity check: the wait ends when the map holds a different object for the
        // symbol, meaning the old entry was replaced rather than left in place.
        assertTrue(new Host().settleUntil(() -> quotes.getItems().get("SHA:600036") != stopped, 20000));
        assertEquals("招商银行", quotes.getItems().get("SHA:600036").getName());
    }

    @Test
    public void cancelledQuoteRefreshStillEnds() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        QuoteUpdateTask task = new QuoteUpdateTask(app, "cancelled", Arrays.asList("SHA:600036"));
        task.execute();
        // Cancelled immediately after execute; no server is started here, so the outcome does not
        // depend on any reply.
        task.cancel(true);
        new Host().settle(500);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // The last broadcast is still QUOTES_UPDATE_END under the app's prefixed action name,
        // carrying the task's id, so listeners waiting for the end hear about a cancelled run as
        // well.
        assertEquals(app.buildActionName("QUOTES_UPDATE_END"), last.getAction());
        assertEquals("cancelled", last.getStringExtra("id"));
    }

    @Test
    public void searchMatchesCodeAndName() {
        Host.startServer();
        Application app = (Application) RuntimeEnvironment.getApplication();
        IndexSource source = app.symbolRepository;
        // A code search returns exactly one match, in the app's prefixed symbol form.
        List<SN> byCode = source.parseSearchResults(app.getHttpClient().get(source.buildSearchUrl("600036"), null));
        assertEquals(1, byCode.size());
        assertEquals("SHA:600036", byCode.get(0).symbol);
        List<SN> byName = source.parseSearchResults(app.getHttpClient().get(source.buildSearchUrl("银行"), null));
        // A name search may match several symbols, so only a lower bound of three is checked.
        assertTrue(byName.size() >= 3);
        // A query with no match parses to an empty list rather than null.
        assertTrue(source.parseSearchResults(app.getHttpClient().get(source.buildSearchUrl("zzzz"), null)).isEmpty());
    }
}
