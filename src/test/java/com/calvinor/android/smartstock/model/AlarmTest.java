/*
 * Unit tests pin the rules alarm checks rest on: Alarm.bingo decides whether a quote trips an
 * alarm, Alarms.checkExpired prunes one-time alarms, and TimeRange parses and tests the
 * trading-hours setting. The quote and at helpers build inputs directly, and each test reads its
 * outcome from return values only. The day flags run Monday first, as the Monday, Friday, Saturday
 * and Sunday checks of the morning range show.
 */
package com.calvinor.android.smartstock.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/** The rules an alarm check rests on: when an alarm fires, when it is off, and trading hours. */
public class AlarmTest {
    /**
     * Milliseconds in one day, used to date suspensions and alarms two days back so they fall
     * before today.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Only id, price and change percent are set; update time and tag keep their defaults, which
     * bingo accepts as a fresh trading quote, as the first asserts show.
     */
    static SimpleQuote quote(String symbol, double price, double pct) {
        SimpleQuote quote = new SimpleQuote();
        quote.setId(symbol);
        quote.setPrice(price);
        quote.setMarginPct(pct);
        return quote;
    }

    @Test
    public void priceAlarmsFireAtTheirValueOnAFreshTradingQuote() {
        Alarm above = new Alarm("SHA:600000", Alarm.TYPE_GT_PRICE, 10.5);
        Alarm below = new Alarm("SHA:600000", Alarm.TYPE_LT_PRICE, 10.5);
        // Both limits are inclusive: 10.5 trips the above and below alarms alike, while 10.49 and
        // 10.51 do not.
        assertTrue(above.bingo(quote("SHA:600000", 10.5, 1)));
        assertFalse(above.bingo(quote("SHA:600000", 10.49, 1)));
        assertTrue(below.bingo(quote("SHA:600000", 10.5, 1)));
        assertFalse(below.bingo(quote("SHA:600000", 10.51, 1)));
        // no price, another symbol, a suspended stock or a quote older than five minutes: nothing
        assertFalse(below.bingo(quote("SHA:600000", 0, 0)));
        assertFalse(above.bingo(quote("SHA:600036", 35.8, 1)));
        assertFalse(above.bingo(null));
        SimpleQuote stopped = quote("SHA:600000", 11, 1);
        stopped.setTag("S");
        assertFalse(above.bingo(stopped));
        SimpleQuote stale = quote("SHA:600000", 11, 1);
        // Six minutes back is past the five-minute freshness limit.
        stale.setUpdateTime(System.currentTimeMillis() - 6 * 60 * 1000);
        assertFalse(above.bingo(stale));
    }

    @Test
    public void marginAlarmsTakeTheFallAsAPositiveSize() {
        Alarm up = new Alarm("SHE:000002", Alarm.TYPE_GT_MARGINPCT, 3);
        Alarm down = new Alarm("SHE:000002", Alarm.TYPE_LT_MARGINPCT, 3);
        // The margin limit is a size: a fall of 3 trips the down alarm, a fall of 2.9 falls short,
        // and a fall of 3.2 leaves the up alarm quiet.
        assertTrue(up.bingo(quote("SHE:000002", 8, 3.2)));
        assertFalse(up.bingo(quote("SHE:000002", 8, -3.2)));
        assertTrue(down.bingo(quote("SHE:000002", 8, -3)));
        assertFalse(down.bingo(quote("SHE:000002", 8, -2.9)));
        // A zero limit against an unchanged quote does not fire.
        assertFalse(new Alarm("SHE:000002", Alarm.TYPE_LT_MARGINPCT, 0).bingo(quote("SHE:000002", 8, 0)));
    }

    @Test
    public void suspendedAlarmsRestTodayAndOneTimeAlarmsExpireNextDay() {
        SimpleQuote quote = quote("SHA:600000", 11, 1);
        Alarm suspended = new Alarm("SHA:600000", Alarm.TYPE_GT_PRICE, 10);
        // Suspending today mutes the alarm; a suspension dated two days back no longer does.
        suspended.setSuspendDate(System.currentTimeMillis());
        assertFalse(suspended.bingo(quote));
        suspended.setSuspendDate(System.currentTimeMillis() - 2 * DAY);
        assertTrue(suspended.bingo(quote));

        Alarm once = new Alarm("SHA:600000", Alarm.TYPE_GT_PRICE, 10);
        once.setEveryday(false);
        once.setDate(System.currentTimeMillis() - 2 * DAY);
        Alarm everyday = new Alarm("SHA:600000", Alarm.TYPE_GT_PRICE, 9);
        everyday.setDate(once.getDate());
        assertFalse(once.bingo(quote));
        Alarms alarms = new Alarms();
        alarms.put("SHA:600000", new HashSet<Alarm>(Arrays.asList(once, everyday)));
        // checkExpired reports a change, drops the one-time alarm dated two days back and keeps
        // the everyday one with the same date.
        assertTrue(alarms.checkExpired());
        assertEquals(new HashSet<Alarm>(Arrays.asList(everyday)), alarms.get("SHA:600000"));
    }

    @Test
    public void tradingHoursParseFromTheSettingAndHoldBothEnds() {
        List<TimeRange> ranges = TimeRange.parseStringRangeList("1,1,1,1,1,0,0|9|11|28|30;bad;1,1,1,1,1,0,0|13|15");
        assertEquals(2, ranges.size());
        // The middle bad entry is skipped, and the entry with no minutes gets 0 and 59.
        assertEquals("1,1,1,1,1,0,0|13|15|0|59", ranges.get(1).toString());
        TimeRange morning = ranges.get(0);
        assertTrue(morning.isProperTime(at(Calendar.MONDAY, 9, 28)));
        assertTrue(morning.isProperTime(at(Calendar.FRIDAY, 11, 30)));
        assertFalse(morning.isProperTime(at(Calendar.MONDAY, 9, 27)));
        assertFalse(morning.isProperTime(at(Calendar.MONDAY, 11, 31)));
        assertFalse(morning.isProperTime(at(Calendar.SATURDAY, 10, 0)));
        assertFalse(morning.isProperTime(at(Calendar.SUNDAY, 10, 0)));
        // six day flags is no range; a range that ends before it starts allows any time
        assertNull(TimeRange.parseStringRangeList("1,1,1,1,1,0|9|11"));
        assertTrue(TimeRange.parseStringRange("1,1,1,1,1,0,0|15|9").isProperTime(at(Calendar.SUNDAY, 3, 0)));
    }

    /**
     * Only weekday, hour and minute are set; the week, seconds and milliseconds stay those of the
     * current clock.
     */
    static long at(int weekDay, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, weekDay);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }
}
