package com.calvinor.android.kit.ad;

/**
 * Targeting shared by all banner slots.
 */
public final class AdWhirlTargeting {

    /** Comma-separated keywords describing the app's audience. */
    public static String keywords;

    public static void setKeywords(String keywords) {
        AdWhirlTargeting.keywords = keywords;
    }

}
