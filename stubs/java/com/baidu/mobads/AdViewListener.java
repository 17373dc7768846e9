// Stand-in for the Baidu mobads SDK (not served here): banner listener, the calls BaiduAdapter implements.
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {

    void onAdReady(AdView adView);

    void onAdShow(JSONObject info);

    void onAdClick(JSONObject info);

    void onAdFailed(String reason);

    void onAdSwitch();
}
