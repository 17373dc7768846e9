/*
 * Shows every portfolio that holds one symbol as a page of that symbol's transactions, and lets
 * the user add, edit or delete them. onCreate reads the symbol and an optional portfolio name from
 * the intent, filters the loaded portfolios and hands them to a pager adapter that builds one
 * TransactionsFragment per page and remembers it by position. Quote refreshes run through a
 * Handler: onResume registers the broadcast receiver and schedules refreshTask, and the receiver
 * refreshes the visible page's summary on success and re-arms the task a minute after each update
 * ends. onPause undoes both. Dialog edits go to app.trades.service, and then the current fragment
 * is reloaded.
 */
package com.calvinor.android.smartstock.activity;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.fragment.TransactionsFragment;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.TransactionV2;
import com.calvinor.android.smartstockcn.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransactionsActivity extends BaseActivity implements ActionBar.OnNavigationListener {
    /**
     * Storage and display format for transaction dates. Because parse yields no time of day, each
     * saved date is the millisecond time of midnight in the default time zone.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Delay in milliseconds before the first quote refresh after onResume. Later refreshes wait 60
     * seconds instead, as scheduled by the receiver.
     */
    private static final long QUOTES_UPDATE_DELAY = 1500;
    
    /**
     * Shared formatter for the fees, shares and prices shown in the edit dialog. Grouping is off
     * so that its output parses back with Float.parseFloat, which rejects a separator as in
     * "1,234". At most four decimals are kept, so 12.345678 prints as 12.3457.
     */
    public static transient NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();
    
    static {
        NUMBER_FORMAT.setMaximumFractionDigits(4);
        NUMBER_FORMAT.setGroupingUsed(false);
    }
    
    /**
     * Acts only on broadcasts whose id extra starts with the same tag that refreshTask gives to
     * QuoteUpdateTask, so quote updates started elsewhere are ignored.
     */
    private BroadcastReceiver quotesReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                String id = null;
                if (intent.hasExtra("id")) {
                    id = intent.getStringExtra("id");
                }
                if (id != null && id.startsWith("^^TransactionsActivity")) {
                    if (action.equals(TransactionsActivity.this.app.buildActionName("QUOTES_UPDATE_SUCCESSED"))
                        || action.equals(TransactionsActivity.this.app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"))
                        || action.equals(TransactionsActivity.this.app.buildActionName("QUOTES_UPDATE_CACHE_HIT"))) {
                        // Any of the three success actions counts. The summary is refreshed only
                        // when the quote manager now holds a quote for this symbol, so an update
                        // that missed it changes nothing on screen.
                        SimpleQuote currentQuote = TransactionsActivity.this
                                .appSettings.getQuotes()
                                .getItems()
                                .get(TransactionsActivity.this.symbol);
                        if (currentQuote != null) {
                            TransactionsActivity.this.refreshCurrentSummary();
                        }
                    }
                    // After every finished update, successful or not, the next refresh is set one
                    // minute later. Removing the callback first keeps at most one refresh pending.
                    if (action.equals(TransactionsActivity.this.app.buildActionName("QUOTES_UPDATE_END"))) {
                        TransactionsActivity.this.handler.removeCallbacks(TransactionsActivity.this.refreshTask);
                        TransactionsActivity.this.handler.postDelayed(TransactionsActivity.this.refreshTask, 60 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Bound to the thread that constructs the activity, so refreshTask and its delayed posts run
     * on the UI thread.
     */
    Handler handler = new Handler() {};

    /**
     * Starts a quote update for the single displayed symbol, tagged so that quotesReceiver
     * recognizes its broadcasts. onResume posts it first, and the receiver re-posts it on each
     * update end.
     */
    Runnable refreshTask = new Runnable() {

        public final void run() {
            List<String> symbols = new ArrayList<String>();
            symbols.add(TransactionsActivity.this.symbol);
            if (symbols.size() > 0) {
                TransactionsActivity.this.executeTask(new QuoteUpdateTask(TransactionsActivity.this,
                        "^^TransactionsActivity", symbols));
            }
        }
    };
    
    /**
     * Symbol taken from the intent extras. It filters the portfolios, is the only symbol fetched
     * for quotes, and keys every add, update and delete call.
     */
    private String symbol;
    
    private String portfolioName;
    
    /**
     * Portfolios holding symbol, in pager order. The adapter reads its count, titles and page
     * contents from this list by index.
     */
    private List<PortfolioV2> portfolios;
    
    private PortfolioPagerAdapter pagerAdapter;
    
    private ViewPager pager;
    
    /**
     * Set to true after any delete, add or edit is handed to the service. This class never reads
     * it.
     */
    public boolean dirty;
    
    /**
     * Asks the fragment on the visible page to refresh its summary. It does nothing before the
     * adapter exists, or when that page's fragment has not been built yet, because getFragment
     * then returns null.
     */
    protected final void refreshCurrentSummary() {
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
            if (fragment != null) {
                ((TransactionsFragment) fragment).refreshSummary();
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that exception is swallowed here.
        try {
            unregisterReceiver(quotesReceiver);
        } catch (Exception ex) {
            // ignore
        }
        // Cancels the pending refresh so that no quote task starts while the activity is paused.
        // onResume schedules it again.
        handler.removeCallbacks(refreshTask);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewpager);
        
        pager = (ViewPager) findViewById(R.id.pager);
        
        Bundle bundle = getIntent().getExtras();
        symbol = bundle.getString("symbol");
        // This extra may be absent, which only skips the reordering below.
        portfolioName = bundle.getString("portfolio");
        
        List<PortfolioV2> allPortfolios = dataManager.getPortfolios();
        
        portfolios = new ArrayList<PortfolioV2>();
        
        // Collect every portfolio that holds the incoming symbol
        for (PortfolioV2 portfolio : allPortfolios) {
            // The break after a match adds each portfolio at most once, even when it has several
            // positions for the symbol.
            for (PositionV2 position : portfolio.getPositions()) {
                if (position.getSymbol().equals(symbol)) {
                    portfolios.add(portfolio);
                    break;
                }
            }
        }

        // Put the requested portfolio on the first page, if any
        if (portfolioName != null) {
            // Only the first matching name is moved. The break right after remove and add is
            // required: the list is modified inside its own for-each loop, and a further iteration
            // would throw ConcurrentModificationException. For example, with pages A, B, C and
            // portfolio "C", the order becomes C, A, B.
            for (PortfolioV2 portfolio : portfolios) {
                if (portfolio.getName().equals(portfolioName)) {
                    portfolios.remove(portfolio);
                    portfolios.add(0, portfolio);
                    break;
                }
            }
        }
        
        // The adapter is set before the tab strip is bound below, because setViewPager reads page
        // titles from it.
        pagerAdapter = new PortfolioPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Switching pages refreshes the newly shown portfolio's summary from the quotes
            // already held.
            public final void onPageSelected(int position) {
                TransactionsActivity.this.refreshCurrentSummary();
            }
            
            public final void onPageScrollStateChanged(int state) {}
            
            public final void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {}
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        
        // A single portfolio needs no tabs. With no matching portfolio the pager is simply empty.
        if (portfolios.size() == 1) {
            tabs.setVisibility(View.GONE);
        }
        
        updateTitle(this.symbol);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Override to disable this method of real class
    }
    
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        // Override to disable this method of real class
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transactions, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new:
                // A null transaction opens the dialog in add mode.
                showTransactionDialog(null);
                break;
            case R.id.menu_discard:
                // After confirmation, removes this symbol from the portfolio on the current page
                // only. Other pages keep their transactions.
                new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.yousure_delete_all))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int which) {
                            Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
                            if (fragment != null) {
                                TransactionsFragment tfragment = (TransactionsFragment) fragment;
                                
                                // The fragment is reloaded and dirty is set only when the service
                                // reports success.
                                if (app.dataStore.transactionStore.deleteSymbolTransactions(tfragment.portfolio.getName(), symbol)) {
                                    tfragment.reloadTransactions();
                                    dirty = true;
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Opens the add or edit dialog. A null transaction means add; otherwise the fields are
     * prefilled, and OK updates that object in place. Both buttons save the commission checkbox
     * and rate to preferences. Only OK validates the input and writes the transaction to the
     * current page's portfolio.
     */
    public final void showTransactionDialog(final TransactionV2 transaction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When the manufacturer string matches the name checked here, the price field keeps the
        // input type from the layout. On all other devices it is set to signed decimal numbers.
        boolean isSamsung = false;
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.trim().equalsIgnoreCase("samsung")) {
            isSamsung = true;
        }

        View view = inflater.inflate(R.layout.hold_edit, null);

        final EditText sharesEdit = (EditText) view.findViewById(R.id.sharesEdit);
        final EditText avgPriceEdit = (EditText) view.findViewById(R.id.avgPriceEdit);
        if (!isSamsung) {
            avgPriceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        final EditText feeEdit = (EditText) view.findViewById(R.id.feeEdit);
        final TextView timeEdit = (TextView) view.findViewById(R.id.timeEdit);
        final Spinner typeSpinner = (Spinner) view.findViewById(R.id.typeEdit);
        final CheckBox feeCheckbox = (CheckBox) view.findViewById(R.id.feeCheckbox);
        final EditText feeRateEdit = (EditText) view.findViewById(R.id.feeRateEdit);
        // The row holding the fee-rate field. It is hidden together with the shares field for
        // dividends.
        final View parent = (View) feeRateEdit.getParent();
        
        // gets default commission settings
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        feeCheckbox.setChecked(preferences.getBoolean("TRANSACTION_AUTO_COMMISSION", false));
        // The rate is stored as a fraction and shown as a percent, so it is multiplied by 100 here
        // and divided by 100 when saved. A zero or missing rate leaves the field empty.
        float feeRate = preferences.getFloat("TRANSACTION_AUTO_COMMISSION_RATE", 0.0F);
        feeRate = feeRate * 100;
        if (feeRate > 0) {
            feeRateEdit.setText(String.valueOf(feeRate));
        }
        
        // Recomputes the fee whenever shares, price or rate text changes, but only while
        // auto-commission is checked and the type is not dividends (position 2). The fee is shares
        // × rate/100 × price: 200 shares at 12.5 with rate 0.3 gives 200 × 0.003 × 12.5 = 7.5. A
        // field that fails to parse, or a negative shares or price, leaves the fee untouched.
        // Toggling the checkbox or the type does not trigger it; only the next text edit does.
        TextWatcher textWatcher = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                int type = typeSpinner.getSelectedItemPosition();
                if (feeCheckbox.isChecked() && type != 2) {
                    String sharesString = sharesEdit.getText().toString();
                    String avgPriceString = avgPriceEdit.getText().toString();
                    try {
                        float shares = Float.parseFloat(sharesString);
                        float avgPrice = Float.parseFloat(avgPriceString);
                        float feeRate = Float.parseFloat(feeRateEdit.getText().toString());
                        if (shares >= 0 && avgPrice >= 0) {
                            float cost = shares * (feeRate / 100) * avgPrice;
                            feeEdit.setText(NUMBER_FORMAT.format(cost));
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        };
        feeRateEdit.addTextChangedListener(textWatcher);
        avgPriceEdit.addTextChangedListener(textWatcher);
        sharesEdit.addTextChangedListener(textWatcher);
        
        //
        // type
        //
        
        String[] types = new String[] { getString(R.string.type_buy),
                getString(R.string.type_sell),
                getString(R.string.type_dividends) };
        // Spinner positions 0, 1 and 2 are buy, sell and dividends. These indexes are the
        // transaction type values passed to the service and compared with 2 throughout.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, types);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> spinner, View view, int position,
                long id) {
                // Dividends reuse the price field for the cash amount and hide shares and the
                // fee-rate row. Price and fee are cleared. Switching back to buy or sell only
                // restores visibility and the hint.
                if (position == 2) {
                    // Dividends
                    sharesEdit.setVisibility(View.GONE);
                    parent.setVisibility(View.GONE);
                    avgPriceEdit.setHint(R.string.cash);
                    avgPriceEdit.setText("");
                    feeEdit.setText("");
                } else {
                    sharesEdit.setVisibility(View.VISIBLE);
                    parent.setVisibility(View.VISIBLE);
                    avgPriceEdit.setHint(R.string.avgPrice);
                }
            }
            
            public final void onNothingSelected(AdapterView<?> spinner) {
            }
        });

        //
        // default date
        //
        
        final Date mydate = new Date();
        // New transactions default to today.
        timeEdit.setText(DATE_FORMAT.format(mydate));
        timeEdit.setOnClickListener(new View.OnClickListener() {
            
            public final void onClick(View view) {
                int myear, mmonth, mday;
                // Opens the picker on the date currently shown. If that text does not parse, the
                // calendar keeps the current date.
                final Calendar initial = Calendar.getInstance();
                try {
                    initial.setTime(DATE_FORMAT.parse(timeEdit.getText().toString()));
                } catch (ParseException ex) {
                    // ignore
                }
                myear = initial.get(Calendar.YEAR);
                mmonth = initial.get(Calendar.MONTH);
                mday = initial.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(TransactionsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    
                    public final void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                        int dayOfMonth) {
                        // Only year, month and day are set. Months are zero-based in both
                        // DatePicker and Calendar, so they pass through unchanged. The time of day
                        // from getInstance is dropped again by the yyyy-MM-dd format.
                        final Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        timeEdit.setText(DATE_FORMAT.format(c.getTime()));
                    }
                }, myear, mmonth, mday).show();
            }
        });

        builder.setView(view);

        // Cancel still saves the auto-commission checkbox and the rate, converted back from
        // percent to a fraction, so 0.3 becomes 0.003. An empty or unparsable rate is saved as 0.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            
            public final void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = preferences.edit();
                String str = feeRateEdit.getText().toString();
                float feeRate = 0;
                try {
                    feeRate = Float.parseFloat(str);
                    feeRate = feeRate / 100;
                } catch (Exception ex) {
                    // ignore
                }
                editor.putBoolean("TRANSACTION_AUTO_COMMISSION", feeCheckbox.isChecked());
                editor.putFloat("TRANSACTION_AUTO_COMMISSION_RATE", feeRate);
                com.calvinor.android.common.PrefsEditorUtils.commit(editor);
            }
        });

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            // Saves the commission settings exactly as Cancel does, then parses, validates and
            // stores the transaction.
            public final void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = preferences.edit();
                String str = feeRateEdit.getText().toString();
                float feeRate = 0;
                try {
                    feeRate = Float.parseFloat(str);
                    feeRate = feeRate / 100;
                } catch (Exception ex) {
                    // ignore
                }
                editor.putBoolean("TRANSACTION_AUTO_COMMISSION", feeCheckbox.isChecked());
                editor.putFloat("TRANSACTION_AUTO_COMMISSION_RATE", feeRate);
                com.calvinor.android.common.PrefsEditorUtils.commit(editor);

                String sshares = sharesEdit.getText().toString();
                String sprice = avgPriceEdit.getText().toString();
                String sfee = feeEdit.getText().toString();
                String stime = timeEdit.getText().toString();
                int type = typeSpinner.getSelectedItemPosition();

                float shares = 0;
                float price = 0;
                float fee = 0;
                long time = 0;

                // Shares, fee and date share one try block: if shares fails to parse, fee and time
                // also stay 0. Empty fields count as 0. Price is parsed separately, so a bad
                // shares value does not zero it.
                try {
                    shares = TextUtils.isEmpty(sshares) ? 0 : Float.parseFloat(sshares);
                    fee = TextUtils.isEmpty(sfee) ? 0 : Float.parseFloat(sfee);
                    time = DATE_FORMAT.parse(stime).getTime();
                } catch (Exception ex) {
                    // ignore
                }

                try {
                    price = TextUtils.isEmpty(sprice) ? 0 : Float.parseFloat(sprice);
                } catch (Exception ex) {
                    // ignore
                }

                // Buy and sell (types 0 and 1) need positive shares, and dividends need a nonzero
                // cash amount. Any positive shares value passes whatever the type. For example, a
                // dividend with the hidden shares field empty (0) and cash 5 passes, while a buy
                // with 0 shares is rejected.
                boolean wrongInfo = false;
                if (shares > 0) {
                    // valid input
                } else if (type < 2) {
                    wrongInfo = true;
                } else if (price == 0) {
                    wrongInfo = true;
                }
                
                if (wrongInfo) {
                    Toast.makeText(TransactionsActivity.this, getString(R.string.error_input),
                        Toast.LENGTH_SHORT).show();
                } else {
                    Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
                    if (fragment != null) {
                        TransactionsFragment tfragment = (TransactionsFragment) fragment;
                        List<TransactionV2> transactions = tfragment.transactions;
                        boolean isEditing = transaction != null;
                        // New entries are refused once the current page already lists 50
                        // transactions. Edits are always allowed.
                        if (!isEditing && transactions != null && transactions.size() >= 50) {
                            Toast.makeText(TransactionsActivity.this, R.string.trade_too_many_transactions, Toast.LENGTH_SHORT).show();
                        } else {
                            // Editing changes the passed object and hands it to the service.
                            // Dividends store the cash in money and zero out shares and price;
                            // trades do the reverse. The fee is kept for both.
                            if (isEditing) {
                                transaction.setType(type);
                                transaction.setDate(time);
                                transaction.setFee(fee);
                                if (type == 2) {
                                    transaction.setShares(0);
                                    transaction.setAvgPrice(0);
                                    transaction.setMoney(price);
                                } else {
                                    transaction.setShares(shares);
                                    transaction.setAvgPrice(price);
                                    transaction.setMoney(0);
                                }
                                app.dataStore.transactionStore.updateTransaction(tfragment.portfolio.getName(),
                                        symbol, transaction);
                            } else {
                                // For dividends the cash goes in the money argument, with zero
                                // shares and price. Trades pass shares and price with zero money.
                                if (type == 2) {
                                    app.dataStore.transactionStore.insertTransaction(tfragment.portfolio.getName(),
                                        symbol, type, 0, 0, fee, price, time);
                                } else {
                                    app.dataStore.transactionStore.insertTransaction(tfragment.portfolio.getName(),
                                        symbol, type, shares, price, fee, 0, time);
                                }
                            }
                            // Reloads so that the page shows what the service stored.
                            tfragment.reloadTransactions();
                            dirty = true;
                        }
                    }
                }
            }
        });

        if (transaction != null) {
            // Spinner positions equal transaction types, so the saved type selects its own entry,
            // and that selection triggers the dividend layout when needed.
            final int type = transaction.getType();
            typeSpinner.setSelection(transaction.getType(), true);
            
            // Fill the fields after a short delay, so the type spinner's selection
            // handler (which clears fields for dividends) runs first
            Runnable r = new Runnable() {
                public final void run() {
                    sharesEdit.setText(transaction.getShares() == 0 ? "" : NUMBER_FORMAT.format(transaction.getShares()));
                    feeEdit.setText(transaction.getFee() == 0 ? "" : NUMBER_FORMAT.format(transaction.getFee()));
                    
                    final Date date = new Date();
                    date.setTime(transaction.getDate());
                    timeEdit.setText(DATE_FORMAT.format(date));
                    
                    if (type == 2) {
                        avgPriceEdit.setText(transaction.getMoney() == 0 ? "" : NUMBER_FORMAT.format(transaction.getMoney()));
                    } else {
                        avgPriceEdit.setText(transaction.getAvgPrice() == 0 ? "" : NUMBER_FORMAT.format(transaction.getAvgPrice()));
                    }
                }
            };
            new Handler().postDelayed(r, 300);
        }
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Builds one TransactionsFragment per entry in portfolios and keeps each one in a SparseArray
     * by position, so the activity can reach the fragment on the visible page. getFragment returns
     * null for a page whose fragment was never built.
     */
    public final class PortfolioPagerAdapter extends FragmentStatePagerAdapter {
        
        private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        @Override
        public final CharSequence getPageTitle(int position) {
            return portfolios.get(position).getName();
        }
        
        public PortfolioPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            return portfolios.size();
        }

        @Override
        public final Fragment getItem(int position) {
            PortfolioV2 portfolio = portfolios.get(position);

            // Each fragment gets its portfolio, the symbol and the page count. The entry for this
            // position is replaced whenever the pager builds that page again.
            TransactionsFragment fragment = (TransactionsFragment) TransactionsFragment.newInstance(portfolio, symbol, getCount());
            fragments.put(position, fragment);
            
            return fragment;
        }

        public final Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Jumps straight to the chosen page without a scroll animation.
        pager.setCurrentItem(itemPosition, false);
        return true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The same four actions the receiver checks. This registration is paired with the
        // unregister call in onPause.
        String[] actions = new String[] {
            app.buildActionName("QUOTES_UPDATE_CACHE_HIT"),
            app.buildActionName("QUOTES_UPDATE_SUCCESSED"),
            app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"),
            app.buildActionName("QUOTES_UPDATE_END"),
        };
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        registerReceiver(quotesReceiver, filter);
        
        // Remove any pending refresh before scheduling it again
        handler.removeCallbacks(refreshTask);
        // The first refresh runs 1.5 seconds after resuming. Later ones are chained by the
        // receiver on each update end.
        handler.postDelayed(refreshTask, QUOTES_UPDATE_DELAY);
    }
}
