/*
 * Receives an interstitial's lifecycle events: ready (with its manager), shown and closed.
 */
package com.calvinor.android.kit.ad;

public interface AdCallback {

	void onAdReady(InterstitialManager manager);

	void onAdShown();

	void onAdClosed();

}
