/*
 * Shows and edits the app's settings screen. When preference headers are not in use, it loads
 * several preference XML files into one list, reads the stored values into cached fields and
 * writes readable summaries next to each item. Clicking an action item runs one of these: clearing
 * history, importing, exporting or removing backups, clearing alarms, opening help, picking an
 * interval with a number picker, or editing day-time ranges in dialogs. Every edit is written to
 * the default SharedPreferences, and onSharedPreferenceChanged, registered only while resumed,
 * then refreshes the cached values and summaries and marks alarm or widget settings as changed.
 * When the screen stops after an alarm setting changed, the next alert check is rescheduled.
 */
package com.calvinor.android.smartstock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.ui.numberpicker.NumberPickerDialog;
import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.AlertCenter;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.CacheManager;
import com.calvinor.android.smartstock.DataManager;
import com.calvinor.android.smartstock.BackupNameFilter;
import com.calvinor.android.smartstock.NewestFirstComparator;
import com.calvinor.android.smartstock.SelectedIndexListener;
import com.calvinor.android.smartstock.ImportClickListener;
import com.calvinor.android.smartstock.ExportThread;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.ThemeApplier;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.TimeRange;
import com.calvinor.android.smartstock.ui.TimeRangeDialog;
import com.calvinor.android.smartstock.utils.BackupFiles;
import com.calvinor.android.smartstockcn.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as both the screen and the listener for its own preference changes; most fields below are
 * filled in onCreate only when hasHeaders is false, and the click and change handlers use them.
 */
public class PreferenceActivity extends com.calvinor.android.common.PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	/**
	 * Default SharedPreferences of this context, read by every summary refresh and written by the
	 * number picker and time range callbacks.
	 */
	SharedPreferences sharedPrefs;
	/**
	 * Set when an alarm range or the alarm interval changes; onStop reads it to decide whether to
	 * reschedule the alert check.
	 */
	boolean alarmSettingsChanged;
	boolean widgetSettingsChanged;
	Preference backgroundPref;
	Preference fontPref;
	Preference colorPref;
	Preference clearSearchPref;
	Preference clearRecentPref;
	Preference alarmRingPref;
	Preference alarmRing2Pref;
	Preference alarmIntervalPref;
	Preference widgetIntervalPref;
	Preference importPref;
	Preference exportPref;
	Preference removeExportPref;
	Preference removeAlarmsPref;
	Preference helpPref;
	Preference symbolIntervalPref;
	CheckBoxPreference widgetDayTimeCheckBox;
	Preference alarmDayTimePref;
	CheckBoxPreference alarmDayTimeCheckBox;
	/**
	 * Cached stored range strings, kept current by onSharedPreferenceChanged; they seed both the
	 * range list dialogs and the summaries.
	 */
	String alarmDayTimeRange;
	String widgetDayTimeRange;

	Preference widgetDayTimePref;
	/**
	 * Interval values kept as the strings stored in preferences; onPreferenceTreeClick parses them
	 * with Integer.parseInt to seed the pickers.
	 */
	String symbolIntervalValue;
	String alarmIntervalValue;
	String widgetIntervalValue;
	/**
	 * True only when reflection found header support and the reflected hasHeaders call returned
	 * true; it decides whether the single list is built and whether the change listener is
	 * registered.
	 */
	boolean hasHeaders;

	/**
	 * Set only when the XML defines LAUNCHER_ITEMS, so it can stay null and the change handler
	 * checks it first.
	 */
	ListPreference launcherItems;

	/**
	 * Same object as the application's dataStore, assigned in onCreate and handed to the backup
	 * filter, the comparator and the import listeners.
	 */
	private DataManager dataManager;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// remove action bar shadow
		ActionBar actionBar = getDelegate().getSupportActionBar();
		// The support action bar is null when the theme provides none, and then none of these
		// settings are applied; the two up flags show the home arrow.
		if (actionBar != null) {
			actionBar.setElevation(0);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The preference is compared by identity with the fields found in onCreate, and each
		// branch is a separate if; the superclass handler runs after whichever branch matched.
		Application application = (Application) getApplication();
		if (preference == clearSearchPref) {
			clearSearchHistory();
		}

		if (preference == clearRecentPref) {
			clearRecentHistory();
		}

		if (preference == exportPref) {
			// Export, import and backup removal are each reported to analytics before the action
			// starts.
			application.getAnalytics().trackEvent(this, "action_export");
			exportBackup();
		}

		if (preference == importPref) {
			application.getAnalytics().trackEvent(this, "action_import");
			importBackup();
		}

		if (preference == removeExportPref) {
			application.getAnalytics().trackEvent(this, "action_remove_backups");
			removeBackups();
		}

		if (preference == removeAlarmsPref) {
			((Application) getApplication()).dataStore.clearAlarms();
			Toast.makeText(this, getString(R.string.alarm_clear_done), Toast.LENGTH_SHORT).show();
		}

		if (preference == alarmIntervalPref) {
			// The picker starts at the cached value and allows 1 to 60 minutes; its listener
			// stores the pick, which returns through onSharedPreferenceChanged to update the
			// summary.
			int value = Integer.parseInt(alarmIntervalValue);
			NumberPickerDialog dialog = new NumberPickerDialog(this, alarmIntervalListener, value, 1, 60,
					getString(R.string.set_interval_dialog_title_min));
			dialog.show();
		}

		if (preference == symbolIntervalPref) {
			// The symbol refresh picker spans 10 to 60 seconds, and the stored default is 10.
			int value = Integer.parseInt(symbolIntervalValue);
			NumberPickerDialog dialog = new NumberPickerDialog(this, symbolIntervalListener, value, 10, 60,
					getString(R.string.set_interval_dialog_title_sec));
			dialog.show();
		}

		if (preference == widgetIntervalPref) {
			// The widget refresh picker spans 5 to 120 seconds, and the stored default is 30.
			int value = Integer.parseInt(widgetIntervalValue);
			NumberPickerDialog dialog = new NumberPickerDialog(this, widgetIntervalListener, value, 5, 120,
					getString(R.string.set_interval_dialog_title_sec));
			dialog.show();
		}

		if (preference == helpPref) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		}

		if (preference == widgetDayTimePref) {
			// Parses the cached range string into a list that the dialog callbacks below change in
			// place; each range becomes one label built by describeTimeRange.
			final List<TimeRange> timeRanges = TimeRange.parseStringRangeList(widgetDayTimeRange);
			List<String> labelList = new ArrayList<String>();
			for (TimeRange timeRange : timeRanges) {
				labelList.add(describeTimeRange(timeRange));
			}
			// The labels keep the list's order, so the index a tap reports maps straight back into
			// timeRanges.
			String[] labels = labelList.toArray(new String[labelList.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.time_range_list);
			// The Add button appears only while fewer than two ranges exist, so adding from this
			// dialog stops at two; with no ranges, only Add and Cancel are shown.
			if (timeRanges.size() < 2) {
				final Activity activity = this;
				builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TimeRange timeRange = new TimeRange();
						TimeRangeDialog timeRangeDialog = new TimeRangeDialog(activity,
								new TimeRangeDialog.TimeRangeListener() {
									@Override
									public void onRangeChanged(TimeRange timeRange) {
										// A null range is ignored, leaving the stored value as it
										// was.
										if (sharedPrefs == null || activity == null || timeRange == null) {
											return;
										}
										timeRanges.add(timeRange);
										// The ranges are merged back into one string; if the merge
										// comes out empty, the default range string is stored
										// instead and the day-time check box is cleared both on
										// screen and in preferences.
										String value = TimeRange.mergeTimeRanges(timeRanges);
										SharedPreferences.Editor editor = sharedPrefs.edit();
										if (StringUtils.isEmpty(value)) {
											value = "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0";
											widgetDayTimeCheckBox.setChecked(false);
											editor.putBoolean("WIDGET_CHECK_ONLY_FOR_DAY_TIME", false);
										}
										// Storing this key fires onSharedPreferenceChanged while
										// the screen is resumed, which reloads widgetDayTimeRange
										// and its summary.
										editor.putString("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE", value);
										PrefsEditorUtils.apply(editor);
									}
								}, timeRange, getString(R.string.set_range));
						timeRangeDialog.show();
						dialog.dismiss();
					}
				});
			}
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			final Activity activity = this;

			builder.setItems(labels, new DialogInterface.OnClickListener() {
				// Tapping a label opens the range dialog on that entry; the final index lets the
				// callback replace exactly that slot before merging.
				public void onClick(DialogInterface dialog, final int which) {
					TimeRange timeRange = timeRanges.get(which);
					final TimeRangeDialog timeRangeDialog = new TimeRangeDialog(activity,
							new TimeRangeDialog.TimeRangeListener() {
								@Override
								public void onRangeChanged(TimeRange timeRange) {
									if (sharedPrefs == null || activity == null) {
										return;
									}
									timeRanges.set(which, timeRange);
									String value = TimeRange.mergeTimeRanges(timeRanges);
									SharedPreferences.Editor editor = sharedPrefs.edit();
									if (StringUtils.isEmpty(value)) {
										value = "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0";
										widgetDayTimeCheckBox.setChecked(false);
										editor.putBoolean("WIDGET_CHECK_ONLY_FOR_DAY_TIME", false);
									}
									editor.putString("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE", value);
									PrefsEditorUtils.apply(editor);
								}
							}, timeRange, getString(R.string.set_range));
					timeRangeDialog.show();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		if (preference == alarmDayTimePref) {
			// Same flow as the widget branch, but it reads and writes the alarm range keys and the
			// alarm check box; a stored change here also sets alarmSettingsChanged through
			// onSharedPreferenceChanged.
			final List<TimeRange> timeRanges = TimeRange.parseStringRangeList(alarmDayTimeRange);
			List<String> labelList = new ArrayList<String>();
			for (TimeRange timeRange : timeRanges) {
				labelList.add(describeTimeRange(timeRange));
			}
			String[] labels = labelList.toArray(new String[labelList.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.time_range_list);
			if (timeRanges.size() < 2) {
				final Activity activity = this;
				builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TimeRange timeRange = new TimeRange();
						TimeRangeDialog timeRangeDialog = new TimeRangeDialog(activity,
								new TimeRangeDialog.TimeRangeListener() {
									@Override
									public void onRangeChanged(TimeRange timeRange) {
										if (sharedPrefs == null || activity == null || timeRange == null) {
											return;
										}
										timeRanges.add(timeRange);
										String value = TimeRange.mergeTimeRanges(timeRanges);
										SharedPreferences.Editor editor = sharedPrefs.edit();
										if (StringUtils.isEmpty(value)) {
											value = "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0";
											alarmDayTimeCheckBox.setChecked(false);
											editor.putBoolean("ALARM_CHECK_ONLY_FOR_DAY_TIME", false);
										}
										editor.putString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", value);
										PrefsEditorUtils.apply(editor);
									}
								}, timeRange, getString(R.string.set_range));
						timeRangeDialog.show();
						dialog.dismiss();
					}
				});
			}
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			final Activity activity = this;
			builder.setItems(labels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int which) {
					TimeRange timeRange = timeRanges.get(which);
					final TimeRangeDialog timeRangeDialog = new TimeRangeDialog(activity,
							new TimeRangeDialog.TimeRangeListener() {
								@Override
								public void onRangeChanged(TimeRange timeRange) {
									if (sharedPrefs == null || activity == null) {
										return;
									}
									timeRanges.set(which, timeRange);
									String value = TimeRange.mergeTimeRanges(timeRanges);
									SharedPreferences.Editor editor = sharedPrefs.edit();
									if (StringUtils.isEmpty(value)) {
										value = "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0";
										alarmDayTimeCheckBox.setChecked(false);
										editor.putBoolean("ALARM_CHECK_ONLY_FOR_DAY_TIME", false);
									}
									editor.putString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE", value);
									PrefsEditorUtils.apply(editor);
								}
							}, timeRange, getString(R.string.set_range));
					timeRangeDialog.show();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * sharedPrefs is read only when a number is set, and onCreate has assigned it by then; the
	 * number is stored as a string because every reader uses getString followed by parseInt.
	 */
	NumberPickerDialog.OnNumberSetListener symbolIntervalListener = new NumberPickerDialog.OnNumberSetListener() {
		@Override
		public void onNumberSet(int number) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("SYMBOL_DATA_UPDATE_INTERVAL", String.valueOf(number));
			PrefsEditorUtils.apply(editor);
		}
	};

	/**
	 * Stores the widget refresh interval in seconds as a string.
	 */
	NumberPickerDialog.OnNumberSetListener widgetIntervalListener = new NumberPickerDialog.OnNumberSetListener() {
		@Override
		public void onNumberSet(int number) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", String.valueOf(number));
			PrefsEditorUtils.apply(editor);
		}
	};

	/**
	 * Stores the alarm check interval in minutes as a string.
	 */
	NumberPickerDialog.OnNumberSetListener alarmIntervalListener = new NumberPickerDialog.OnNumberSetListener() {
		@Override
		public void onNumberSet(int number) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("ALARM_CHECK_INTERVAL", String.valueOf(number));
			PrefsEditorUtils.apply(editor);
		}
	};

	/**
	 * Deletes the exported backup files.
	 */
	public final void removeBackups() {
		DataManager ds = dataManager;
		File externalDir = null;
		// A failure to locate the backup directory is swallowed and treated like an unwritable
		// directory, which leads to the error message.
		try {
			externalDir = BackupFiles.getBackupDir(this);
		} catch (Exception ignored) {
		}
		if (externalDir != null && externalDir.canWrite()) {
			// Only files accepted by BackupNameFilter are deleted; the success message shows
			// whenever the directory is writable, whatever each delete returns.
			File[] files = externalDir.listFiles(new BackupNameFilter(ds));
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			DataManager.showMessage(this, getString(R.string.remove_exports_ok));
		} else {
			DataManager.showMessage(this, getString(R.string.remove_exports_error_file_not_available));
		}
	}

	/**
	 * Lists the backups for the user to choose from; pressing OK hands the chosen index and the
	 * file array to ImportClickListener.
	 */
	public final void importBackup() {
		DataManager ds = dataManager;
		File externalDir = null;
		try {
			externalDir = BackupFiles.getBackupDir(this);
		} catch (Exception ignored) {
		}
		if (externalDir != null && externalDir.canWrite()) {
			File[] files = externalDir.listFiles(new BackupNameFilter(ds));
			// listFiles returns null when the directory cannot be read; both that case and an
			// empty listing get the no-export message, which differs from the missing-directory
			// message, and both are formatted with the package name.
			if (files != null && files.length != 0) {
				// The files are sorted with NewestFirstComparator, and index 0, the first in that
				// order, is preselected.
				Arrays.sort(files, new NewestFirstComparator(ds));
				String[] names = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					names[i] = files[i].getName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.set_import));
				// selectedIndex is reset before each dialog so the preselected row and the stored
				// index agree; the selection listener and ImportClickListener both receive the
				// DataManager that holds it.
				ds.selectedIndex = 0;
				builder.setSingleChoiceItems(names, ds.selectedIndex, new SelectedIndexListener(ds));
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.setPositiveButton(getString(R.string.ok), new ImportClickListener(ds, this, files));
				builder.show();
			} else {
				DataManager.showMessage(this,
						String.format(getString(R.string.import_error_file_no_exported), getPackageName()));
			}
		} else {
			DataManager.showMessage(this,
					String.format(getString(R.string.import_error_file_not_available), getPackageName()));
		}
	}

	public final void exportBackup() {
		DataManager ds = dataManager;
		// Shows a progress dialog that cannot be cancelled and runs the export on an ExportThread;
		// the Handler is created on the calling thread, so it is bound to that thread's looper,
		// and it is passed to the thread with the dialog.
		ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.set_export) + " .....", true);
		progress.setCancelable(false);
		Handler handler = new Handler();
		Thread t = new ExportThread(ds, handler, this, progress);
		t.start();
	}

	/**
	 * Looked up by reflection in onCreate; they stay null when the methods are absent, which makes
	 * checkHeaderSupport return false.
	 */
	protected Method headersLoader = null;
	protected Method hasHeadersMethod = null;

	private boolean checkHeaderSupport() {
		// Header mode needs both methods and at least Honeycomb; the reflected hasHeaders call
		// then decides, and any invocation failure counts as no headers.
		if (hasHeadersMethod == null || headersLoader == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}
		try {
			return (Boolean) hasHeadersMethod.invoke(this);
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBuildHeaders(List<Header> target) {
		try {
			// Loads the header list from R.xml.preferences_headers through the reflected loader;
			// if the loader is missing or fails, the exception is dropped and target is left
			// unchanged.
			headersLoader.invoke(this, R.xml.preferences_headers, target);
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// getMethod finds public methods, inherited ones included; the lookups are done first
			// so they are ready before super.onCreate, where header building can begin.
			headersLoader = getClass().getMethod("loadHeadersFromResource", new Class<?>[] { int.class, List.class });
			hasHeadersMethod = getClass().getMethod("hasHeaders");
		} catch (NoSuchMethodException e) {
		}
		Application application = (Application) getApplication();
		dataManager = application.dataStore;
		// The theme is applied before super.onCreate so the views created there use it.
		ThemeApplier.applyTheme(this);
		super.onCreate(savedInstanceState);

		alarmSettingsChanged = false;
		// The title joins the app name and the installed version name.
		setTitle(application.getString(R.string.app_name) + " "
				+ AppInfoUtils.getVersionName(application));
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Evaluated once; onResume, onPause and the rest of onCreate all branch on this cached
		// result.
		hasHeaders = checkHeaderSupport();

		if (!hasHeaders) {
			addPreferencesFromResource(R.xml.preference_appearance);
			addPreferencesFromResource(R.xml.preference_update);
			addPreferencesFromResource(R.xml.preference_alarm);
			// The news section is added only for the international edition.
			if (Edition.isInterEdition(this)) {
				addPreferencesFromResource(R.xml.preference_news);
			}
			addPreferencesFromResource(R.xml.preference_import_export);
			addPreferencesFromResource(R.xml.preference_help);

			backgroundPref = findPreference("BACKGROUND");
			fontPref = findPreference("FONT");
			colorPref = findPreference("COLOR");
			clearSearchPref = findPreference("CLEAR_SEARCH_HISTORY");
			clearRecentPref = findPreference("CLEAR_RECENT_HISTORY");
			alarmRingPref = findPreference("ALARM_RING");
			alarmRing2Pref = findPreference("ALARM_RING_2");
			alarmIntervalPref = findPreference("ALARM_CHECK_INTERVAL");
			removeAlarmsPref = findPreference("__REMOVE_ALL_ALARMS");
			importPref = findPreference("__IMPORT");
			exportPref = findPreference("__EXPORT");
			removeExportPref = findPreference("__REMOVE_EXPORT");
			helpPref = findPreference("__HELP");
			widgetIntervalPref = findPreference("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL");
			symbolIntervalPref = findPreference("SYMBOL_DATA_UPDATE_INTERVAL");
			// These defaults, 10 and 30 seconds and 5 minutes, match the ones used again in
			// onSharedPreferenceChanged.
			symbolIntervalValue = sharedPrefs.getString("SYMBOL_DATA_UPDATE_INTERVAL", "10");
			widgetIntervalValue = sharedPrefs.getString("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", "30");
			alarmIntervalValue = sharedPrefs.getString("ALARM_CHECK_INTERVAL", "5");
			alarmDayTimePref = findPreference("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE");
			alarmDayTimeCheckBox = (CheckBoxPreference) findPreference("ALARM_CHECK_ONLY_FOR_DAY_TIME");
			widgetDayTimePref = findPreference("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE");
			widgetDayTimeCheckBox = (CheckBoxPreference) findPreference("WIDGET_CHECK_ONLY_FOR_DAY_TIME");
			// Missing range keys fall back to the default range string, which is also what the
			// range dialogs store when a merge comes out empty.
			widgetDayTimeRange = sharedPrefs.getString("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE",
					"1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
			widgetDayTimePref.setSummary(describeTimeRanges(widgetDayTimeRange));
			alarmDayTimeRange = sharedPrefs.getString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE",
					"1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
			alarmDayTimePref.setSummary(describeTimeRanges(alarmDayTimeRange));
			alarmIntervalPref.setSummary(alarmIntervalValue + getString(R.string.minutes));
			symbolIntervalPref.setSummary(symbolIntervalValue + getString(R.string.seconds));
			widgetIntervalPref.setSummary(widgetIntervalValue + getString(R.string.seconds));

			String[] entriesFont = getResources().getStringArray(R.array.entries_font);
			// The stored value is an index into the entries array: a stored "2" shows
			// entries_font[2], and a missing key shows the first entry.
			fontPref.setSummary(entriesFont[Integer.parseInt(sharedPrefs.getString("FONT", "0"))]);

			String[] entriesBackground = getResources().getStringArray(R.array.entries_background);
			backgroundPref.setSummary(entriesBackground[Integer.parseInt(sharedPrefs.getString(
					"BACKGROUND", "0"))]);

			String[] entriesColor = getResources().getStringArray(R.array.entries_color);
			colorPref.setSummary(entriesColor[Integer.parseInt(sharedPrefs.getString("COLOR", "0"))]);

			// The placeholder defaultRingtone, which is also the value used when the key is
			// missing, is replaced by the system default notification URI and committed at once,
			// before the summaries are read.
			String alarmRingUriStr = sharedPrefs.getString("ALARM_RING", "defaultRingtone");
			String alarmRingUri2Str = sharedPrefs.getString("ALARM_RING_2", "defaultRingtone");
			if (alarmRingUriStr.length() > 0 && alarmRingUriStr.equals("defaultRingtone")) {
				Uri alarmRingUri = Settings.System.DEFAULT_NOTIFICATION_URI;
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("ALARM_RING", alarmRingUri.toString());
				editor.commit();
			}
			if (alarmRingUri2Str.length() > 0 && alarmRingUri2Str.equals("defaultRingtone")) {
				Uri alarmRingUri = Settings.System.DEFAULT_NOTIFICATION_URI;
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("ALARM_RING_2", alarmRingUri.toString());
				editor.commit();
			}
			refreshRingtoneSummary(false);
			refreshRingtoneSummary(true);
			// These two preferences pass their pending value to onPreferenceChange, which sets the
			// summary before the value is stored.
			alarmRingPref.setOnPreferenceChangeListener(this);
			alarmRing2Pref.setOnPreferenceChangeListener(this);

			// When the launcher list exists, its choices are rebuilt from every position in every
			// portfolio.
			launcherItems = (ListPreference) findPreference("LAUNCHER_ITEMS");
			if (launcherItems != null) {
				String launcherItemsValue = sharedPrefs.getString("LAUNCHER_ITEMS", "");
				launcherItems.setSummary(launcherItemsValue);
				launcherItems.setValue(launcherItemsValue);
				List<PortfolioV2> portfolios = application.dataStore.getPortfolios();
				// A set collects symbol and name pairs; whether a stock held in several portfolios
				// appears once depends on how SN defines equals and hashCode.
				Set<SN> sns = new HashSet<SN>();
				for (PortfolioV2 portfolio : portfolios) {
					List<PositionV2> positions = portfolio.getPositions();
					for (PositionV2 position : positions) {
						sns.add(new SN(position.getSymbol(), position.getName()));
					}
				}
				String[] entries = new String[sns.size()];
				String[] entryValues = new String[sns.size()];
				int i = 0;
				// Entries show the name and values store symbol and name joined by " | ", so
				// symbol ABC with name Alpha is stored as "ABC | Alpha"; order follows the set's
				// iteration, not the portfolios.
				for (SN sn : sns) {
					entries[i] = sn.name;
					entryValues[i] = sn.symbol + " | " + sn.name;
					i++;
				}
				launcherItems.setEntries(entries);
				launcherItems.setEntryValues(entryValues);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered only in single-list mode, where the preference screen and
		// summary fields exist, and only while resumed; onPause removes it again.
		if (!hasHeaders) {
			PreferenceScreen ps = getPreferenceScreen();
			SharedPreferences sp = ps.getSharedPreferences();
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!hasHeaders) {
			PreferenceScreen ps = getPreferenceScreen();
			SharedPreferences sp = ps.getSharedPreferences();
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	// Shows the title of the given ringtone as the summary of the matching
	// alarm ring preference.
	private void updateRingtoneSummary(String alarmUri, boolean alaramRing1) {
		// Any exception, including the one raised when getRingtone returns null for an unknown
		// URI, is swallowed and leaves the summary unchanged.
		try {
			Ringtone ringTone = RingtoneManager.getRingtone(this, Uri.parse(alarmUri));
			String ringToneTitle = ringTone.getTitle(this);

			if (alaramRing1) {
				alarmRingPref.setSummary(ringToneTitle);
			} else {
				alarmRing2Pref.setSummary(ringToneTitle);
			}
		} catch (Exception ignored) {
		}
	}

	// Refreshes the alarm ring summary from the stored preference value.
	private void refreshRingtoneSummary(boolean alaramRing1) {
		// A true flag reads ALARM_RING, otherwise ALARM_RING_2; a missing key leaves the summary
		// as it was.
		String alarmUriStr = sharedPrefs.getString(alaramRing1 ? "ALARM_RING" : "ALARM_RING_2", null);
		if (alarmUriStr != null) {
			try {
				Ringtone ringTone = RingtoneManager.getRingtone(this, Uri.parse(alarmUriStr));
				String ringToneTitle = ringTone.getTitle(this);

				if (alaramRing1) {
					alarmRingPref.setSummary(ringToneTitle);
				} else {
					alarmRing2Pref.setSummary(ringToneTitle);
				}
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Rescheduling happens once when the screen stops, covering any number of alarm range or
		// interval edits made while it was shown.
		if (alarmSettingsChanged) {
			AlertCenter.scheduleNextCheck(this, false);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Each key refreshes its cached field and summary; the alarm range and interval keys also
		// set alarmSettingsChanged, and the widget range and widget interval keys set
		// widgetSettingsChanged.
		if (key.equals("LAUNCHER_ITEMS") && launcherItems != null) {
			// The summary shows the raw stored value, for example "ABC | Alpha", not only the
			// name.
			String launcherItemsValue = sharedPrefs.getString("LAUNCHER_ITEMS", "");
			launcherItems.setSummary(launcherItemsValue);
		}
		if (key.equals("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE")) {
			alarmDayTimeRange = sharedPrefs.getString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE",
					"1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
			alarmDayTimePref.setSummary(describeTimeRanges(alarmDayTimeRange));
			alarmSettingsChanged = true;
		}
		if (key.equals("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE")) {
			widgetDayTimeRange = sharedPrefs.getString("WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE",
					"1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
			widgetDayTimePref.setSummary(describeTimeRanges(widgetDayTimeRange));
			widgetSettingsChanged = true;
		}
		if (key.equals("ALARM_RING")) {
			// Ring keys arrive here after the value is stored, and earlier through
			// onPreferenceChange as well.
			refreshRingtoneSummary(true);
		}
		if (key.equals("ALARM_RING_2")) {
			refreshRingtoneSummary(false);
		}
		if (key.equals("ALARM_CHECK_INTERVAL")) {
			alarmIntervalValue = sharedPrefs.getString("ALARM_CHECK_INTERVAL", "5");
			alarmIntervalPref.setSummary(alarmIntervalValue + getString(R.string.minutes));
			alarmSettingsChanged = true;
		}
		if (key.equals("SYMBOL_DATA_UPDATE_INTERVAL")) {
			symbolIntervalValue = sharedPrefs.getString("SYMBOL_DATA_UPDATE_INTERVAL", "10");
			symbolIntervalPref.setSummary(symbolIntervalValue + getString(R.string.seconds));
		}
		if (key.equals("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL")) {
			widgetIntervalValue = sharedPrefs.getString("WIDGET_SYMBOL_DATA_UPDATE_INTERVAL", "30");
			widgetIntervalPref.setSummary(widgetIntervalValue + getString(R.string.seconds));
			widgetSettingsChanged = true;
		}
		if (key.equals("FONT")) {
			String[] entriesValue = getResources().getStringArray(R.array.entries_font);
			fontPref.setSummary(entriesValue[Integer.parseInt(sharedPrefs.getString("FONT", "0"))]);
		}
		if (key.equals("BACKGROUND")) {
			String[] entriesValue = getResources().getStringArray(R.array.entries_background);
			backgroundPref.setSummary(entriesValue[Integer.parseInt(sharedPrefs.getString("BACKGROUND",
					"0"))]);
		}
		if (key.equals("COLOR")) {
			String[] entriesValue = getResources().getStringArray(R.array.entries_color);
			colorPref.setSummary(entriesValue[Integer.parseInt(sharedPrefs.getString("COLOR", "0"))]);
		}

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returns true only for the two ring keys, which lets the new value be stored; any other
		// key is refused with false.
		boolean ret = false;
		String key = preference.getKey();
		if (key.equals("ALARM_RING")) {
			updateRingtoneSummary((String) newValue, true);
			ret = true;
		} else if (key.equals("ALARM_RING_2")) {
			updateRingtoneSummary((String) newValue, false);
			ret = true;
		}
		return ret;
	}

	public final void clearRecentHistory() {
		// Replaces the watchlist's recent stocks with an empty list and saves it, then shows a
		// plain OK dialog.
		CacheManager cacheMgr = ((Application) getApplication()).watchlist;
		cacheMgr.recentStocks = new ArrayList<>();
		cacheMgr.saveRecentStocks();
		showMessage("OK");
	}

	public final void clearSearchHistory() {
		// The authority and the query mode given here must match the ones the suggestion provider
		// declares, or a different history would be cleared.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"com.calvinor.android.smartstockcn.MySearchSuggestionProvider",
				SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		suggestions.clearHistory();
		showMessage("OK");
	}

	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.ok), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static String describeTimeRange(TimeRange timeRange) {
		try {
			StringBuffer sb = new StringBuffer();
			// getWeekdays returns an array where index 1 is Sunday and index 7 is Saturday, with
			// index 0 unused.
			String[] dayNames = (new DateFormatSymbols()).getWeekdays();
			List<Boolean> weekdays = timeRange.weekDays;
			for (int i = 0; i < weekdays.size(); i++) {
				// the list starts on Monday, the weekday names on Sunday (index 1)
				int currentDay = i + 2;
				// Traced: i = 0 gives 2 (Monday), i = 5 gives 7 (Saturday), and i = 6 gives 8,
				// which wraps to 1 (Sunday).
				if (currentDay > 7) {
					currentDay = 1;
				}
				Boolean bool = weekdays.get(i);
				if (bool) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(dayNames[currentDay]);
				}
			}
			sb.append("\n");
			// Hours and minutes are padded to two digits, so 9, 5, 15 and 0 become "09:05 - 15:00"
			// on the line after the day names.
			sb.append((timeRange.startHour < 10 ? "0" : "") + timeRange.startHour);
			sb.append(":");
			sb.append((timeRange.startMins < 10 ? "0" : "") + timeRange.startMins);
			sb.append(" - ");
			sb.append((timeRange.endHour < 10 ? "0" : "") + timeRange.endHour);
			sb.append(":");
			sb.append((timeRange.endMins < 10 ? "0" : "") + timeRange.endMins);
			return sb.toString();
		} catch (Exception ex) {
			// Any failure, such as a weekday list longer than seven entries or a null entry, falls
			// back to the range's own toString.
			return timeRange.toString();
		}
	}

	public static String describeTimeRanges(String timeRanges) {
		// Joins the description of each parsed range with a newline; an empty list gives an empty
		// summary.
		List<TimeRange> timeRangeArray = TimeRange.parseStringRangeList(timeRanges);
		String summary = "";
		for (TimeRange timeRange : timeRangeArray) {
			if (summary.length() > 0) {
				summary = summary + "\n";
			}
			summary += describeTimeRange(timeRange);
		}
		return summary;
	}

}
