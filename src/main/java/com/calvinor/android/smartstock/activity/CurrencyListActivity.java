/*
 * Shows exchange rates against a user-chosen base currency in a tabbed pager, and keeps a refresh
 * indicator in step with a background update service. The base code is read from default shared
 * preferences in onCreate, and its position in CURRENCY_CODES is kept in baseCurrencyIndex; the two
 * change together, at creation or when the base-currency dialog is confirmed. applyBaseCurrency
 * pushes both into the pager adapter, the header and a LabeledCount event. It runs on every
 * resume, on a successful update broadcast and after a new base is saved. The update broadcast
 * receiver is registered only between onResume and onPause.
 */
package com.calvinor.android.smartstock.activity;

import static com.calvinor.android.smartstock.utils.CurrencyUtils.CURRENCY_CODES;
import static com.calvinor.android.smartstock.utils.CurrencyUtils.getFlagResource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.adapter.CurrencyPagerAdapter;
import com.calvinor.android.smartstock.fragment.LabeledCount;
import com.calvinor.android.smartstock.service.CurrencyUpdateService;
import com.calvinor.android.smartstock.utils.CurrencyUtils;
import com.calvinor.android.smartstockcn.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CurrencyListActivity extends BaseActivity {

    /**
     * Maps the three update broadcasts onto the refresh indicator: a request turns it on, and
     * success or failure turns it off. Success also redraws the header and tabs from the stored
     * timestamp and base, and failure shows a short toast. The action names come from
     * app.getActionName and must match the ones added to the filter in onResume.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null != action) {
                if (action.equals(app.buildActionName("CURRENCY_UPDATE_REQUESTED"))) {
                    setRefreshPending(true);
                }

                if (action.equals(app.buildActionName("CURRENCY_UPDATE_SUCCESSED"))) {
                    setRefreshPending(false);
                    applyBaseCurrency();
                }

                if (action.equals(app.buildActionName("CURRENCY_UPDATE_FAILED"))) {
                    setRefreshPending(false);
                    Toast.makeText(context, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

    };
    TextView headerTitle;
    TextView headerSubTitle;
    String baseCurrency;
    /**
     * Position of baseCurrency within CURRENCY_CODES; it stays 0 when the stored code is not
     * found, because onCreate only assigns it on a match.
     */
    int baseCurrencyIndex;
    ViewPager pager;
    CurrencyPagerAdapter pagerAdapter;
    PagerSlidingTabStrip tabs;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.currency_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Goes through the same staleness check as onCreate, so a tap within two minutes
                // of the last update starts nothing.
                requestUpdateIfStale();
                break;
            case R.id.menu_settings:
                showBaseCurrencyDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a single-choice list over every currency code with the current base pre-checked.
     * Tapping a row only moves baseCurrencyIndex; nothing is saved until OK is pressed, and Cancel or
     * Back puts baseCurrencyIndex back.
     */
    private void showBaseCurrencyDialog() {
        final int shownIndex = baseCurrencyIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrencyListActivity.this);
        builder.setTitle(getString(R.string.currency_set_base));
        final SymbolAdapter symbolAdapter = new SymbolAdapter(CurrencyListActivity.this);
        builder.setSingleChoiceItems(symbolAdapter, baseCurrencyIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                baseCurrencyIndex = which;
                // SymbolAdapter reads baseCurrencyIndex from the activity in getView, so redrawing
                // the list is what moves the check mark to the tapped row.
                symbolAdapter.notifyDataSetChanged();
            }
        });
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(CurrencyListActivity.this).edit();
                // The saved code is taken from the chosen index, so the preference and
                // baseCurrencyIndex agree. applyBaseCurrency then carries the new base into the header,
                // pager and event.
                baseCurrency = CurrencyUtils.CURRENCY_CODES[baseCurrencyIndex];
                prefs.putString("base_currency", baseCurrency);
                PrefsEditorUtils.apply(prefs);
                applyBaseCurrency();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                baseCurrencyIndex = shownIndex;
            }
        });
        builder.create().show();
    }

    /**
     * Redraws everything that depends on the base currency and on the last update time. The
     * subtitle shows the stored time as month-day hour:minute, or the loading text when
     * getLastUpdated is not positive. Both tab titles are replaced before notifyDataSetChanged so
     * the pager sees the new values; for example, with base USD they become "? / USD" and "USD /
     * ?". headerSubTitle, headerTitle, pagerAdapter and tabs must already be set, so this can only
     * run after onCreate.
     */
    protected final void applyBaseCurrency() {

        long updated = CurrencyUtils.getLastUpdated(this);
        if (updated > 0) {
            Date date = new Date(updated);
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            headerSubTitle.setText(getString(R.string.updatedAt) + " " + sdf.format(date));
        } else {
            headerSubTitle.setText(R.string.loading);
        }
        headerTitle.setText(baseCurrency);
        CurrencyPagerAdapter adapter = pagerAdapter;
        adapter.baseCurrency = baseCurrency;
        adapter.baseCurrencyIndex = baseCurrencyIndex;
        adapter.titles.clear();
        adapter.titles.add("? / " + baseCurrency);
        adapter.titles.add(baseCurrency + " / ?");
        adapter.notifyDataSetChanged();

        // pass events
        LabeledCount lc = new LabeledCount();
        // The base code and its index are packed into a LabeledCount, matching the pair just
        // handed to the adapter.
        lc.label = baseCurrency;
        lc.index = baseCurrencyIndex;
        EventBus.getDefault().post(lc);
        tabs.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // The receiver is dropped on every pause, so broadcasts sent while paused are not seen;
        // onResume recovers by asking whether the service is running.
        super.onPause();
        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the update service only when at least 120000 ms have passed since the stored update
     * time. For example, an update 90 seconds ago gives 90000, below the limit, so nothing starts.
     * When getLastUpdated returns 0, the difference is the whole current time and an update is
     * requested.
     */
    private void requestUpdateIfStale() {
        long lastUpdated = CurrencyUtils.getLastUpdated(this);
        if ((System.currentTimeMillis() - lastUpdated) >= 120000L) {
            startService(new Intent(this, CurrencyUpdateService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register for events
        IntentFilter filter = new IntentFilter();
        filter.addAction(app.buildActionName("CURRENCY_UPDATE_FAILED"));
        filter.addAction(app.buildActionName("CURRENCY_UPDATE_REQUESTED"));
        filter.addAction(app.buildActionName("CURRENCY_UPDATE_SUCCESSED"));
        registerReceiver(updateReceiver, filter);

        // Sets the indicator for an update that started while no receiver was registered.
        setRefreshPending(app.updateState.isRunning(CurrencyUpdateService.TAG));

        applyBaseCurrency();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reapplies the current refreshPending value each time the menu is prepared, so the
        // indicator matches it after the menu is rebuilt.
        setRefreshPending(refreshPending);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to USD when nothing is saved, then looks up its position; the first match
        // wins.
        baseCurrency = prefs.getString("base_currency", "USD");
        for (int i = 0; i < CURRENCY_CODES.length; i++) {
            if (CURRENCY_CODES[i].equals(baseCurrency)) {
                baseCurrencyIndex = i;
                break;
            }
        }

        setContentView(R.layout.currency_list);

        setRefreshPending(false);

        headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerSubTitle = (TextView) findViewById(R.id.headerSubTitle);
        // The header shows the base code, and its parent view, wired below, opens the same dialog
        // as the settings item.
        headerTitle.setText(baseCurrency);

        ((View) headerTitle.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBaseCurrencyDialog();
            }
        });

        // create tabs
        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter starts from the same base code and index; later changes reach it only
        // through applyBaseCurrency.
        pagerAdapter = new CurrencyPagerAdapter(getSupportFragmentManager(), this, baseCurrency, baseCurrencyIndex);

        this.pager = (ViewPager) this.findViewById(R.id.pager);
        this.pager.setAdapter(pagerAdapter);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // PagerSlidingTabStrip needs the pager to have an adapter already when it is bound, so
        // this follows setAdapter.
        tabs.setViewPager(pager);

        // Fetches rates on launch unless the stored ones are under two minutes old.
        requestUpdateIfStale();
    }

    /**
     * Supplies the rows for the base-currency dialog without using ArrayAdapter's own item
     * storage. The count comes from CURRENCY_CODES, and each row shows the code at its position,
     * its flag, and a check when the position equals the activity's baseCurrencyIndex. The context
     * must be a CurrencyListActivity, because getView casts it.
     */
    final class SymbolAdapter extends ArrayAdapter<String> {
        private Context context;

        public SymbolAdapter(Context ctx) {
            super(ctx, 0);
            context = ctx;
        }

        @Override
        public int getCount() {
            return CURRENCY_CODES.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewToUse = convertView;
            // A recycled row is reused as is; its text, check state and flag are set again below
            // for the new position.
            if (null == viewToUse) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                viewToUse = inflater.inflate(R.layout.symbol_item, null);
            }

            final String country = CURRENCY_CODES[position];
            if (null != country) {
                CheckedTextView label = (CheckedTextView) viewToUse.findViewById(R.id.title);
                ImageView flag = (ImageView) viewToUse.findViewById(R.id.flag);
                label.setChecked(((CurrencyListActivity) context).baseCurrencyIndex == position);
                label.setText(country);
                flag.setImageDrawable(context.getResources().getDrawable(getFlagResource(position)));
            }
            return viewToUse;
        }
    }

}
