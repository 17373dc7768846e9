/*
 * Holds the launcher's dialog texts and the three callbacks that use them: a receiver for status
 * broadcasts, the launch-counting rate prompt and the changelog dialog's button listener. The rate
 * texts must be set before RatePromptRunnable runs, because the dialog reads them when it is
 * built. The receiver stores every status in the shared AbsApplication and passes it to the
 * activity only while showsStatus is set. The run counter and the done flag live in the default
 * shared preferences, so they persist across launches.
 */
package com.calvinor.android.common;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

/**
 * Helps the launcher screen with the rate prompt, the changelog dialog and the system messages;
 * the launcher fills in the texts and registers the receiver.
 */
public final class LauncherSupport {
    /** Launches before the rate prompt first shows, and again after "later". */
    private static final int RATE_LAUNCHES = 10;

    /**
     * Must implement StatusMessageListener whenever showsStatus is true, or the receiver's cast
     * fails.
     */
    public final Activity activity;
    public final AbsApplication application;
    /**
     * Created on the thread that builds this object, so runnables posted to it run on that
     * thread's looper.
     */
    public final Handler handler = new Handler();
    public String rateMessage;
    public String rateTitle;
    public String rateSure;
    public String rateNo;
    public String rateLater;
    public String changelogTitle;
    /**
     * Gates only the call to showStatus; the received status is stored in the application either
     * way.
     */
    public boolean showsStatus;
    public BroadcastReceiver systemMessageReceiver;

    public LauncherSupport(Activity activity) {
        this.activity = activity;
        // Throws ClassCastException if the app's application class is not an AbsApplication.
        this.application = (AbsApplication) activity.getApplication();
    }

    public final class ChangelogDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The changelog dialog keeps no state, so closing it is all a click needs to do.
            dialog.dismiss();
        }
    }

    /**
     * Hands each system message broadcast by SystemMessageService to the launcher, if it shows
     * them.
     */
    public final class SystemMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras give a StatusMessage with null texts and versionCode 0 instead of
            // failing.
            StatusMessage status = StatusMessage.fromBundle(intent.getExtras());
            // Stored before the checks, so a screen opened later can still read it when this one
            // is finishing or hides status.
            application.statusMessage = status;
            if (showsStatus && !activity.isFinishing()) {
                ((StatusMessageListener) activity).showStatus(status);
            }
        }
    }

    /**
     * Counts launches and asks for a rating once enough have passed; "later" starts the count
     * again, "no" and "rate" end the prompts.
     */
    public final class RatePromptRunnable implements Runnable {
        @Override
        public void run() {
            // The runnable can run after the launcher has begun finishing, and a dialog must not
            // be shown on a closing window.
            if (activity.isFinishing()) {
                return;
            }
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (prefs.getBoolean("KEY_RATE_DONE", false)) {
                return;
            }
            // Each run counts as one launch: on the 9th, 9 is stored and nothing shows; on the
            // 10th, 10 is not below RATE_LAUNCHES, so the counter resets and the dialog appears.
            int launches = prefs.getInt("KEY_RATE_LAUNCHES", 0) + 1;
            if (launches < RATE_LAUNCHES) {
                PrefsEditorUtils.apply(prefs.edit().putInt("KEY_RATE_LAUNCHES", launches));
                return;
            }
            // Reset before the dialog shows, so "later", the back key or any other dismissal
            // starts a fresh count of ten launches.
            PrefsEditorUtils.apply(prefs.edit().putInt("KEY_RATE_LAUNCHES", 0));
            new AlertDialog.Builder(activity).setTitle(rateTitle).setMessage(rateMessage)
                    .setPositiveButton(rateSure, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Marked done before the market opens, so the prompt ends even when no
                            // app can handle the market link and the exception is caught below.
                            PrefsEditorUtils.apply(prefs.edit().putBoolean("KEY_RATE_DONE", true));
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    })
                    .setNegativeButton(rateNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PrefsEditorUtils.apply(prefs.edit().putBoolean("KEY_RATE_DONE", true));
                        }
                    })
                    .setNeutralButton(rateLater, null)
                    .show();
        }
    }
}
