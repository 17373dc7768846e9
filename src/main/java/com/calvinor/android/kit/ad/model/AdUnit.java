/*
 * Plain data holder for one ad: image, redirect link, text and type.
 */
package com.calvinor.android.kit.ad.model;

public final class AdUnit {

    public String imageUrl;
    public String redirectUrl;
    public String text;
    public int type;

}
