/*
 * Shows one market category's securities as a paged quote list, 40 rows per page. Pulling at the
 * bottom or top starts a MarketNodeTask for the next or previous page; its results come back as
 * TASK_FINISHED or TASK_FAILED on workHandler, and showList then updates the adapter, the pull
 * directions and the header. After each list update a QuoteUpdateTask refreshes prices. The
 * broadcasts it sends are caught by quotesReceiver, which redraws the rows and schedules the next
 * price refresh. The refreshingDown and refreshingUp flags are shared across these steps and stay
 * set until a TASK_ENDED message clears them.
 */
package com.calvinor.android.smartstock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.smartstock.adapter.StockQuoteAdapter;
import com.calvinor.android.smartstock.asynctask.MarketNodeTask;
import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstockcn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MarketCenterCateDetailActivity extends BaseActivity {

    /**
     * The three message codes that CateDetailHandler dispatches on; they only need to be distinct
     * from each other.
     */
    private static final int TASK_FINISHED = 11000;

    private static final int TASK_FAILED = 11001;

    private static final int TASK_ENDED = 11002;

    ProgressBar loadingBar;

    TextView titleView;

    TextView subtitleView;

    SwipyRefreshLayout swipeRefresh;

    ListView listView;

    StockQuoteAdapter adapter;

    /**
     * Zero-based index of the page on screen; it changes only when a page load returns rows.
     */
    int pageIndex;

    int pageSize = 40;

    boolean topEnabled;

    boolean bottomEnabled;

    /**
     * Set by a bottom pull and cleared by TASK_ENDED, so it must still be set when the page
     * result arrives.
     */
    boolean refreshingDown;

    boolean refreshingUp;

    /**
     * Delay between automatic price refreshes in milliseconds; 0 or less turns them off.
     */
    int updateIntervalMs;

    Handler uiHandler = new Handler();

    /**
     * Receives the page task's messages; it is assigned in onCreate, so everything that posts to
     * it must run after onCreate.
     */
    Handler workHandler;

    private static final class CateDetailHandler extends com.calvinor.android.common.ActivityHandler {
        public CateDetailHandler(MarketCenterCateDetailActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg, Object owner) {
            // The same message can be handled more than once, so each what code is tested
            // separately rather than in an else chain.
            MarketCenterCateDetailActivity self = (MarketCenterCateDetailActivity) owner;

            if (msg.what == TASK_FINISHED) {
                self.swipeRefresh.setRefreshing(false);

                @SuppressWarnings("unchecked")
                List<SN> list = (List<SN>) msg.obj;
                // An empty page keeps the current rows and page index. For example, a bottom pull
                // past the last page redraws the old items with transition false, which turns the
                // bottom pull off.
                if (list.size() == 0 && self.items != null) {
                    self.showList(self.items, false);
                } else {

                    // The page index moves only after rows arrive. For example, pageIndex 2 plus a
                    // bottom pull requested page 3, and it becomes 3 here.
                    if(self.refreshingDown){
                        self.pageIndex++;
                    }
                    if(self.refreshingUp){
                        self.pageIndex--;
                    }

                    self.showList(list, true);
                }
                self.loadingBar.setVisibility(View.GONE);
                self.listView.setVisibility(View.VISIBLE);
                self.contentView.setVisibility(View.VISIBLE);
            }

            if (msg.what == TASK_FAILED) {
                self.swipeRefresh.setRefreshing(false);

                // A failed first load has no list to fall back on, so the list is hidden and the
                // loading bar is shown again. A failed page turn or reload keeps the current page.
                if (!self.refreshingDown && !self.refreshingUp && self.items == null) {
                    Toast.makeText(self, R.string.update_failed, Toast.LENGTH_SHORT).show();
                    self.loadingBar.setVisibility(View.VISIBLE);
                    self.listView.setVisibility(View.GONE);
                    self.contentView.setVisibility(View.GONE);
                }else{
                    self.loadingBar.setVisibility(View.GONE);
                }
            }

            // Ends a load cycle: the direction flags are cleared and the task slot is freed. A
            // forced reload is then scheduled 20 seconds later, and it only proceeds if no other
            // task holds the slot by then.
            if (msg.what == TASK_ENDED) {
                self.refreshingUp = false;
                self.refreshingDown = false;
                self.workHandler.removeCallbacks(self.refreshRunnable);
                self.workHandler.postDelayed(self.refreshRunnable, 20 * 1000);
                self.quotesTask = null;
            }

        }

    }

    /**
     * Runs on workHandler and forces a reload of the current page, because neither direction flag
     * is set after TASK_ENDED.
     */
    Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            requestPage(true);
        }

    };

    Runnable loadPageRunnable = new Runnable() {

        public void run() {
            // The requested page is derived from the flags rather than stored, so pageIndex stays
            // the page on screen until rows come back.
            int page = pageIndex;
            if(refreshingDown){
                page++;
            }
            if(refreshingUp){
                page--;
            }
            quotesTask = new MarketNodeTask(MarketCenterCateDetailActivity.this, workHandler, cateId, page);
            executeTask(quotesTask);
        }
    };

    /**
     * A user pull (forceUpdate false) replaces any running task. Its handler is detached first so
     * that a late result cannot change the page or the flags.
     */
    private void requestPage(boolean forceUpdate) {
        // A forced load is skipped while a page load is still running
        if (quotesTask != null && forceUpdate) {
            return;
        }

        if (quotesTask != null) {
            quotesTask.handler = null;
            quotesTask.cancel(true);
            quotesTask = null;
        }

        // Posted to the UI thread because this can run from refreshRunnable on workHandler.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }

        });

        // Removing before posting keeps at most one page load queued.
        workHandler.removeCallbacks(loadPageRunnable);
        workHandler.post(loadPageRunnable);
    }

    /**
     * Asks for fresh quotes on every symbol in the list. The id tag makes the resulting broadcasts
     * pass the filter in quotesReceiver; with no rows, nothing is started.
     */
    Runnable autoRefreshRunnable = new Runnable() {
        public void run() {

            List<String> symbols = getSymbols();
            if (symbols.size() > 0) {
                executeTask(new QuoteUpdateTask(MarketCenterCateDetailActivity.this, "MarketCenterCateDetail",
                        symbols));
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering throws if the receiver is not registered, and that exception is ignored.
        try {
            unregisterReceiver(quotesReceiver);
        } catch (Exception e) {
        }

        // Stops all pending refresh work while the screen is paused.
        uiHandler.removeCallbacks(autoRefreshRunnable);

        workHandler.removeCallbacks(loadPageRunnable);
        workHandler.removeCallbacks(refreshRunnable);
    }

    private BroadcastReceiver quotesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            String id = null;
            if (intent.hasExtra("id")) {
                id = intent.getStringExtra("id");
            }
            // Only broadcasts tagged by this screen's quote task are handled, and only while the
            // action bar's selected navigation index is 0 or 1.
            if (id == null || !id.startsWith("MarketCenterCateDetail")
                    || getSupportActionBar().getSelectedNavigationIndex() > 1) {

                return;
            }

            if (action.equals(app.buildActionName("QUOTES_UPDATE_STARTED"))) {
                setRefreshPending(true);
            }
            if (action.equals(app.buildActionName("QUOTES_UPDATE_END"))) {
                setRefreshPending(false);
                uiHandler.removeCallbacks(autoRefreshRunnable);
                // Each finished price update schedules the next one, so with the default interval
                // of 10 seconds, quotes refresh every 10 seconds after the previous update ends.
                if (updateIntervalMs > 0) {
                    uiHandler.postDelayed(autoRefreshRunnable, updateIntervalMs);
                }
            }
            if (action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED"))
                    || action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"))) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A total update time of 0 means no time is recorded, and the subtitle keeps its
                // text. Otherwise a time on March 5 at 14:07 shows as "03-05 14:07".
                long date = appSettings.getQuotes().getTotalUpdateDate(getSymbols());
                if (date != 0) {
                    try {
                        Date updatedAt = new Date(date);
                        subtitleView.setText(getString(R.string.updatedAt) + " "
                                + new SimpleDateFormat("MM-dd HH:mm").format(updatedAt));

                    } catch (Exception ex) {
                    }

                }
            }
            if (action.equals(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"))) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                long date = appSettings.getQuotes().getTotalUpdateDate(getSymbols());
                if (date != 0) {
                    try {
                        Date updatedAt = new Date(date);
                        subtitleView.setText(getString(R.string.updatedAt) + " "
                                + new SimpleDateFormat("MM-dd HH:mm").format(updatedAt));

                    } catch (Exception ex) {
                    }

                }

            }

        }
    };

    /**
     * Rows shown in the list; the adapter holds this same list, so it is edited in place after the
     * adapter exists.
     */
    List<SN> items;

    View contentView;

    String cateName;

    String cateId;

    MarketNodeTask quotesTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        workHandler = new CateDetailHandler(this);

        setContentView(R.layout.market_center_cate_detail);

        // The preference is stored as a string of seconds: the default "10" gives 10000. A value
        // that is not a number makes parseInt throw.
        updateIntervalMs = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("SYMBOL_DATA_UPDATE_INTERVAL", "10")) * 1000;

        listView = (ListView) findViewById(R.id.listView);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        titleView = (TextView) findViewById(R.id.headerTitle);
        subtitleView = (TextView) findViewById(R.id.headerSubTitle);
        subtitleView.setText(R.string.loading);

        // The header's parent view is hidden together with the list until the first page arrives.
        contentView = (View)subtitleView.getParent();

        contentView.setVisibility(View.GONE);

        listView.setVisibility(View.GONE);

        // Expects the launching intent to carry cateId and cateName extras.
        Bundle bundle = getIntent().getExtras();
        cateId = bundle.getString("cateId");
        cateName = bundle.getString("cateName");
        setTitle(cateName);

        swipeRefresh = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                try {
                    SN security = (SN) a.getItemAtPosition(position);
                    if (security != null) {
                        // Opens the detail screen through an action named after the package,
                        // passing the symbol and name of the tapped row. Failures, such as no
                        // activity handling the action, are ignored.
                        Intent symbolDetailIntent = new Intent(app.getPackageName() + ".action.SHOW_DETAIL");
                        symbolDetailIntent.putExtra("symbol", security.symbol);
                        symbolDetailIntent.putExtra("name", security.name);
                        symbolDetailIntent.putExtra("normalFlow", true);
                        startActivity(symbolDetailIntent);
                    }
                } catch (Exception e) {
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only one direction flag is set at a time, and that tells loadPageRunnable and
                // the result handler which way to page.
                if(direction == SwipyRefreshLayoutDirection.BOTTOM){
                    refreshingDown = true;
                    refreshingUp = false;
                    requestPage(false);
                }else if(direction == SwipyRefreshLayoutDirection.TOP){
                    refreshingDown = false;
                    refreshingUp = true;
                    requestPage(false);
                }
            }

        });

        // The first load is forced: no task exists yet, so it always goes ahead.
        requestPage(true);

    }

    private void showList(List<SN> list, boolean transition) {

        // The header shows the one-based page number, so pageIndex 0 displays page 1.
        titleView.setText("第 " + (pageIndex + 1) + " 页");

        // Jump back to the first row after paging
        boolean up = false;
        if ((refreshingDown || refreshingUp) && transition) {
            up = true;
        }
        // A full page means more may follow. For example, 40 rows on page 0 allow only a bottom
        // pull, while 40 rows on page 2 allow both directions. A short page, or a redraw with no
        // new rows, allows only a top pull, or no pull at all on page 0.
        if (list.size() >= pageSize && transition) {
            if (pageIndex > 0) {
                bottomEnabled = true;
                topEnabled = true;
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
            } else {
                bottomEnabled = true;
                topEnabled = false;
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);

            }
            swipeRefresh.setEnabled(true);

        } else {
            if (pageIndex > 0) {
                bottomEnabled = false;
                topEnabled = true;
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setEnabled(true);
            } else {
                bottomEnabled = false;
                topEnabled = false;
                swipeRefresh.setEnabled(false);
                titleView.setText("");
            }

        }

        if (adapter != null) {
            // On the empty-result path, list is items itself, and clearing it first would leave
            // the list empty.
            if (items != list) {
                items.clear();
                items.addAll(list);
            }
            adapter.notifyDataSetChanged();

        } else {
            // The first call creates the backing list and adapter; later calls reuse them and only
            // notify the adapter.
            items = new ArrayList<SN>();
            items.addAll(list);
            adapter = new StockQuoteAdapter(this, items);
            listView.setAdapter(adapter);
        }

        if (up) {
            listView.setSelectionFromTop(0, 0);

        }

        // Each list update starts a price refresh for the rows now shown.
        uiHandler.post(autoRefreshRunnable);

        // Shows the update time from the quote cache right away, without waiting for a broadcast.
        long date = appSettings.getQuotes().getTotalUpdateDate(getSymbols());
        if (date != 0) {
            try {
                Date updatedAt = new Date(date);
                subtitleView.setText(getString(R.string.updatedAt) + " "
                        + new SimpleDateFormat("MM-dd HH:mm").format(updatedAt));

            } catch (Exception ex) {
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_STARTED"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_END"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_FAILED"));
        registerReceiver(quotesReceiver, intentFilter);

        // Restarts the refreshes that onPause stopped.
        uiHandler.post(autoRefreshRunnable);
        workHandler.postDelayed(refreshRunnable, 20 * 1000);
    }

    /**
     * Collects the symbols of the shown rows, skipping null entries. It returns an empty list
     * before the first page loads.
     */
    private List<String> getSymbols() {
        List<String> symbols = new ArrayList<String>();
        if (items != null) {
            for (SN entity : items) {
                if (entity != null) {
                    symbols.add(entity.symbol);
                }
            }
        }
        return symbols;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        // The menu is kept in the inherited field before setupSearchView runs.
        this.menu = menu;
        setupSearchView();
        return super.onCreateOptionsMenu(menu);
    }

}
