/*
 * Checks that DataManager and CacheManager keep data across instances: one test changes the
 * Application's live stores, saves them, then builds new stores over the same Application and
 * compares what they read. The other test covers the portfolio seeded on first start and shows
 * that an unreadable stored value falls back to the seed without being overwritten. Entries for a
 * symbol held by no portfolio are expected to disappear on reload.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /** Portfolios, alarms, notes and the recent list are read back by new stores; alarms and notes of symbols no list holds are dropped. */
    @Test
    public void savedDataReadsBackInNewStores() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        DataManager store = app.dataStore;
        List<PortfolioV2> portfolios = store.getPortfolios();
        // A fresh app starts with the single seeded portfolio.
        assertEquals(1, portfolios.size());
        PortfolioV2 second = new PortfolioV2();
        second.setName("Banks");
        // Each position is built from a symbol and a second string; the second position's symbol
        // is checked after reload.
        second.getPositions().add(new PositionV2("SHA:600000", "A"));
        second.getPositions().add(new PositionV2("SHE:000001", "B"));
        portfolios.add(second);
        // The whole portfolio list is written, including the one just appended.
        store.savePortfolios();

        HashSet<Alarm> alarms = new HashSet<Alarm>();
        alarms.add(new Alarm("SHA:600000", Alarm.TYPE_GT_PRICE, 12.5));
        store.getAlarms().put("SHA:600000", alarms);
        // SHA:999999 is in no portfolio; together with the note added below, it checks that
        // reloading drops entries for unheld symbols.
        store.getAlarms().put("SHA:999999", new HashSet<Alarm>());
        store.saveAlarms();
        store.getNotes().put("SHE:000001", "watch the dividend");
        store.getNotes().put("SHA:999999", "gone");
        store.saveNotes();

        // Added at index 0, so the reload is expected to show it first.
        app.watchlist.getRecentStocks().add(0, new SN("HKG:0700", "T"));
        app.watchlist.saveRecentStocks();

        // A new DataManager reads only from storage, so anything it shows must have been saved.
        DataManager reopened = new DataManager(app);
        assertEquals(2, reopened.getPortfolios().size());
        assertEquals("Banks", reopened.getPortfolios().get(1).getName());
        assertEquals("SHE:000001", reopened.getPortfolios().get(1).getPositions().get(1).getSymbol());
        assertEquals(12.5, reopened.getAlarms().get("SHA:600000").iterator().next().getValue(), 0.001);
        // Dropped on reload, even though it was saved.
        assertFalse(reopened.getAlarms().containsKey("SHA:999999"));
        assertEquals("watch the dividend", reopened.getNotes().get("SHE:000001"));
        assertFalse(reopened.getNotes().containsKey("SHA:999999"));
        // A new CacheManager reads the recent list saved through the watchlist.
        assertEquals("HKG:0700", new CacheManager(app).getRecentStocks().get(0).symbol);
    }

    /** A first start seeds one portfolio of the edition's sample symbols and keeps it. */
    @Test
    public void firstStartSeedsDefaultPortfolio() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        PortfolioV2 seeded = app.dataStore.getPortfolios().get(0);
        // The seed holds one position for each sample symbol of the repository.
        assertEquals(app.symbolRepository.getSampleSymbols().size(), seeded.getPositions().size());
        assertTrue(new DataManager(app).getPortfolios().get(0).getPositions().size() > 0);

        // stored portfolios that do not read are not overwritten by the seed
        app.dataStore.stockPrefs.edit().putString("portfolios", "unreadable").commit();
        // A store built over the unreadable value still shows the seeded portfolio's size.
        assertEquals(seeded.getPositions().size(), new DataManager(app).getPortfolios().get(0).getPositions().size());
        // The seed is not saved over the unreadable value, so the stored string stays as written.
        assertEquals("unreadable", app.dataStore.stockPrefs.getString("portfolios", null));
    }
}
