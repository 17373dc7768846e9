/*
 * Stand-in for the Google Play in-app billing helper: Google Play billing is not served here.
 * Setup succeeds, the inventory holds no purchase, and a purchase is refused.
 */
package com.calvinor.android.iap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stands in for the in-app billing helper with no billing service bound: startSetup succeeds on
 * the next main-looper turn, queryInventoryAsync hands over an empty Inventory, and the
 * constructor ignores the public key, which the real helper keeps to verify purchase signatures.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String[] RESPONSE_DESCS = ("0:OK/1:User Canceled/2:Unknown/"
            + "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/"
            + "7:Item Already Owned/8:Item not owned").split("/");

    public boolean debugLog = false;
    public boolean subscriptionsSupported = false;
    public Context context;
    public BillingService service;
    public int requestCode = -1;
    public OnIabPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;

    boolean setupDone = false;
    boolean disposed = false;
    boolean asyncInProgress = false;
    String asyncOperation = "";
    final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The billing service as the purchase flow calls it: it never hands out a buy intent.
     */
    public static final class BillingService {
        /**
         * Every request is answered with ITEM_UNAVAILABLE and no buy intent, where the real
         * service returns a pending intent for an item that is on sale.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return bundle;
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reports success to the listener later on the main thread, as the real setup does once the
     * service is bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                service = new BillingService();
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * The inventory handed to the listener holds no purchase.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
                }
            }
        });
    }

    /**
     * Only a result for the request code of a launched buy intent is billing's; since no buy
     * intent is ever handed out, such a result reports the purchase as not made.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        // Unlike the real helper, the result intent is never read: any result for the launched
        // request code reports IABHELPER_USER_CANCELLED with no purchase.
        if (purchaseListener != null) {
            purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not made."), null);
        }
        return true;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    public int getResponseCodeFromBundle(Bundle bundle) {
        Object o = bundle.get("RESPONSE_CODE");
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    /**
     * Codes of -1000 and below, such as IABHELPER_USER_CANCELLED, fall through to the
     * unknown-error text here, where the real helper gives each of them its own description.
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCS.length) {
            return RESPONSE_DESCS[code];
        }
        return code + ":Unknown IAB Helper Error";
    }

    public void logDebug(String msg) {
        if (debugLog) {
            Log.d("IabHelper", msg);
        }
    }

    public void logError(String msg) {
        Log.e("IabHelper", "In-app billing error: " + msg);
    }
}
