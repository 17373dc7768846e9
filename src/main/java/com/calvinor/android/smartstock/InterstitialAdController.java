/*
 * Decides when an interstitial ad held by an InterstitialAdHolder may be shown, and counts how
 * many controllers are created per calendar day. Both values live in the private time_track
 * preferences: the constructor updates the daily count, and showInterstitialIfReady reads and
 * writes the time of the last show. onAdLoaded marks the ad ready and shows it at once when
 * showWhenLoaded was requested. After interstitialShown is set, later calls show nothing.
 */
package com.calvinor.android.smartstock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.InterstitialAd;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.kit.ad.InterstitialAdHolder;
import com.calvinor.android.kit.ad.InterstitialAdListener;

import java.util.Calendar;

public final class InterstitialAdController implements InterstitialAdListener {
    public InterstitialAdHolder adHolder;
    public boolean allowShow;
    public boolean active;
    boolean interstitialShown;
    boolean adLoaded;
    public Context context;
    boolean showWhenLoaded;
    public InterstitialAdController(Context context, boolean showWhenLoaded) {
        super();
        active = true;
        this.context = context;
        this.showWhenLoaded = showWhenLoaded;

        SharedPreferences prefs = context.getSharedPreferences("time_track", Context.MODE_PRIVATE);
        long latestTime = prefs.getLong("activity_enter_time", 0);
        long latestCount = prefs.getLong("activity_count_today", 0);


        Calendar today = Calendar.getInstance();
        Calendar latest = Calendar.getInstance();
        latest.setTimeInMillis(latestTime);

        // The count is 1 on the first ever entry or when the stored time falls on another calendar
        // day; otherwise it is the stored count plus one. A stored count of 3 from earlier today
        // becomes 4.
        long count = latestTime == 0 ? 1 : (today.get(Calendar.DAY_OF_MONTH) == latest.get(Calendar.DAY_OF_MONTH)
                && today.get(Calendar.MONTH) == latest.get(Calendar.MONTH) && today.get(Calendar.YEAR) == latest.get(Calendar.YEAR) ?
                latestCount + 1 :
                1);

        long time = today.getTimeInMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("activity_enter_time", time);
        editor.putLong("activity_count_today", count);

        PrefsEditorUtils.apply(editor);
    }

    @Override
    public final void onAdLoaded(InterstitialAdHolder holder) {
        // Ignores callbacks for any holder other than the one currently held, and for ads that are
        // not yet loaded.
        if (adHolder == holder && holder != null && adHolder.isLoaded()) {
            if (!interstitialShown && context != null) {
                adLoaded = true;
                if (showWhenLoaded) {
                    showInterstitialIfReady();
                }
            }
        }
    }

    /**
     * Requires that this controller has not shown an ad and that one has loaded. The 150000 ms
     * spacing is measured from a time kept in shared preferences, so it applies across all
     * controllers.
     */
    public final boolean showInterstitialIfReady() {
        context.getApplicationContext();
        boolean allow = false;
        if (!interstitialShown && adLoaded && context != null) {


            long modTime = this.context.getSharedPreferences("time_track", Context.MODE_PRIVATE).getLong(
                    "interstial_show_time", 0);

            // at least 150 seconds between two interstitials
            boolean onTime = System.currentTimeMillis() - modTime >= 150000.0;
            if (onTime) {
                allow = true;
            }
        }


        boolean shown;
        if (allow) {
            InterstitialAdHolder ad = adHolder;
            Activity activity = ad.activityRef.get();
            Object adView = ad.ad;
            if (activity != null && adView != null && ad.isLoaded()) {
                // Dispatches on the concrete ad class, since each ad SDK exposes its own show
                // call.
                if (adView instanceof InterstitialAd) {
                    ((InterstitialAd) adView).show();

                } else if (adView instanceof com.baidu.mobads.InterstitialAd) {
                    ((com.baidu.mobads.InterstitialAd) adView).showAd(activity);

                } else if (adView instanceof InterstitialAD) {
                    ((InterstitialAD) adView).show();
                }
            }

            // Marked as shown and timestamped whenever the checks passed, even if no activity was
            // available and nothing was displayed; the method then returns true.
            interstitialShown = true;

            SharedPreferences prefs = this.context.getSharedPreferences("time_track", Context.MODE_PRIVATE);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("interstial_show_time", System.currentTimeMillis());
            PrefsEditorUtils.apply(edit);


            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    @Override
    public final void onActive() {
        active = true;
    }

    @Override
    public final void onInactive() {
        active = false;
    }
}
