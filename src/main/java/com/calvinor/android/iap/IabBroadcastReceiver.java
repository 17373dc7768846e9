package com.calvinor.android.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.billing.PURCHASES_UPDATED, which Google Play sends when purchases
 * change outside the app, and tells its listener so it can check purchases again.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * Told when purchases were updated.
     */
    public interface a {
        void b_();
    }

    private final a listener;

    public IabBroadcastReceiver(a listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.b_();
        }
    }
}
