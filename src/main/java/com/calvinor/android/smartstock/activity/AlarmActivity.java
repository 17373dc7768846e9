/*
 * Edits the price alarms of one stock symbol passed in the launching intent. onCreate copies that
 * symbol's stored alarm set into a sorted list, which the inner adapter shows; its row widgets,
 * the add dialog, the context menu and the discard menu all change this one list. onPause writes
 * the list back into the shared alarm store, and onStop saves the store, so edits persist only
 * once the screen pauses. While resumed, a handler asks for a quote for the symbol, and the
 * receiver shows the price and schedules the next request one minute after each update ends.
 */
package com.calvinor.android.smartstock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.Alarms;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmActivity extends BaseActivity {
    private List<Alarm> alarmList;
    private AlarmAdapter alarmAdapter;

    private ListView listView;
    private String symbol;
    private String stockName;
    private TextView subTitleView;

    /**
     * Acts only on broadcasts whose "id" extra starts with "^^AlarmActivity", the tag this screen
     * gives its QuoteUpdateTask, so quote updates started by other screens are ignored.
     */
    private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                String id = null;
                if (intent.hasExtra("id")) {
                    id = intent.getStringExtra("id");
                }
                if (id != null && id.startsWith("^^AlarmActivity")) {
                    if (action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED")) || action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY")) || action.equals(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"))) {
                        // The subtitle changes only for a cached quote with a positive price, so a
                        // missing or zero quote leaves the old text.
                        SimpleQuote quote = appSettings.getQuotes().getItems().get(symbol);
                        if (quote != null && quote.getPrice() > 0.0D) {
                            subTitleView.setText(quote.getFormattedPrice());
                        }
                    }
                    if (action.equals(app.buildActionName("QUOTES_UPDATE_END"))) {
                        // Removing before posting keeps at most one refresh pending; together with
                        // refreshRunnable this forms a loop that repeats every 60 seconds while
                        // the receiver is registered.
                        handler.removeCallbacks(refreshRunnable);
                        handler.postDelayed(refreshRunnable, 60000L);
                    }
                }
            }
        }
    };
    Handler handler = new Handler(){};

    Runnable refreshRunnable;
    {
        // Requests a quote for the single symbol shown here, tagged so that quoteReceiver picks up
        // its results.
        refreshRunnable = new Runnable() {
            public final void run() {
                List<String> list = new ArrayList<String>();
                list.add(symbol);
                if (list.size() > 0) {
                    executeTask(new QuoteUpdateTask(AlarmActivity.this, "^^AlarmActivity", list));
                }
            }
        };
    }

    /**
     * Read from the intent extras; when true, onCreate opens the add dialog at once.
     */
    boolean toAdd = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_new:
                showAddAlarmDialog();
                break;

            case R.id.menu_discard:
                new AlertDialog.Builder(this).setMessage(getString(R.string.yousure_delete_all))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The symbol's stored set is dropped at once, and since the list
                                // is then empty, onPause puts nothing back; the change reaches
                                // storage when onStop saves.
                                dataManager.getAlarms().remove(symbol);
                                if (alarmList != null) {
                                    alarmList.clear();
                                }
                                if (alarmAdapter != null) {
                                    alarmAdapter.notifyDataSetChanged();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddAlarmDialog() {
        // Allows at most 10 alarms per symbol, counting every list entry, including ones whose
        // value is still zero.
        if (alarmList != null && alarmList.size() >= 10) {
            // warning
            Toast.makeText(this, R.string.alarm_size_limited, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertsView = inflater.inflate(R.layout.alarm_add_dialog, null);
            Spinner typeSpinner = (Spinner) alertsView.findViewById(R.id.typeSpinner);
            final ToggleButton everydayButton = (ToggleButton) alertsView.findViewById(R.id.everydayButton);
            final EditText valueText = (EditText) alertsView.findViewById(R.id.valueText);
            TextView helpLink = (TextView) alertsView.findViewById(R.id.helpLink);
            helpLink.setPaintFlags(helpLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            helpLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent contactIntent = new Intent(AlarmActivity.this, HelpActivity.class);
                    contactIntent.putExtra("anchor", "alert2");
                    startActivity(contactIntent);
                }
            });
            // The item order fixes the stored type code as position + 1 (price up 1, price down 2,
            // margin percent up 3, margin percent down 4); getView builds the same array and must
            // keep this order.
            String[] typeItems = new String[]{getString(R.string.stock_price_up), getString(R.string.stock_price_down),
                    getString(R.string.stock_margin_pct_up), getString(R.string.stock_margin_pct_down)};
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(AlarmActivity.this,
                    android.R.layout.simple_spinner_item, typeItems);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);

            builder.setView(alertsView);
            builder.setTitle(R.string.set_alarm);

            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = valueText.getText().toString();
                    // parsePrice gives 0 for empty or unparsable text, so "abc" or "-3" closes the
                    // dialog without adding anything, while "12.5" adds an alarm.
                    double doubleValue = parsePrice(value);
                    if (doubleValue > 0) {
                        Alarm alarm = new Alarm(symbol, typeSpinner.getSelectedItemPosition() + 1, doubleValue);
                        alarm.setEveryday(everydayButton.isChecked());
                        alarm.setDate(System.currentTimeMillis());
                        alarm.setCreateDate(System.currentTimeMillis());
                        // Inserting at index 0 puts the new alarm at the top, matching the
                        // newest-first order that onCreate sorts into.
                        alarmList.add(0, alarm);
                        alarmAdapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Each resume registers the receiver for the four quote actions, schedules the first quote
     * request 1.5 seconds later, and shows any cached price right away.
     */
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_END"));
        registerReceiver(quoteReceiver, intentFilter);

        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 1500L);
        SimpleQuote quote = appSettings.getQuotes().getItems().get(symbol);
        if (quote != null && quote.getPrice() > 0.0D) {
            subTitleView.setText(quote.getFormattedPrice());
        }
    }

    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // swallowed so the rest of onPause still runs.
            unregisterReceiver(quoteReceiver);
        } catch (Exception e) {
        }
        handler.removeCallbacks(refreshRunnable);
        Alarms alarms = app.dataStore.getAlarms();
        // Replaces the symbol's stored set with the current list, keeping only alarms with a
        // positive value; if none remain, the symbol has no entry at all.
        alarms.remove(symbol);
        if (alarmList != null) {
            HashSet<Alarm> alarmSet = new HashSet<Alarm>();
            for (Alarm alarm : alarmList) {
                if (alarm.getValue() > 0) {
                    alarmSet.add(alarm);
                }
            }
            if (alarmSet.size() > 0) {
                alarms.put(symbol, alarmSet);
            }
        }
    }

    /**
     * Saves after onPause has rebuilt the store, so every change made on this screen is written
     * here.
     */
    protected void onStop() {
        super.onStop();
        dataManager.saveAlarms();
    }

    /**
     * Builds the menu for a row: suspend or resume depending on the alarm's state, plus delete.
     * info.id is used as the list index, which for an ArrayAdapter is the row position. Any
     * failure, such as a null menuInfo or an index outside the list, is swallowed, leaving only
     * the superclass items.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int i = (int) info.id;
            final Alarm alarm = alarmList.get(i);
            if (!alarm.isSuspended()) {
                menu.add(0, 0, 0, R.string.alarm_suspend).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Suspension is marked by a suspend date; the redraw shows the row's
                        // beforeZone.
                        alarm.setSuspendDate(System.currentTimeMillis());
                        alarmAdapter.notifyDataSetChanged();
                        return true;
                    }
                });
            } else {
                menu.add(0, 0, 0, R.string.alarm_resume).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Resuming clears the suspend date to 0 and restarts the alarm's date from
                        // now.
                        alarm.setSuspendDate(0L);
                        alarm.setDate(System.currentTimeMillis());
                        alarmAdapter.notifyDataSetChanged();
                        return true;
                    }
                });
            }
            menu.add(0, 2, 0, R.string.alarm_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the list changes here; the store drops the alarm when onPause rebuilds
                    // the set.
                    alarmList.remove(alarm);
                    alarmAdapter.notifyDataSetChanged();
                    return true;
                }
            });
        } catch (Exception e) {
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Needs intent extras: the "symbol", "name" and "toAdd" keys are read, and a missing extras
     * bundle would fail on the first get.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_withheader);
        Bundle bundle = getIntent().getExtras();
        symbol = bundle.getString("symbol");
        stockName = bundle.getString("name");
        toAdd = bundle.getBoolean("toAdd");

        subTitleView = (TextView) findViewById(R.id.headerSubTitle);
        listView = (ListView) findViewById(R.id.list);
        ((TextView) findViewById(R.id.headerTitle)).setText(R.string.set_alarm);
        updateTitle(symbol);

        Alarms alarms = app.dataStore.getAlarms();
        // Expired alarms are pruned before the symbol's set is read.
        alarms.checkExpired();
        Set<Alarm> storedAlarms = alarms.get(symbol);
        if (storedAlarms != null) {
            // A copy is taken so that edits touch the stored set only when onPause writes it back.
            this.alarmList = new ArrayList<Alarm>(storedAlarms);
        } else {
            this.alarmList = new ArrayList<Alarm>();
        }
        // Sorts newest first: a later createDate comes first, then a later date, then a larger
        // hashCode. For example, createDate 100 against 200 returns 1, so the alarm created at 200
        // is placed first. The comparator never returns 0.
        Collections.sort(this.alarmList, new Comparator() {
            public final int compare(Object o1, Object o2) {
                Alarm a1 = (Alarm) o1;
                Alarm a2 = (Alarm) o2;
                return (a1.getCreateDate() <= a2.getCreateDate()) && ((a1.getCreateDate() != a2.getCreateDate()) || (a1.getDate() <= a2.getDate()) && ((a1.getDate() < a2.getDate()) ||
                        (a1.hashCode() < a2.hashCode())))
                        ? 1
                        : -1;
            }
        });
        // The adapter holds this same list, so changes made through alarmList appear after
        // notifyDataSetChanged.
        alarmAdapter = new AlarmAdapter(this, this.alarmList);
        listView.setAdapter(alarmAdapter);
        registerForContextMenu(listView);

        if(toAdd) {
            showAddAlarmDialog();
        }
    }

    /**
     * Shows one editable row per alarm; each row's listeners write the user's changes directly
     * into that row's Alarm object in the shared list.
     */
    final class AlarmAdapter extends ArrayAdapter<Alarm> {
        List<Alarm> alarms;
        Drawable menuIcon;

        public AlarmAdapter(Context context, List<Alarm> list) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, list);
            alarms = list;
            // mutate lets the colour filter tint this copy without changing other users of the
            // same drawable; MULTIPLY with the theme's secondary text colour matches the icon to
            // dark or light themes.
            menuIcon = getResources().getDrawable(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha).mutate();
            menuIcon.setColorFilter((isDarkTheme() ? getResources().getColor(R.color.secondary_text_default_material_dark)
                    : getResources().getColor(R.color.secondary_text_default_material_light)),
                            PorterDuff.Mode.MULTIPLY);
        }

        public final View getView(int i, View view, final ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Alarm alarm = alarms.get(i);
            // A fresh row is inflated on every call and convertView is ignored, so listeners set
            // below always belong to this row's alarm.
            view = inflater.inflate(R.layout.alarm_list_content, null);
            Spinner typeSpinner = (Spinner) view.findViewById(R.id.typeSpinner);
            String[] typeItems = new String[]{AlarmActivity.this.getString(R.string.stock_price_up),
                AlarmActivity.this.getString(R.string.stock_price_down), AlarmActivity.this.getString(R.string.stock_margin_pct_up),
                AlarmActivity.this.getString(R.string.stock_margin_pct_down)};
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(AlarmActivity.this, android.R.layout.simple_spinner_item, typeItems);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);

            // A null alarm gets a row with only its type spinner filled in.
            if (alarm == null)
                return view;
            final ToggleButton everydayButton = (ToggleButton) view.findViewById(R.id.everydayButton);
            final EditText valueText = (EditText) view.findViewById(R.id.valueText);
            final View beforeZone = view.findViewById(R.id.beforeZone);
            final ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu);
            menuButton.setImageDrawable(menuIcon);
            menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The button registers itself and opens the menu, which the activity's
                    // onCreateContextMenu fills.
                    registerForContextMenu(menuButton);
                    openContextMenu(menuButton);
                }
            });

            beforeZone.setVisibility(alarm.isSuspended() ? View.VISIBLE : View.GONE);
            everydayButton.setChecked(alarm.isEveryday());
            // Type codes 1 to 4 map back to spinner positions 0 to 3. The initial selection and
            // text are set before the listeners are attached, so filling the row does not write
            // back to the alarm.
            typeSpinner.setSelection(alarm.getType() - 1, true);
            valueText.setText(String.valueOf(alarm.getValue()));

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
                    alarm.setType(position + 1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            valueText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every edit: an empty or invalid field stores 0, and such an alarm is
                    // dropped when onPause rebuilds the stored set unless a valid number is
                    // entered again.
                    String value = valueText.getText().toString();
                    double doubleValue = parsePrice(value);
                    alarm.setValue(doubleValue);
                }
            });
            valueText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME_NULL covers the Enter key from a hardware keyboard; the event is
                    // consumed and the keyboard hidden, and any failure to hide it is ignored.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                    return false;
                }
            });

            everydayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alarm.setEveryday(isChecked);
                    // Changing the every-day flag restarts the alarm's date from now; the redraw
                    // re-inflates all rows.
                    alarm.setDate(System.currentTimeMillis());
                    alarmAdapter.notifyDataSetChanged();
                }
            });
            return view;

        }
    }

    /**
     * Returns the parsed number, or 0 for null, empty or unparsable text. Double.parseDouble also
     * accepts forms like "1e3" (1000) and negative numbers, so callers treat any value at or below
     * 0 as no value.
     */
    private static double parsePrice(String value) {
        double doubleValue = 0D;

        if (!TextUtils.isEmpty(value)) {
            try {
                doubleValue = Double.parseDouble(value);
            } catch (Exception e) {
            }
        }
        return doubleValue;
    }

}
