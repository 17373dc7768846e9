/*
 * Converts an amount typed in the first field into two other currencies chosen on three wheels,
 * using rates cached by the update service. The wheel positions index CURRENCY_CODES; they are
 * restored from preferences on the first resume and saved on every stop. recalculate reads the
 * amount and the three positions, looks up each pair in the cached rates and writes both results.
 * It runs when the text changes, when any wheel's callback fires and when the cached rates are
 * reloaded. A broadcast receiver, active between onResume and onPause, drives the refresh
 * indicator and reloads rates after a success; tapping either result row opens a chart for that
 * pair.
 */
package com.calvinor.android.smartstock.activity;

import static com.calvinor.android.smartstock.utils.CurrencyUtils.CURRENCY_CODES;
import static com.calvinor.android.smartstock.utils.CurrencyUtils.getFlagResource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.model.Currency;
import com.calvinor.android.smartstock.service.CurrencyUpdateService;
import com.calvinor.android.smartstock.utils.CurrencyUtils;
import com.calvinor.android.smartstockcn.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class CurrencyRatesActivity extends BaseActivity {
    WheelView wheel1;
    WheelView wheel2;
    WheelView wheel3;

    TextView headerTitle;
    TextView headerSubTitle;

    TextView title1;
    TextView title2;
    TextView title3;
    EditText value1;
    TextView value2;
    TextView value3;
    ImageView flag1;
    ImageView flag2;
    ImageView flag3;

    View bar1;
    View bar2;
    View bar3;
    /**
     * Results always show two decimals; for example, 100 times a rate of 0.1234 shows "12.34", and
     * a same-currency 100 shows "100.00".
     */
    DecimalFormat df2 = new DecimalFormat("0.00");

    /**
     * Handles the same three broadcasts as the list screen. On success, the cached rates are
     * reloaded before recalculating so the new values show at once.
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
                    rates = CurrencyUtils.loadCachedCurrencies(CurrencyRatesActivity.this);
                    recalculate();
                }

                if (action.equals(app.buildActionName("CURRENCY_UPDATE_FAILED"))) {
                    setRefreshPending(false);
                    Toast.makeText(context, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

    };
    /**
     * Guards the one-time setup in onResume, so coming back to the screen neither resets the
     * amount and wheels nor adds a second text listener.
     */
    boolean initialized = false;
    /**
     * Starts as an empty list so it is never null if recalculate runs before onResume loads the
     * cache.
     */
    List<Currency> rates = new ArrayList<Currency>();
    Handler handler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.currency_rate, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The refresh item goes through the staleness check, so a tap within two minutes
                // of the last update starts nothing.
                requestUpdateIfStale();
                break;
            case R.id.menu_send:
                // Logs that the list screen was opened from the menu, then opens it.
                this.app.getAnalytics().trackEvent(this, "action_show_currency_list_by_menu");
                Intent i = new Intent(this, CurrencyListActivity.class);
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStop() {
        // Saves the three wheel positions for the next fresh start. The stored ints are the same
        // values recalculate uses to index CURRENCY_CODES.
        super.onStop();

        // store preferences
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putInt("currency_wheel_1", wheel1.getCurrentItem());
        e.putInt("currency_wheel_2", wheel2.getCurrentItem());
        e.putInt("currency_wheel_3", wheel3.getCurrentItem());
        PrefsEditorUtils.apply(e);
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

        // load preferences
        if (!initialized) {
            // The defaults 0, 1 and 2 give three different currencies on first run: the first
            // three entries of CURRENCY_CODES.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int index1 = prefs.getInt("currency_wheel_1", 0);
            int index2 = prefs.getInt("currency_wheel_2", 1);
            int index3 = prefs.getInt("currency_wheel_3", 2);

            // The amount starts at 100.0 each time the activity is created, not at the last typed
            // value; recalculate below fills the result fields.
            value1.setText("100.0");
            value2.setText("Loading...");
            value3.setText("Loading...");

            wheel1.setCurrentItem(index1);
            wheel2.setCurrentItem(index2);
            wheel3.setCurrentItem(index3);

            updateCurrency1Label(index1);
            updateCurrency2Label(index2);
            updateCurrency3Label(index3);
            initialized = true;

            // The text listener is added after the initial text is set, so setting 100.0 does not
            // trigger a calculation on its own; afterwards every edit recalculates.
            value1.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) {
                    recalculate();
                }
            });

            // Asks for fresh rates once per creation when the stored ones are stale.
            requestUpdateIfStale();
        }

        // fetch cached rates
        rates = CurrencyUtils.loadCachedCurrencies(this);
        // Cached rates are reloaded on every resume, so an update that finished while the screen
        // was away shows when it returns.
        recalculate();

        // set status
        setRefreshPending(app.updateState.isRunning(CurrencyUpdateService.TAG));

        // Like the running check above, this reads stored state, which covers a success broadcast
        // missed while paused.
        updateTimestampLabel();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setRefreshPending(refreshPending);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts the update service only when at least 120000 ms have passed since getLastUpdated. For
     * example, three minutes gives 180000 and an update starts, while one minute gives 60000 and
     * nothing happens. New rates arrive later through the broadcast receiver, not from this call.
     */
    private void requestUpdateIfStale() {

        // request an update if needed
        long lastUpdated = CurrencyUtils.getLastUpdated(this);
        if ((System.currentTimeMillis() - lastUpdated) >= 120000L) {
            startService(new Intent(this, CurrencyUpdateService.class));
        }
    }

    /**
     * Converts the typed amount into the second and third currencies. An amount of 0 sets both
     * results to "0.0" without touching the rates. Otherwise each target shows the amount
     * unchanged when its code equals the source code, or else the amount times the rate
     * findCurrency returns for the source code paired with that target; for example, 100 with a
     * rate of 7.5 shows "750.00". When no pair is found, the result shows "No rate".
     */
    private void recalculate() {
        String valueStr = value1.getText().toString();
        float value = 0.0f;
        // Any parse failure, such as empty text or "abc", leaves value at 0 and so takes the zero
        // branch.
        try {
            value = Float.parseFloat(valueStr);
        } catch (Exception ex) {
        }
        if (value == 0) {
            value2.setText("0.0");
            value3.setText("0.0");
        } else {
            String code1 = CURRENCY_CODES[wheel1.getCurrentItem()];
            String code2 = CURRENCY_CODES[wheel2.getCurrentItem()];
            String code3 = CURRENCY_CODES[wheel3.getCurrentItem()];
            if (code1.equals(code2)) {
                value2.setText(df2.format(value));
            } else {
                Currency currency = CurrencyUtils.findCurrency(rates, code1, code2);
                if (currency != null) {
                    value2.setText(df2.format(value * currency.getRate()));
                } else {
                    value2.setText("No rate");
                }
            }

            if (code1.equals(code3)) {
                value3.setText(df2.format(value));
            } else {
                Currency currency = CurrencyUtils.findCurrency(rates, code1, code3);
                if (currency != null) {
                    value3.setText(df2.format(value * currency.getRate()));
                } else {
                    value3.setText("No rate");
                }
            }
        }
        // update the date label
        updateTimestampLabel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_rates);

        wheel1 = (WheelView) findViewById(R.id.c1);
        wheel2 = (WheelView) findViewById(R.id.c2);
        wheel3 = (WheelView) findViewById(R.id.c3);

        View headlistWrapper = findViewById(R.id.headlistwrapper);
        // The head list wrapper may be absent from the layout; it is hidden only when it is
        // present and app.isLowDensity is set.
        if (null != headlistWrapper) {
            if (this.app.isLowDensity) {
                headlistWrapper.setVisibility(View.GONE);
            }
        }
        bar1 = findViewById(R.id.section1);
        bar2 = findViewById(R.id.section2);
        bar3 = findViewById(R.id.section3);
        // Each result row opens the chart for the source currency and that row's target, using the
        // wheel positions at the moment of the tap.
        bar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code1 = CURRENCY_CODES[wheel1.getCurrentItem()];
                String code2 = CURRENCY_CODES[wheel2.getCurrentItem()];
                openChart(code1, code2);
            }
        });
        bar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code1 = CURRENCY_CODES[wheel1.getCurrentItem()];
                String code3 = CURRENCY_CODES[wheel3.getCurrentItem()];
                openChart(code1, code3);
            }
        });

        title1 = (TextView) findViewById(R.id.title1);
        title2 = (TextView) findViewById(R.id.title2);
        title3 = (TextView) findViewById(R.id.title3);

        value2 = (TextView) findViewById(R.id.value2);
        value3 = (TextView) findViewById(R.id.value3);

        value1 = (EditText) findViewById(R.id.value1);

        flag1 = (ImageView) findViewById(R.id.flag1);
        flag2 = (ImageView) findViewById(R.id.flag2);
        flag3 = (ImageView) findViewById(R.id.flag3);

        // common
        wheel1.setVisibleItems(3);
        wheel2.setVisibleItems(3);
        wheel3.setVisibleItems(3);
        // Each wheel gets its own adapter over the same CURRENCY_CODES array, so every wheel
        // position indexes that one array.
        wheel1.setViewAdapter(new WheelAdapter(this));
        wheel2.setViewAdapter(new WheelAdapter(this));
        wheel3.setViewAdapter(new WheelAdapter(this));

        // The callback given to each wheel redraws that wheel's title and flag from its current
        // position first, then recalculates, so the labels and results use the same position.
        wheel1.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateCurrency1Label(wheel1.getCurrentItem());
                recalculate();
            }
        });
        wheel2.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateCurrency2Label(wheel2.getCurrentItem());
                recalculate();
            }
        });
        wheel3.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateCurrency3Label(wheel3.getCurrentItem());
                recalculate();
            }
        });

        headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerSubTitle = (TextView) findViewById(R.id.headerSubTitle);
    }

    /**
     * Shows the stored update time as month-day hour:minute, or the loading text while
     * getLastUpdated is not positive.
     */
    private void updateTimestampLabel() {
        long updated = CurrencyUtils.getLastUpdated(this);
        if (updated > 0) {
            Date date = new Date(updated);
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            headerSubTitle.setText(getString(R.string.updatedAt) + " " + sdf.format(date));
        } else {
            headerSubTitle.setText(R.string.loading);
        }
    }

    /**
     * Passes the pair as extras "c1" and "c2", source first, and the chart screen reads them under
     * those keys.
     */
    protected final void openChart(String code1, String code2) {
        Intent i = new Intent(this, CurrencyChartActivity.class);
        i.putExtra("c1", code1);
        i.putExtra("c2", code2);
        startActivity(i);
    }

    /**
     * The code gets a trailing space in the title, and the flag is looked up by the same index as
     * the code.
     */
    protected final void updateCurrency1Label(int index) {
        String selectedCurrency = CURRENCY_CODES[index];
        title1.setText(selectedCurrency + " ");
        flag1.setImageDrawable(getResources().getDrawable(getFlagResource(index)));
    }

    /**
     * Same as for the first wheel, for the third title and flag.
     */
    protected final void updateCurrency3Label(int index) {
        String selectedCurrency = CURRENCY_CODES[index];
        title3.setText(selectedCurrency + " ");
        flag3.setImageDrawable(getResources().getDrawable(getFlagResource(index)));
    }

    /**
     * Same as for the first wheel, for the second title and flag.
     */
    protected final void updateCurrency2Label(int index) {
        String selectedCurrency = CURRENCY_CODES[index];
        title2.setText(selectedCurrency + " ");
        flag2.setImageDrawable(getResources().getDrawable(getFlagResource(index)));
    }

    /**
     * Keeps a wheel row's label in the row's tag, so a recycled row skips findViewById.
     */
    final static class ViewHolder {
        TextView label;
    }

    /**
     * Supplies one row per entry of CURRENCY_CODES to a wheel: the count, the text for an index
     * and each row view all come from that array.
     */
    final class WheelAdapter extends AbstractWheelTextAdapter {

        Context context;
        LayoutInflater inflater;

        public WheelAdapter(Context context) {
            super(context, R.layout.currency_wheel);
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setItemTextResource(R.id.textView1);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View viewToUse = cachedView;
            ViewHolder holder;
            if (null == viewToUse) {
                viewToUse = inflater.inflate(R.layout.currency_wheel, null);
                holder = new ViewHolder();
                holder.label = (TextView) viewToUse.findViewById(R.id.textView1);
                viewToUse.setTag(holder);
            } else {
                holder = (ViewHolder) viewToUse.getTag();
            }

            final String country = CURRENCY_CODES[index];
            if (null != country) {
                holder.label.setText(country);
            }
            return viewToUse;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return CURRENCY_CODES[index];
        }

        @Override
        public int getItemsCount() {
            return CURRENCY_CODES.length;
        }
    }
}
