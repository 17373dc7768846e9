// Stand-in for the Tencent GDT ads SDK (not served here): a plain banner view that gets no ad and
// reports it to its listener.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    /** Error code reported when there is no ad to fill the slot. */
    public static final int NO_AD = 501;

    private BannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    public void setShowClose(boolean showClose) {
        // no ad is shown, so there is no close button
    }

    public void setRefresh(int seconds) {
        // no ad is shown, so nothing refreshes
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(NO_AD);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
