/*
 * Shows the alarm settings and keeps their summaries in step with stored preferences: ringtone
 * names, the check interval in minutes and a list of daily time ranges. Clicks open dialogs (a
 * number picker, a time-range list with an editor, a delete-all confirmation) whose callbacks only
 * write SharedPreferences. The inherited change listener then refreshes the summaries and sets
 * needsAlertRefresh. onStart must run after the base class has fetched sharedPreferences, because
 * it fills checkInterval and timeRangeValue, which the dialogs later read. On stop, a changed
 * interval or range leads to AlertCenter.scheduleNextCheck.
 */
package com.calvinor.android.smartstock.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.ui.numberpicker.NumberPickerDialog;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.AlertCenter;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.PreferenceActivity;
import com.calvinor.android.smartstock.model.TimeRange;
import com.calvinor.android.smartstock.ui.TimeRangeDialog;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
public class PrefAlarmFragment extends PrefBaseFragment implements Preference.OnPreferenceChangeListener {

    Preference ringPreference;
    Preference ringPreference2;
    Preference checkIntervalPreference;
    Preference removeAllPreference;
    CheckBoxPreference onlyDayTimePreference;
    Preference dayTimeRangePreference;

    /**
     * Cached copies of the stored interval and range string, filled in onStart and on each
     * matching change; the click dialogs read these instead of querying the preferences.
     */
    String checkInterval = null;
    String timeRangeValue = null;
    /**
     * Becomes true only when the interval or range key changes while this screen listens, and
     * onStop then reschedules the alarm check.
     */
    boolean needsAlertRefresh = false;

    /**
     * Stores the picked number as a string because the interval is read back with getString; the
     * summary is updated in onSharedPreferenceChanged, not here.
     */
    NumberPickerDialog.OnNumberSetListener intervalListener = new NumberPickerDialog.OnNumberSetListener() {
        @Override
        public void onNumberSet(int selectedNumber) {
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ALARM_CHECK_INTERVAL", String.valueOf(selectedNumber));
                PrefsEditorUtils.commit(editor);
            }
        }
    };

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        // Without an attached activity no dialog can be built, so the click is reported as
        // unhandled.
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final Application application = (Application) activity.getApplication();

        if (preference == removeAllPreference) {
            // Alarms are cleared only when the user confirms; Cancel just closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.yousure_delete_all))
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    application.dataStore.clearAlarms();
                                    Toast.makeText(activity, getString(R.string.alarm_clear_done), Toast.LENGTH_SHORT).show();
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }

        if (preference == checkIntervalPreference) {
            // The picker starts at the cached interval and allows 1 to 60; parseInt relies on
            // onStart having filled checkInterval, e.g. with the default "5".
            NumberPickerDialog dialog = new NumberPickerDialog(activity, intervalListener,
                    Integer.parseInt(checkInterval), 1, 60, getString(R.string.set_interval_dialog_title_min));
            dialog.show();
        }

        if (preference == dayTimeRangePreference) {
            // Each stored range becomes one row in the same order, so a tapped row's index is also
            // its index in ranges.
            List<TimeRange> ranges = TimeRange.parseStringRangeList(timeRangeValue);
            List<String> rangeStrings = new ArrayList<String>();
            for (TimeRange range : ranges) {
                rangeStrings.add(PreferenceActivity.describeTimeRange(range));
            }

            final String[] items = rangeStrings.toArray(new String[rangeStrings.size()]);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.time_range_list);
            // Add is offered only while fewer than two ranges exist: with one range stored the
            // dialog shows Add, with two it shows only the rows and Cancel.
            if (ranges.size() < 2) {
                builder.setPositiveButton(getString(R.string.add),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A fresh TimeRange seeds the editor, and the edited result is
                                // appended to the list parsed when the range dialog opened.
                                TimeRange range = new TimeRange();
                                new TimeRangeDialog(activity, new TimeRangeDialog.TimeRangeListener() {
                                    @Override
                                    public void onRangeChanged(TimeRange range) {
                                        if (sharedPreferences != null) {
                                            if (activity != null && range != null) {
                                                ranges.add(range);
                                                // The whole list is serialised again, not just the
                                                // new range, so the stored value covers every row.
                                                String v = TimeRange.mergeTimeRanges(ranges);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                // When merging yields a blank string, the hard-coded
                                                // default is stored instead and the day-time-only
                                                // switch is turned off on screen and in storage, so
                                                // the range key never holds a blank value.
                                                if (StringUtils.isBlank(v)) {
                                                    //always make some data
                                                    v = "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0";
                                                    onlyDayTimePreference.setChecked(false);
                                                    editor.putBoolean("ALARM_CHECK_ONLY_FOR_DAY_TIME", false);
                                                }
                                                editor.putString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", v);
                                                PrefsEditorUtils.commit(editor);
                                            }
                                        }
                                    }
                                }, range, getString(R.string.set_range))
                                        .show();
                                // Closes the range list as soon as the editor opens, so only the
                                // editor stays visible.
                                dialog.dismiss();
                            }
                        });
            }
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {
                    // which is the tapped row, matching the position in ranges built above.
                    TimeRange range = ranges.get(which);
                    new TimeRangeDialog(activity, new TimeRangeDialog.TimeRangeListener() {
                        @Override
                        public void onRangeChanged(TimeRange range) {
                            if (sharedPreferences != null) {
                                if (activity != null) {
                                    // Replaces the edited row in place before serialising, with
                                    // the same blank fallback as the add path.
                                    ranges.set(which, range);
                                    String v = TimeRange.mergeTimeRanges(ranges);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    if (StringUtils.isBlank(v)) {
                                        //always make some data
                                        v = "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0";
                                        onlyDayTimePreference.setChecked(false);
                                        editor.putBoolean("ALARM_CHECK_ONLY_FOR_DAY_TIME", false);
                                    }
                                    editor.putString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", v);
                                    PrefsEditorUtils.commit(editor);
                                }
                            }
                        }
                    }, range, getString(R.string.set_range))
                            .show();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
        }

        // Every click, handled above or not, also goes to the superclass, and its result is
        // returned.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are inflated from XML first; each key looked up below is also used as a
        // SharedPreferences key elsewhere in this class.
        addPreferencesFromResource(R.xml.preference_alarm);

        ringPreference = findPreference("ALARM_RING");
        ringPreference2 = findPreference("ALARM_RING_2");
        checkIntervalPreference = findPreference("ALARM_CHECK_INTERVAL");
        removeAllPreference = findPreference("__REMOVE_ALL_ALARMS");
        dayTimeRangePreference = findPreference("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE");
        onlyDayTimePreference = (CheckBoxPreference) findPreference("ALARM_CHECK_ONLY_FOR_DAY_TIME");
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Both ringtone keys accept the new value by returning true after showing its title; any
        // other key is rejected.
        if (preference.getKey().equals("ALARM_RING")) {
            updateRingtoneSummary((String) newValue, true);
            return true;
        }

        if (preference.getKey().equals("ALARM_RING_2")) {
            updateRingtoneSummary((String) newValue, false);
            return true;
        }

        return false;
    }

    /**
     * Resolves the URI to a Ringtone and shows its title on the first or second ringtone row; any
     * failure, such as a null ringtone, is swallowed and leaves the summary unchanged.
     */
    private void updateRingtoneSummary(String uri, boolean isDefaultAlarm) {

        try {

            Context context = getActivity();
            Ringtone tone = RingtoneManager.getRingtone(context, Uri.parse(uri));
            String name = tone.getTitle(context);
            if (isDefaultAlarm) {
                ringPreference.setSummary(name);
            } else {
                ringPreference2.setSummary(name);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same lookup as updateRingtoneSummary but reads the stored URI; when no value is stored, the
     * summary is left as it was.
     */
    private void loadRingtoneSummary(boolean isDefaultAlarm) {
        String uri;
        if (isDefaultAlarm) {
            uri = sharedPreferences.getString("ALARM_RING", null);
        } else {
            uri = sharedPreferences.getString("ALARM_RING_2", null);
        }

        if (uri != null) {
            try {
                Context context = getActivity();
                Ringtone tone = RingtoneManager.getRingtone(context, Uri.parse(uri));
                String name = tone.getTitle(context);
                if (isDefaultAlarm) {
                    ringPreference.setSummary(name);
                } else {
                    ringPreference2.setSummary(name);
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onStart() {
        // super.onStart sets sharedPreferences and registers this listener, so everything below
        // depends on it running first.
        super.onStart();

        if (sharedPreferences != null) {
            checkInterval = sharedPreferences.getString("ALARM_CHECK_INTERVAL", "5");
            checkIntervalPreference.setSummary(checkInterval + getString(R.string.minutes));

            // "defaultRingtone" is a marker default; when found, it is replaced in storage by the
            // system default notification URI string, so the summaries below resolve a real
            // ringtone.
            String alarmRing1 = sharedPreferences.getString("ALARM_RING", "defaultRingtone");
            String alarmRing2 = sharedPreferences.getString("ALARM_RING_2", "defaultRingtone");

            if (alarmRing1.length() > 0 && alarmRing1.equals("defaultRingtone")) {
                Uri defaultRingTone = Settings.System.DEFAULT_NOTIFICATION_URI;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ALARM_RING", defaultRingTone.toString());
                PrefsEditorUtils.commit(editor);
            }

            if (alarmRing2.length() > 0 && alarmRing2.equals("defaultRingtone")) {
                Uri defaultRingTone = Settings.System.DEFAULT_NOTIFICATION_URI;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ALARM_RING_2", defaultRingTone.toString());
                PrefsEditorUtils.commit(editor);
            }

            loadRingtoneSummary(false); // load ALARM_RING_2 first, then ALARM_RING
            loadRingtoneSummary(true);
            // Listeners are attached after the summaries are filled, so picking a ringtone updates
            // its summary at once from the new value.
            ringPreference.setOnPreferenceChangeListener(this);
            ringPreference2.setOnPreferenceChangeListener(this);

            // Falls back to the same hard-coded range string that the dialogs store when a merge
            // comes out blank.
            timeRangeValue = sharedPreferences.getString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
            dayTimeRangePreference.setSummary(PreferenceActivity.describeTimeRanges(timeRangeValue));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Activity activity = getActivity();

        // super.onStop has already unregistered the listener; rescheduling happens only if the
        // interval or ranges changed at some point while this fragment was listening.
        if (needsAlertRefresh && activity != null) {
            AlertCenter.scheduleNextCheck(activity, false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // Each key refreshes only its own summary; interval and range are the keys that affect the
        // alarm schedule, so only they set needsAlertRefresh.
        if (sharedPreferences != null) {
            if (key.equals("ALARM_RING")) {
                loadRingtoneSummary(true);
            }

            if (key.equals("ALARM_RING_2")) {
                loadRingtoneSummary(false);
            }

            if (key.equals("ALARM_CHECK_INTERVAL")) {
                checkInterval = sharedPreferences.getString("ALARM_CHECK_INTERVAL", "5");
                checkIntervalPreference.setSummary(checkInterval + getString(R.string.minutes));
                needsAlertRefresh = true;
            }

            if (key.equals("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE")) {
                timeRangeValue = sharedPreferences.getString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
                dayTimeRangePreference.setSummary(PreferenceActivity.describeTimeRanges(timeRangeValue));
                needsAlertRefresh = true;
            }
        }
    }

}
