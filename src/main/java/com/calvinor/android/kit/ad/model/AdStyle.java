package com.calvinor.android.kit.ad.model;

/**
 * Display settings with defaults: white background, enabled, 30-second refresh.
 */
public final class AdStyle {

    public int bgRed = 255;
    public int bgGreen = 255;
    public int bgBlue = 255;
    public int enabled = 1;
    public int mode = 0;

    public int padding = 0;
    public int margin = 0;
    public int gravity = 1;

    public int refreshSeconds = 30;
    public int flags = 0;

    public long updatedAt = 0;


}
