package com.calvinor.android.kit.ad;

/**
 * Told when an InterstitialAdHolder's ad is loaded, and when the host goes inactive (the ad is
 * shown over it) and active again (the ad is closed).
 */
public interface InterstitialAdListener {

    void onAdLoaded(InterstitialAdHolder holder);

    void onActive();

    void onInactive();

}
