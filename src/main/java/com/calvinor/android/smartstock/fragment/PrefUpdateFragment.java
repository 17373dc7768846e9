/*
 * Lets the user edit how often quotes and the widget refresh, and the time ranges the widget may
 * limit itself to, saving every choice as strings in sharedPreferences. onStart caches the stored
 * values and shows them as summaries. A tap in onPreferenceTreeClick opens a number picker or a
 * range list built from those cached strings, and the dialog listeners write the new value back.
 * onSharedPreferenceChanged refreshes the cache and summaries and sets changed for widget-related
 * keys, which makes onStop call Widget.scheduleNextUpdate.
 */
package com.calvinor.android.smartstock.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.ui.numberpicker.NumberPickerDialog;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.activity.PreferenceActivity;
import com.calvinor.android.smartstock.model.TimeRange;
import com.calvinor.android.smartstock.ui.TimeRangeDialog;
import com.calvinor.android.smartstock.widget.Widget;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefUpdateFragment extends PrefBaseFragment {

    /**
     * The cached interval string is set in onStart and onSharedPreferenceChanged, and parsed only
     * when the picker opens, so onStart must have run before any click.
     */
    Preference dataUpdateIntervalPref;
    String dataUpdateInterval;
    /**
     * The picked number is stored as a string because every read of this key in this class uses
     * getString, and the cached copy is later fed to Integer.parseInt.
     */
    NumberPickerDialog.OnNumberSetListener dataUpdateIntervalListener = new NumberPickerDialog.OnNumberSetListener(){
        @Override
        public void onNumberSet(int i) {
            // sharedPreferences comes from the base class and is checked here because the dialog
            // can outlive the fragment's setup.
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("SYMBOL_DATA_UPDATE_INTERVAL", String.valueOf(i));
                PrefsEditorUtils.apply(editor);
            }
        }
    };

    Preference widgetDataUpdateIntervalPref;
    String widgetDataUpdateInterval;
    /**
     * This works like dataUpdateIntervalListener but writes the widget key, whose change sets the
     * changed flag and so leads to widget rescheduling.
     */
    NumberPickerDialog.OnNumberSetListener widgetDataUpdateIntervalListener = new NumberPickerDialog.OnNumberSetListener(){
        @Override
        public void onNumberSet(int i) {
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", String.valueOf(i));
                PrefsEditorUtils.apply(editor);
            }
        }
    };

    Preference widgetTimeRangePref;
    /**
     * timeRangeValue holds the raw stored range string, defaulting to the same literal used in
     * onStart and in both range listeners.
     */
    String timeRangeValue;
    CheckBoxPreference widgetDayTimePref;
    /**
     * This flag is set only by the widget interval, day-time checkbox and range keys, and onStop
     * reads it to decide whether to reschedule widget updates.
     */
    boolean changed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_update);

        // These lookups must follow addPreferencesFromResource, because the preferences only exist
        // once the XML has been inflated; the keys are the same ones the listeners write.
        widgetDataUpdateIntervalPref = findPreference("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL");
        dataUpdateIntervalPref = findPreference("SYMBOL_DATA_UPDATE_INTERVAL");
        widgetTimeRangePref = findPreference("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE");
        widgetDayTimePref = (CheckBoxPreference) findPreference("WIDGET_CHECK_ONLY_FOR_DAY_TIME");
    }

    @Override
    public void onStop() {
        super.onStop();

        Activity activity = getActivity();
        // A change to the quote interval alone leaves changed false, so leaving the screen after
        // only that edit does not reschedule the widget.
        if (changed && activity != null) {
            Widget.scheduleNextUpdate(activity);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        boolean result;
        final Activity activity = getActivity();
        // With no activity no dialog can be built, so the click is reported as unhandled and super
        // is skipped.
        if (activity == null) {
            result = false;

        } else {
            if (preference == dataUpdateIntervalPref) {
                // The cached string must parse as an int; the picker also gets 10 and 60 and the
                // seconds title, while the widget picker below gets 5 and 120.
                new NumberPickerDialog(activity, dataUpdateIntervalListener, Integer.parseInt(dataUpdateInterval), 10, 60, getString(R.string.set_interval_dialog_title_sec)).show();
            }

            if (preference == widgetDataUpdateIntervalPref) {
                new NumberPickerDialog(activity, widgetDataUpdateIntervalListener, Integer.parseInt(widgetDataUpdateInterval), 5, 120, getString(R.string.set_interval_dialog_title_sec)).show();
            }

            if (preference == widgetTimeRangePref) {
                // ranges is final because both dialog listeners capture it and change it in place
                // before merging it back into one string.
                final List<TimeRange> ranges = TimeRange.parseStringRangeList(timeRangeValue);
                List<String> descriptions = new ArrayList<String>();
                for (TimeRange range : ranges) {
                    descriptions.add(PreferenceActivity.describeTimeRange(range));
                }
                // The descriptions are built in the same order as ranges, so the item index i
                // later passed to setItems' listener is also an index into ranges.
                final String[] descrArray = descriptions.toArray(new String[descriptions.size()]);

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.time_range_list);


                // Add is offered only while fewer than two ranges exist, so this dialog never
                // takes the list past two entries.
                if (ranges.size() < 2) {
                    alert.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Adding starts from an empty TimeRange, which the range dialog fills
                            // in before onRangeChanged returns it.
                            TimeRange range = new TimeRange();
                            TimeRangeDialog.TimeRangeListener listener = new TimeRangeDialog.TimeRangeListener() {
                                @Override
                                public void onRangeChanged(TimeRange value) {
                                    if (sharedPreferences != null && activity != null && value != null) {
                                        ranges.add(value);
                                        String v = TimeRange.mergeTimeRanges(ranges);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // If merging leaves an empty string, the stored default
                                        // range string is written instead and the day-time check
                                        // is turned off, both on screen and in storage, in one
                                        // editor commit.
                                        if (StringUtils.isEmpty(v)) {
                                            v = "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0";
                                            widgetDayTimePref.setChecked(false);
                                            editor.putBoolean("WIDGET_CHECK_ONLY_FOR_DAY_TIME", false);
                                        }

                                        editor.putString("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE", v);
                                        PrefsEditorUtils.apply(editor);
                                    }
                                }
                            };

                            new TimeRangeDialog(activity, listener, range, getString(R.string.set_range)).show();
                            // The list dialog is dismissed right after the range dialog is shown,
                            // so only the range editor stays on screen.
                            dialogInterface.dismiss();
                        }
                    });
                }


                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                alert.setItems(descrArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        // An item tap edits the range at that position in place, using the same
                        // merge-and-fallback steps as Add.
                        TimeRange range = ranges.get(i);
                        TimeRangeDialog.TimeRangeListener listener = new TimeRangeDialog.TimeRangeListener() {
                            @Override
                            public void onRangeChanged(TimeRange value) {
                                if (sharedPreferences != null && activity != null) {
                                    // ranges.set keeps the list's size, so editing never changes
                                    // how many ranges are stored.
                                    ranges.set(i, value);
                                    String v = TimeRange.mergeTimeRanges(ranges);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    if (StringUtils.isEmpty(v)) {
                                        v = "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0";
                                        widgetDayTimePref.setChecked(false);
                                        editor.putBoolean("WIDGET_CHECK_ONLY_FOR_DAY_TIME", false);
                                    }

                                    editor.putString("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE", v);
                                    PrefsEditorUtils.apply(editor);
                                }
                            }
                        };

                        new TimeRangeDialog(activity, listener, range, getString(R.string.set_range)).show();
                    }
                });

                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }

            // After any dialog is shown, super still handles the click, and its answer becomes the
            // return value.
            result =  super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // There is no null check here, unlike in the listeners, so sharedPreferences must be set
        // by the base class before onStart.
        dataUpdateInterval = sharedPreferences.getString("SYMBOL_DATA_UPDATE_INTERVAL", "10");
        widgetDataUpdateInterval = sharedPreferences.getString("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", "30");

        dataUpdateIntervalPref.setSummary(dataUpdateInterval + getString(R.string.seconds));
        widgetDataUpdateIntervalPref.setSummary(widgetDataUpdateInterval + getString(R.string.seconds));

        // When nothing is stored yet, this literal default is cached and described as the summary.
        timeRangeValue = sharedPreferences.getString("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE", "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
        widgetTimeRangePref.setSummary(PreferenceActivity.describeTimeRanges(timeRangeValue));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (sharedPreferences != null) {

            // Each branch re-reads its key with the same default as onStart, so summaries stay the
            // same whether a value came from storage or from a fallback.
            if (key.equals("SYMBOL_DATA_UPDATE_INTERVAL")) {
                dataUpdateInterval = sharedPreferences.getString("SYMBOL_DATA_UPDATE_INTERVAL", "10");
                dataUpdateIntervalPref.setSummary(dataUpdateInterval + getString(R.string.seconds));
            }

            if (key.equals("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL")) {
                widgetDataUpdateInterval = sharedPreferences.getString("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", "30");
                widgetDataUpdateIntervalPref.setSummary(widgetDataUpdateInterval + getString(R.string.seconds));
                changed = true;
            }

            if (key.equals("WIDGET_CHECK_ONLY_FOR_DAY_TIME")) {
                changed = true;
            }

            if (key.equals("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE")) {
                timeRangeValue = sharedPreferences.getString("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE", "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
                widgetTimeRangePref.setSummary(PreferenceActivity.describeTimeRanges(timeRangeValue));
                changed = true;
            }
        }
    }
}
