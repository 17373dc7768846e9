/*
 * Stand-in for the Google Play in-app billing helper's purchase (Purchase): Google Play billing is
 * not served here, and the stand-in itself never creates one.
 */
package com.calvinor.android.iap;

public class Purchase {
    public final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }
}
