/*
 * Forwards analytics calls from the AnalyticsTracker interface to MobclickAgent through one lazily
 * created shared instance. Every method does nothing when the context is null. The pause and
 * resume calls also swallow any exception the agent throws, while the event calls let exceptions
 * pass to the caller.
 */
package com.calvinor.android.common.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.calvinor.android.common.utils.AnalyticsTracker;

import java.util.Map;

public class UmengAnalytics implements AnalyticsTracker {

    private static volatile UmengAnalytics instance = null;

    private UmengAnalytics() {
    }

    public static UmengAnalytics getInstance() {

        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock on the fast path.
        if (null == instance) {
            synchronized (UmengAnalytics.class) {
                if (null == instance) {
                    instance = new UmengAnalytics();
                }
            }
        }
        return instance;
    }

    @Override
    public final void trackEvent(final Context context, final String name) {
        if (null != context) {
            MobclickAgent.onEvent(context, name);
        }
    }

    @Override
    public final void onPause(final Context context) {
        if (null != context) {
            try {
                MobclickAgent.onPause(context);
            } catch (final Exception e) {
                // Ignore
            }
        }
    }

    @Override
    public final void onResume(final Context context) {
        if (null != context) {
            try {
                MobclickAgent.onResume(context);
            } catch (final Exception e) {
                // Ignore
            }
        }
    }

    @Override
    public final void trackEvent(Context context, String name, Map<String, String> value) {
        if (null != context) {
            MobclickAgent.onEvent(context, name, value);
        }
    }

}
