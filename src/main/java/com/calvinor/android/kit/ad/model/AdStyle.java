/*
 * Carries text and background colour channels, a refresh interval, a location flag and a timeout
 * as public fields.
 */
package com.calvinor.android.kit.ad.model;

/**
 * Display settings with defaults: white text, 30-second refresh.
 */
public final class AdStyle {

    public int textRed = 255;
    public int textGreen = 255;
    public int textBlue = 255;
    public int textAlpha = 1;
    public int bgRed = 0;

    public int bgGreen = 0;
    public int bgBlue = 0;
    public int bgAlpha = 1;

    public int refreshSeconds = 30;
    public int locationOn = 0;

    public long timeout = 0;


}
