/*
 * Configuration screen for one widget instance. It binds a preference screen to that widget's
 * private preferences file, lets the user pick a portfolio and colours, and shows a preview and
 * help text below the list. The widget id comes from the launching intent and is read in onCreate
 * before getWidget and the preferences name use it. On back, it returns RESULT_OK with the id,
 * starts the widget's update service with an INIT intent, runs a data refresh and finishes. The
 * change listener is active only between onResume and onPause, so the summary and preview follow
 * edits while the screen is visible.
 */
package com.calvinor.android.smartstock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.common.PreferenceActivity;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.ThemeApplier;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public class PortfolioWidgetConfig extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Taken from the intent extra; it is INVALID_APPWIDGET_ID when the extra is absent.
	 */
	protected int widgetId;
	Widget widget;

	ListPreference portfolioPref;
	/**
	 * Set only when the layout has a list to attach the preview and help to.
	 */
	boolean hasPreview;
	
	View topBarView;
	View mainBgView;

	Handler handler = new Handler();

	/**
	 * Subclasses can override this to show different help text.
	 */
	protected int getHelpTextResId() {
		return R.string.portfolio_widget_help_2;
	}

	/**
	 * Picks the Widget subclass from the provider class registered for widgetId and caches it. An
	 * id with no provider info falls back to PortfolioWidget.
	 */
	protected Widget getWidget() {
		Widget targetWidget;
		if (this.widget != null) {
			targetWidget = this.widget;
		} else {
			// The 4x4 widget's own provider lists its ids, so its portfolio's stocks are fetched too.
			AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(this.widgetId);
			this.widget = info != null && PortfolioWidget_4_4.class.getName().equals(info.provider.getClassName())
					? new PortfolioWidget_4_4() : new PortfolioWidget();
			targetWidget = this.widget;
		}
		return targetWidget;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring a repeat count of 0 means a held key triggers this only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);
			this.setResult(RESULT_OK, resultValue);

			Widget widget = this.getWidget();
			Intent intent = new Intent(this, widget.getServiceClass());
			intent.setAction("INIT");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);
			// Builds a data URI from the widget's URI prefix and its id, so each widget's INIT
			// intent carries its own data.
			intent.setData(Uri.withAppendedPath(
					Uri.parse(widget.getUriPrefix() + "INIT" + this.widgetId),
					String.valueOf(this.widgetId)));
			this.startService(intent);

			Application app = ((Application) this.getApplication());
			// Runs right away against the application context, so the portfolio saved on this
			// screen is included in the symbol fetch.
			widget.refreshData(app);
			app.sendSuccessBroadcastDelayed();
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("PORTFOLIO")) {
			// Keeps the list summary in step with the chosen portfolio name.
			portfolioPref.setSummary(sharedPreferences.getString("PORTFOLIO", ""));
		}
		
		if (key.equals("TITLE_BAR_COLOR")) {
			if (topBarView != null) {
				// This default matches the colour the preview is given in onCreate.
				int val = sharedPreferences.getInt("TITLE_BAR_COLOR", -1499027802);
				topBarView.setBackgroundColor(val);
			}
		}
		
		if (key.equals("MAIN_AREA_COLOR")) {
			if (topBarView != null) {
				int val = sharedPreferences.getInt("MAIN_AREA_COLOR", -1494093327);
				mainBgView.setBackgroundColor(val);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it is in place when the views are
		// created.
		ThemeApplier.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		this.widgetId = this.getIntent().getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View lv = this.findViewById(android.R.id.list);
		if (lv != null) {
			this.hasPreview = true;
			ListView listView = (ListView) lv;
			View preview = inflater.inflate(R.layout.portfolio_widget_preview, null, false);
			// Added as a non-selectable footer below the preferences.
			listView.addFooterView(preview, null, false);
			
			topBarView = preview.findViewById(R.id.topBar);
			mainBgView = preview.findViewById(R.id.mainBg);
			
			// The preview starts with the same colours used as defaults in
			// onSharedPreferenceChanged.
			topBarView.setBackgroundColor(-1499027802);
			mainBgView.setBackgroundColor(-1494093327);

			TextView helpText = new TextView(this);
			// Converts 15 dp to pixels with rounding: at density 2.0, 15 × 2 + 0.5 gives 30.
			int px = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
			helpText.setPadding(px, px, px, px);
			helpText.setText(this.getHelpTextResId());
			helpText.setTextAppearance(this, R.style.TextAppearance_AppCompat_Medium);
			listView.addFooterView(helpText, null, false);
		}
		
		PreferenceManager manager = this.getPreferenceManager();
		String prefName = this.getWidget().getPreferencePrefix() + this.widgetId;
		// Must be set before addPreferencesFromResource, so the preferences load from and save to
		// this widget's own file, named prefix plus id, which PortfolioWidget reads.
		manager.setSharedPreferencesName(prefName);
		manager.setSharedPreferencesMode(MODE_PRIVATE);
		this.addPreferencesFromResource(R.xml.portfolio_widget_preferences);

		final List<PortfolioV2> portfolios = ((Application) this.getApplication()).dataStore.getPortfolios();
		this.portfolioPref = (ListPreference) this.findPreference("PORTFOLIO");

		PreferenceCategory category = (PreferenceCategory) this.findPreference("category_set");
		/** remove china index & hongkong index **/
		Preference chinaIndexPref = this.findPreference("INDEX_ZONE_SHOW");
		// The international edition hides the index-zone setting, just as PortfolioWidget skips
		// China and Hong Kong indexes there.
		if (Edition.isInterEdition(this) && chinaIndexPref != null && category != null) {
			category.removePreference(chinaIndexPref);
		}

		SharedPreferences currentPreferences = this.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		String name = currentPreferences.getString("PORTFOLIO", "");
		// On first setup, the first portfolio is chosen and committed at once, so the widget has a
		// portfolio even if the user changes nothing.
		if (TextUtils.isEmpty(name)) {
			name = portfolios.get(0).getName();
			SharedPreferences.Editor editor = currentPreferences.edit();
			editor.putString("PORTFOLIO", name);
			PrefsEditorUtils.commit(editor);
		}
		
		this.portfolioPref.setSummary(name);
		this.portfolioPref.setValue(name);
		final String[] items = new String[portfolios.size()];
		for (int i = 0; i < portfolios.size(); i++) {
			items[i] = portfolios.get(i).getName();
		}

		// Names serve as both labels and stored values, because PortfolioWidget matches the stored
		// value against portfolio names.
		this.portfolioPref.setEntries(items);
		this.portfolioPref.setEntryValues(items);
	}
}
