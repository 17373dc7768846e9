/*
 * Describes a weekly time window: seven day flags starting on Monday, plus start and end hour and
 * minute. It can test whether the current time, or a given time, falls inside the window. toString
 * and parseStringRange share the format "d,d,d,d,d,d,d|startHour|endHour|startMins|endMins", and
 * several ranges are joined with ";". A range that fails isValid places no restriction, so the
 * time checks then return true.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeRange implements Serializable {
    public List<Boolean> weekDays = new ArrayList<Boolean>();
    public int startHour;
    public int endHour;
    public int startMins;
    public int endMins;

    /**
     * Joins the hour with a two-digit minute and parses the result as an int, so 9:05 becomes 905
     * and 17:30 becomes 1730.
     */
    public int getStart() {
        return Integer.parseInt(startHour + "" + (startMins < 10 ? "0" : "") + "" + startMins);
    }

    public int getEnd() {
        return Integer.parseInt(endHour + "" + (endMins < 10 ? "0" : "") + "" + endMins);
    }

    public boolean isWeekDayOK(int number) {

        if (!isValid())
            return true;

        // calendar number: 1 (Sunday) to 7 (Saturday)

        int idx = number - 2;
        // Sunday (1) maps to index 6 and Monday (2) to index 0, so weekDays runs Monday to Sunday.
        if (idx < 0)
            idx = 6;

        if (weekDays.size() > idx) {
            return weekDays.get(idx);
        } else
            return false;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        int size = weekDays.size();
        for (int i = 0; i < size; i++) {

            if (weekDays.get(i))
                result.append("1");
            else
                result.append("0");

            if (i < size - 1)
                result.append(",");

        }

        // Writes the fields in the order parseStringRange reads them, so a range survives a round
        // trip.
        result.append("|" + startHour);
        result.append("|" + endHour);
        result.append("|" + startMins);
        result.append("|" + endMins);

        return result.toString();
    }

    public static String mergeTimeRanges(List<TimeRange> ranges) {

        String result = "";
        for (TimeRange range : ranges) {
            if (range == null)
                continue;

            if (result.length() > 0)
                result += ";";

            result += range.toString();
        }

        return result;
    }

    /**
     * Needs at least three fields, with exactly seven day flags where any value other than "0"
     * counts as true. Without minute fields, the window runs from minute 0 to minute 59. For
     * example, "1,1,1,1,1,0,0|9|17" gives Monday to Friday, 9:00 to 17:59. A bad number is caught
     * and gives null, but a null data argument fails before the try.
     */
    public static TimeRange parseStringRange(String data) {
        String[] fields = data.split("\\|");

        List<Boolean> weekDays = new ArrayList<Boolean>();

        try {

            if (fields.length >= 3) {
                String dayDetails = fields[0];
                int start = Integer.parseInt(fields[1]);
                int end = Integer.parseInt(fields[2]);

                for (String value : dayDetails.split(",")) {
                    if (value.equals("0"))
                        weekDays.add(false);
                    else
                        weekDays.add(true);
                }

                if (weekDays.size() == 7) {

                    TimeRange result = new TimeRange();
                    result.weekDays = weekDays;
                    result.startHour = start;
                    result.endHour = end;

                    if (fields.length >= 5) {
                        result.startMins = Integer.parseInt(fields[3]);
                        result.endMins = Integer.parseInt(fields[4]);
                    } else {
                        result.startMins = 0;
                        result.endMins = 59;
                    }

                    return result;
                }
            }

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Returns null both for null input and when no item parses. Items that fail to parse are
     * dropped.
     */
    public static List<TimeRange> parseStringRangeList(String data) {
        if (data == null)
            return null;

        List<TimeRange> result = new ArrayList<TimeRange>();
        String[] items = data.split(";");
        for (String item : items) {
            TimeRange range = parseStringRange(item);
            if (range != null)
                result.add(range);
        }

        if (result.size() == 0)
            return null;

        return result;
    }

    /**
     * Needs seven flags with at least one set, hours 0-23 with end not before start, and minutes
     * 0-59. When both hours are equal, the end minute must be after the start minute.
     */
    public boolean isValid() {

        if (weekDays.size() != 7)
            return false;

        boolean ok = false;
        for (boolean value : weekDays) {
            if (value)
                ok = true;
        }
        if (!ok)
            return ok;

        if (startHour < 0 || startHour > 23)
            return false;
        if (endHour < 0 || endHour > 23)
            return false;
        if (endHour < startHour)
            return false;

        if (startMins < 0 || startMins > 59)
            return false;
        if (endMins < 0 || endMins > 59)
            return false;

        if (endHour == startHour) {
            if (endMins <= startMins)
                return false;
        }

        return true;
    }

    /**
     * Uses the device's current local time. Both ends are inclusive, so a 9:30-17:00 window
     * accepts 9:30 and 17:00 but rejects 9:29 and 17:01.
     */
    public boolean isProperTime() {

        boolean done = false;

        if (!isValid())
            return true;

        Calendar now = Calendar.getInstance();

        if (!isWeekDayOK(now.get(Calendar.DAY_OF_WEEK))) {
            done = false;
            return done;
        }

        int nowH = now.get(Calendar.HOUR_OF_DAY);
        int nowM = now.get(Calendar.MINUTE);

        if (nowH < startHour || nowH > endHour) {
            done = false;
            return done;
        }

        if (nowH == startHour) {
            if (nowM < startMins) {
                done = false;
                return done;
            }
        }

        if (nowH == endHour) {
            if (nowM > endMins) {
                done = false;
                return done;
            }
        }

        return true;
    }

    /**
     * Same test as the no-argument overload, for an epoch-millisecond time read in the default
     * time zone.
     */
    public boolean isProperTime(long time) {

        boolean done = false;

        if (!isValid())
            return true;

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);

        if (!isWeekDayOK(now.get(Calendar.DAY_OF_WEEK))) {
            done = false;
            return done;
        }

        int nowH = now.get(Calendar.HOUR_OF_DAY);
        int nowM = now.get(Calendar.MINUTE);

        if (nowH < startHour || nowH > endHour) {
            done = false;
            return done;
        }

        if (nowH == startHour) {
            if (nowM < startMins) {
                done = false;
                return done;
            }
        }

        if (nowH == endHour) {
            if (nowM > endMins) {
                done = false;
                return done;
            }
        }

        return true;
    }
}
