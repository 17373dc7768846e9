package com.calvinor.android.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calvinor.android.common.R;

/**
 * Holds the address of the app's server: the kit_server_base_url setting, unless the "app_helper"
 * preferences hold a "base_url" value.
 */
public final class AppHelper {

    /**
     * Told when refresh finds a base URL different from the one in use.
     */
    public interface BaseUrlListener {
        void onBaseUrlChanged(String baseUrl);
    }

    public BaseUrlListener baseUrlListener;
    private final Context context;
    private String baseUrl;

    public AppHelper(Context context) {
        this.context = context;
        baseUrl = readBaseUrl();
    }

    /**
     * The configured address without a trailing '/'.
     */
    private String readBaseUrl() {
        String url = context.getSharedPreferences("app_helper", Context.MODE_PRIVATE).getString("base_url", null);
        if (TextUtils.isEmpty(url)) {
            url = context.getString(R.string.kit_server_base_url);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Base of the app metadata and ad configuration requests.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Base of the /smartstock/... requests; the same server as getBaseUrl.
     */
    public String getServerUrl() {
        return baseUrl;
    }

    /**
     * Reads the setting again and tells baseUrlListener when it changed.
     */
    public void refresh() {
        String url = readBaseUrl();
        if (!url.equals(baseUrl)) {
            baseUrl = url;
            if (baseUrlListener != null) {
                baseUrlListener.onBaseUrlChanged(url);
            }
        }
    }
}
