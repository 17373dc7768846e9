/*
 * Maps each help-screen row to an action: opening the help activity, opening the app's web page in
 * a viewer, opening the publisher page, sending feedback, or sharing the app as plain text through
 * a chooser. Three of these actions also log an analytics event through the Application, and every
 * click still goes on to the superclass.
 */
package com.calvinor.android.smartstock.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.HelpActivity;
import com.calvinor.android.smartstockcn.R;

public class PrefHelpFragment extends PrefBaseFragment {

    Preference helpPreference;
    Preference checkUpdatePreference;
    Preference feedbackPreference;
    Preference sharePreference;
    Preference moreAppsPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_help);

        moreAppsPreference = findPreference("__MORE_APP");
        helpPreference = findPreference("__HELP");
        sharePreference = findPreference("__SHARE");
        checkUpdatePreference = findPreference("__CHECK_UPDATE");
        feedbackPreference = findPreference("__FEEDBACK");
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        // With no attached activity no intent can be started, so the click is left unhandled.
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final Application application = (Application) activity.getApplication();

        if (preference == helpPreference) {
            startActivity(new Intent(activity, HelpActivity.class));
        }

        if (preference == checkUpdatePreference) {

            application.getAnalytics().trackEvent(activity, "action_check_update");

            String url = application.getWebUrl();
            // Any failure starting the viewer, such as no app able to handle the URL, is ignored.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } catch (Exception ignore) {
            }
        }

        if (preference == moreAppsPreference) {
            application.getAnalytics().trackEvent(activity, "action_more_apps");
            Application.openPublisherPage(activity);
        }

        if (preference == feedbackPreference) {
            application.sendFeedback(activity);
        }

        if (preference == sharePreference) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareSubject = application.getString(R.string.share_app_subject);
            // The share text is the share_app_text format filled with the app's display name and
            // then its web URL, in that order.
            String shareBody = String.format(application.getString(R.string.share_app_text), application.getDisplayName(), application.getWebUrl());
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            activity.startActivity(Intent.createChooser(sharingIntent, application.getString(R.string.share)));

            application.getAnalytics().trackEvent(application, "action_share_app");
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

}
