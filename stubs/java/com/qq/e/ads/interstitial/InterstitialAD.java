// Stand-in for the Tencent GDT ads SDK (not served here): an interstitial that gets no ad and
// reports it to its listener.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.banner.BannerView;

public class InterstitialAD {

    private InterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(InterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(BannerView.NO_AD);
                }
            }
        });
    }

    public void show() {
        // no ad is ever received here, so there is nothing to show
    }
}
