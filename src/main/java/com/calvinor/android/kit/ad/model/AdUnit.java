package com.calvinor.android.kit.ad.model;

/**
 * Plain holder for one ad entry; fields are public and unchecked.
 */
public final class AdUnit {

    public String key;
    public String title;
    public String url;
    public int type;

}
