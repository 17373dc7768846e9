// Stand-in for the Tencent GDT ads SDK (not served here): interstitial listener, the calls
// InterstitialManager implements.
package com.qq.e.ads.interstitial;

public interface InterstitialADListener {

    void onADReceive();

    void onNoAD(int errorCode);

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();
}
