// Stand-in for the Baidu mobads SDK (not served here): an interstitial that gets no ad and reports
// the failure to its listener.
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placeId) {
    }

    public static void setAppSid(Context context, String sid) {
        AdView.appSid = sid;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed("no ad");
                }
            }
        });
    }

    /** No ad is ever received here. */
    public boolean isAdReady() {
        return false;
    }

    public void showAd(Activity activity) {
        // no ad, nothing to show
    }
}
