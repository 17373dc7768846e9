/*
 * Stand-in for the Google Play in-app billing helper's inventory (Inventory): Google Play billing
 * is not served here, and the inventories this stand-in hands out hold no purchase.
 */
package com.calvinor.android.iap;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Never called by the stand-in itself; lets a test build an inventory that holds a purchase.
     */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }
}
