/*
 * HistoryData is one price bar: a date string, open, close, low, high and volume, plus three
 * moving-average slots. Equality rests on the date alone, and isValid() checks that the bar is
 * usable.
 */
package com.calvinor.android.smartstock.model;

import android.text.TextUtils;

/**
 * 历史数据
 */
public class HistoryData {

    public String date;
    public float open;
    public float close;
    public float low;
    public float high;
    public float volume;

    // 移动平均
    public float ma5;
    /**
     * No shown code fills ma5, ma10 or ma20; they stay 0 until a caller sets them.
     */
    public float ma10;
    public float ma20;

    public HistoryData() {
        super();
    }

    /**
     * Builds a synthetic bar: volume falls in (300, 2700), open in [25.5, 29.5), close within 4 of
     * 25.5, and high and low sit up to 3 beyond the larger and smaller of open and close. The date
     * stays null, so isValid() returns false.
     */
    static HistoryData getRandom() {
        HistoryData his = new HistoryData();

        float volume = (float)(Math.random() * 1200);
        int posi = Math.random() > 0.5 ? 1 : -1;
        his.volume = posi * volume + 1500;

        his.open = (float)(Math.random() * 4) + 25.5f;
        his.close = (float)(Math.random() * 4) * (Math.random() > 0.5 ? 1 : -1) + 25.5f;
        his.high = Math.max(his.open, his.close) + ((float)(Math.random() * 3));
        his.low = Math.min(his.open, his.close) - ((float)(Math.random() * 3));
        return his;
    }

    public boolean isValid() {
        boolean valid = true;
        if (TextUtils.isEmpty(date)) {
            valid = false;
        } else if (!(volume > 0 && open > 0 && close > 0 && high > 0 && low > 0)) {
            valid = false;
        } else if (!(high >= low && high >= open && high >= close && open >= low && close >= low)) {
            valid = false;
        }
        return valid;
    }

    /**
     * Hashing and equality use only the date, so bars with the same date are equal whatever their
     * prices, and a HashSet keeps only the first of them.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HistoryData other = (HistoryData)obj;
        if (date == null) {
            if (other.date != null)
                return false;
        } else if (!date.equals(other.date))
            return false;
        return true;
    }

    public HistoryData(float open, float close, float low, float high, float volume) {
        super();
        this.open = open;
        this.close = close;
        this.low = low;
        this.high = high;
        this.volume = volume;

        // The empty date keeps such a bar invalid until a date is assigned.
        this.date = "";
    }

}
