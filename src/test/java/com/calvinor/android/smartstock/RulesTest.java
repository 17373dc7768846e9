/*
 * Plain JUnit checks, with no Android runtime, of two pure rule sets: the trading-hours strings
 * that TimeRange parses and writes back, and the symbol conversions of MarketUtils and
 * SymbolUtils.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvinor.android.smartstock.model.TimeRange;
import com.calvinor.android.smartstock.utils.SymbolUtils;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

public class RulesTest {

    /** Trading-hours ranges: parsing, weekday mapping, HHMM packing, the round trip and invalid input. */
    @Test
    public void timeRanges() {
        // Each range is seven weekday flags, then start hour, end hour, start minute and end
        // minute, split by '|'; ranges are joined by ';'.
        List<TimeRange> ranges = TimeRange.parseStringRangeList("1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
        assertEquals(2, ranges.size());
        TimeRange morning = ranges.get(0);
        // Start and end are packed as hour * 100 + minute: hour 9 and minute 28 give 928, hour 11
        // and minute 30 give 1130.
        assertEquals(928, morning.getStart());
        assertEquals(1130, morning.getEnd());
        // The first flag is Monday, so five ones then two zeros allow Monday to Friday and refuse
        // Saturday and Sunday.
        assertTrue(morning.isWeekDayOK(Calendar.MONDAY));
        assertTrue(morning.isWeekDayOK(Calendar.FRIDAY));
        assertFalse(morning.isWeekDayOK(Calendar.SUNDAY));
        assertFalse(morning.isWeekDayOK(Calendar.SATURDAY));
        // Merging writes the same string back, so for this input a parse followed by a merge loses
        // nothing.
        assertEquals("1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0", TimeRange.mergeTimeRanges(ranges));
        // With the minutes left out the end minute becomes 59, so this range runs to the end of
        // hour 15.
        assertEquals(59, TimeRange.parseStringRange("1,1,1,1,1,1,1|9|15").endMins);
        // Fewer than seven weekday flags make the range invalid (null); a list with unparseable
        // entries is null as a whole, not an empty list.
        assertNull(TimeRange.parseStringRange("1,1,1|9|15"));
        assertNull(TimeRange.parseStringRangeList("x;y"));
    }

    /** Symbol forms: the market prefix, what counts as an index, and the query symbols per market. */
    @Test
    public void symbols() {
        // The market prefix is cut at the colon; a symbol with no colon comes back unchanged.
        // SHA:000001 counts as an index while SHA:600036 does not.
        assertEquals("600036", MarketUtils.stripMarketPrefix("SHA:600036"));
        assertEquals("AAPL", MarketUtils.stripMarketPrefix("AAPL"));
        assertTrue(MarketUtils.isIndexSymbol("SHA:000001"));
        assertTrue(MarketUtils.isIndexSymbol("INDEXHANGSENG:HSI"));
        assertFalse(MarketUtils.isIndexSymbol("SHA:600036"));
        // The query form: SHA and SHE codes take .SS and .SZ, HKG takes .HK, indexes take a caret
        // (HSCEI shortened to HSCE, the leading dot of .DJI dropped), NYSE keeps the bare code,
        // and a market with no mapping, such as LON, gives null.
        assertEquals("600036.SS", SymbolUtils.toYahooSymbol("SHA:600036"));
        assertEquals("000002.SZ", SymbolUtils.toYahooSymbol("SHE:000002"));
        assertEquals("0700.HK", SymbolUtils.toYahooSymbol("HKG:0700"));
        assertEquals("^HSI", SymbolUtils.toYahooSymbol("INDEXHANGSENG:HSI"));
        assertEquals("^HSCE", SymbolUtils.toYahooSymbol("INDEXHANGSENG:HSCEI"));
        assertEquals("^DJI", SymbolUtils.toYahooSymbol("INDEXDJX:.DJI"));
        assertEquals("IBM", SymbolUtils.toYahooSymbol("NYSE:IBM"));
        assertNull(SymbolUtils.toYahooSymbol("LON:VOD"));
    }
}
