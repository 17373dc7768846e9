/*
 * Lets the user pick the symbol for one stock widget. onCreate points the preference screen at the
 * widget's own preference file and fills the SYMBOL list from market stocks plus portfolio
 * positions. While the screen is visible, a change listener keeps the summary in step with the
 * chosen symbol. Pressing Back confirms the widget to the host, starts the widget service with
 * INIT, refreshes quote data and closes the screen.
 */
package com.calvinor.android.smartstock.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.calvinor.android.common.PreferenceActivity;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.ThemeApplier;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

public class StockWidgetConfig extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    ListPreference symbolPreference;   
   
    Widget widget;
    
    Handler handler = new Handler();
   
    /**
     * Created on first use and then kept, so the preference prefix, the URI prefix and the service
     * class all come from one StockWidget instance.
     */
    private Widget getWidget(){
        if (this.widget != null){
            return this.widget;
        } else{
            this.widget = new StockWidget();
            return this.widget;
        }
    }
    /**
     * The widget id from the launching intent; it names the preference file and is returned to the
     * host.
     */
    protected int widgetId;

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while the screen is resumed, so it does not outlive the
        // visible screen; these preferences are the per-widget file set in onCreate.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is the only way this screen confirms. RESULT_OK with the widget id tells the host
        // to keep the widget, while a repeated key event goes to the default handling instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent i = new Intent();
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, i);
           
            Widget w = getWidget();
            Intent intent = new Intent(this, w.getServiceClass());
            intent.setAction("INIT");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The data URI carries INIT and the id so each widget's start request stays a distinct
            // intent, using the same prefix as the base class's UPDATE requests.
            intent.setData(Uri.withAppendedPath(Uri.parse(w.getUriPrefix() + "INIT" + widgetId),
                    String.valueOf(widgetId)));
            startService(intent);
           
            Application app = (Application)getApplication();            
            // Fetches quotes for all stock widgets now instead of waiting for the alarm, and then
            // reschedules the alarm.
            w.refreshData(app);
            app.sendSuccessBroadcastDelayed();          
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The summary shows the cached quote's name when one exists and otherwise the raw symbol.
        if (key.equals("SYMBOL")) {
            String symbol = sharedPreferences.getString("SYMBOL", "");
            String s = symbol;
            SimpleQuote q = getQuotes().getItems().get(symbol);
            if (q != null) {
                s = q.getName();
            }
            symbolPreference.setSummary(s);
        }
    }
       
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);       
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        widgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        PreferenceManager prefsMgr = getPreferenceManager();
        Widget w = getWidget();        
        // Must be set before addPreferencesFromResource so the screen reads and writes the same
        // per-widget file that StockWidget and onDeleted use.
        prefsMgr.setSharedPreferencesName(w.getPreferencePrefix() + widgetId);
        prefsMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.stock_widget_preferences);
       
        List<PortfolioV2> portfolios = ((Application)getApplication()).dataStore.getPortfolios();
        List<SN> stocks = new ArrayList<SN>();
        // Market stocks come first. Positions from every portfolio are added only when they are
        // not already in the list by SN.equals, so portfolio-only symbols follow the market
        // entries.
        for (SN sn : MarketUtils.loadStocks(this)) {
            stocks.add(sn);
        }
        for (PortfolioV2 pf : portfolios) {
            for (PositionV2 pr : pf.getPositions()) {
                SN sn = new SN(pr.getSymbol(), pr.getName());
                if (!stocks.contains(sn)) {
                    stocks.add(sn);
                }
            }
        }
       
        symbolPreference = (ListPreference)findPreference("SYMBOL");
       
        SharedPreferences prefs = getSharedPreferences(w.getPreferencePrefix() + widgetId, Context.MODE_PRIVATE);
        String symbol = prefs.getString("SYMBOL", "");
        // A new widget has no symbol yet, so the first list entry is saved as its default before
        // the list preference is shown.
        if (TextUtils.isEmpty(symbol)){
            symbol = stocks.get(0).symbol;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SYMBOL", symbol);
            PrefsEditorUtils.apply(editor);           
        }
        String s = symbol;
        SimpleQuote q = getQuotes().getItems().get(symbol);
        if (q != null) {
            s = q.getName();
        }
        symbolPreference.setSummary(s);
        symbolPreference.setValue(symbol);

        String[] names = new String[stocks.size()];
        String[] symbols = new String[stocks.size()];
        // Entries and values are parallel arrays, so names[i] is the label shown for symbols[i].
        for (int i = 0; i < stocks.size(); i++) {
            names[i] = stocks.get(i).name;
            symbols[i] = stocks.get(i).symbol;
        }
        symbolPreference.setEntries(names);
        symbolPreference.setEntryValues(symbols);   
    }
   
    private SimpleQuotes getQuotes(){
        return ((Application) getApplication()).watchlist.getQuotes();
    }
}
