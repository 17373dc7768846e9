/*
 * Sends the backup rows to the hosting PreferenceActivity: export and import run at once, while
 * removing backups waits for a confirmation dialog. Each action logs an analytics event just
 * before it runs, and every click then goes on to the superclass.
 */
package com.calvinor.android.smartstock.fragment;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.PreferenceActivity;
import com.calvinor.android.smartstockcn.R;

@TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
public class PrefImportExportFragment extends PrefBaseFragment {

    Preference importPreference;
    Preference exportPreference;
    Preference removeExportPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_import_export);

        importPreference = findPreference("__IMPORT");
        exportPreference = findPreference("__EXPORT");
        removeExportPreference = findPreference("__REMOVE_EXPORT");
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // The cast requires a PreferenceActivity host, whose backup methods do the actual work.
        final PreferenceActivity activity = (PreferenceActivity) getActivity();
        if(activity == null){
            return false;
        }
        final Application application = (Application) activity.getApplication();


        if (preference == exportPreference) {
            application.getAnalytics().trackEvent(activity, "action_export");
            activity.exportBackup();
        }

        if (preference == importPreference) {
            application.getAnalytics().trackEvent(activity, "action_import");
            activity.importBackup();
        }

        if (preference == removeExportPreference) {
            // The remove event is logged only on confirmation, so cancelling records nothing.
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.yousure_delete_all))
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    application.getAnalytics().trackEvent(activity, "action_remove_backups");
                                    activity.removeBackups();
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
