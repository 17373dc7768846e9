package com.calvinor.android.kit.ad;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * One interstitial of a slot, loaded by an InterstitialManager; ad is the network's ad object once
 * it is ready.
 */
public final class InterstitialAdHolder implements AdCallback {

    public final WeakReference<Activity> activityRef;
    public Object ad;
    private final InterstitialAdListener listener;
    private final InterstitialManager manager;

    public InterstitialAdHolder(Activity activity, String slot, InterstitialAdListener listener) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.listener = listener;
        this.manager = new InterstitialManager(activity, slot, this);
    }

    public final boolean isLoaded() {
        return manager.isLoaded();
    }

    @Override
    public void onAdReady(InterstitialManager manager) {
        ad = manager.ad;
        listener.onAdLoaded(this);
    }

    @Override
    public void onAdShown() {
        listener.onInactive();
    }

    @Override
    public void onAdClosed() {
        listener.onActive();
    }

}
