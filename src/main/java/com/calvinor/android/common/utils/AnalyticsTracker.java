package com.calvinor.android.common.utils;

import android.content.Context;

import java.util.Map;

/**
 * Receives screen and event reports for an analytics service.
 */
public interface AnalyticsTracker {

    void onResume(Context context);

    void onPause(Context context);

    void trackEvent(Context context, String name);

    void trackEvent(Context context, String name, Map<String, String> value);
}
