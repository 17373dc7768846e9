// Stand-in for the Tencent GDT ads SDK (not served here): banner listener, the calls GdtAdapter
// implements.
package com.qq.e.ads.banner;

public interface BannerADListener {

    void onADReceiv();

    void onNoAD(int errorCode);

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();

    void onADOpenOverlay();

    void onADCloseOverlay();
}
