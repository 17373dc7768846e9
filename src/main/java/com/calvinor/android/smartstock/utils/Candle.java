/*
 * Holds the start and end coordinates of one candle as four floats; only startY can be read or
 * changed from outside the class.
 */
package com.calvinor.android.smartstock.utils;

public final class Candle {
    private float startX;
    public float startY;
    private float endX;
    private float endY;

    /**
     * The fields are not checked against each other.
     */
    public Candle(float startX, float startY, float endX, float endY) {
        super();
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }
}
