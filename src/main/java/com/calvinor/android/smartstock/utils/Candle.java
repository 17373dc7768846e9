package com.calvinor.android.smartstock.utils;

public final class Candle {
    private float open;
    public float high;
    private float low;
    private float close;

    /**
     * The fields are not checked against each other; high is not required to be the largest value.
     */
    public Candle(float open, float high, float low, float close) {
        super();
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
    }
}
