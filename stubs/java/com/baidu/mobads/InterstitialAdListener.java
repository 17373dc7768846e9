// Stand-in for the Baidu mobads SDK (not served here): interstitial listener, the calls
// InterstitialManager implements.
package com.baidu.mobads;

public interface InterstitialAdListener {

    void onAdReady();

    void onAdPresent();

    void onAdClick(InterstitialAd ad);

    void onAdDismissed();

    void onAdFailed(String reason);
}
