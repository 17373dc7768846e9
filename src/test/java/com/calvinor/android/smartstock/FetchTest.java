package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.index.IndexSource;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        new QuoteUpdateTask(app, "test", Arrays.asList("SHA:600036", "SHE:000002", "SHA:688999")).execute();
        assertTrue(new Host().settleUntil(() -> quotes.getItems().get("SHE:000002") != null, 20000));
        SimpleQuote bank = quotes.getItems().get("SHA:600036");
        assertNotNull(bank);
        assertEquals("招商银行", bank.getName());
        assertTrue(Math.abs(bank.getPrice() - 35.80) < 0.2);
        assertNotNull(quotes.getItems().get("SHE:000002"));
        assertNull(quotes.getItems().get("SHA:688999"));
    }

    @Test
    public void searchMatchesCodeAndName() {
        Host.startServer();
        Application app = (Application) RuntimeEnvironment.getApplication();
        IndexSource source = app.symbolRepository;
        List<SN> byCode = source.parseSearchResults(app.getHttpClient().get(source.buildSearchUrl("600036"), null));
        assertEquals(1, byCode.size());
        assertEquals("SHA:600036", byCode.get(0).symbol);
        List<SN> byName = source.parseSearchResults(app.getHttpClient().get(source.buildSearchUrl("银行"), null));
        assertTrue(byName.size() >= 3);
        assertTrue(source.parseSearchResults(app.getHttpClient().get(source.buildSearchUrl("zzzz"), null)).isEmpty());
    }
}
