/*
 * Shows a two-pane portfolio screen: the left pane lists every portfolio with its position count
 * and a dot on the selected one, and the right pane lists the selected portfolio's positions under
 * a summary header, with an edit button in the footer. onResume rebuilds both panes from
 * dataManager, picks a portfolio and calls showPortfolioDetail, which builds the position list,
 * loads saved holdings on a background thread and schedules the first quote refresh. Refreshing
 * runs as a loop: refreshTask starts a QuoteUpdateTask tagged with the portfolio id, and the
 * broadcast receiver posts refreshTask again when that task reports its end, redrawing the list on
 * success. Context-menu and dialog handlers edit currentPortfolio in place and set changed, which
 * onPause turns into a single dataManager.save call.
 */
package com.calvinor.android.smartstock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.adapter.PositionListAdapter;
import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionHold;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstockcn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PortfolioTwoPanesActivity extends BaseActivity {
    
    /**
     * Holds the portfolio list built in onResume; it is emptied and refilled on every resume.
     */
    LinearLayout mainPane;
    /**
     * Holds at most one child, the position list of currentPortfolio; other code relies on this
     * through getChildCount() == 1 and getChildAt(0).
     */
    LinearLayout detailPane;

    /**
     * Set by the remove and move handlers; onPause saves and clears it, so several edits between
     * pauses produce one save.
     */
    boolean changed = false;
    /**
     * Reloaded from dataManager in every onResume; row positions in the left list index straight
     * into it.
     */
    ArrayList<PortfolioV2> portfolios;
    /**
     * Must be an element of portfolios for indexOf to find it; onResume resets it when it is
     * missing and falls back to the first portfolio.
     */
    PortfolioV2 currentPortfolio;
    /**
     * Replaced each time showPortfolioDetail runs, so receivers and menu handlers always notify
     * the list that is currently shown.
     */
    PositionListAdapter positionAdapter;
    ArrayAdapter groupAdapter;
    
    /**
     * Milliseconds between the end of one quote update and the start of the next; onResume
     * overwrites it from preferences, and a value of zero or less stops the receiver from
     * rescheduling.
     */
    int updateInterval = 6000;
    LayoutInflater inflater;
    
    /**
     * Scroll state captured in onPause and restored in onResume, but only for the portfolio named
     * in savedPortfolioName.
     */
    int savedPosition;
    int scrollOffset;
    String savedPortfolioName;
    
    /**
     * Header and footer rows are added without a data object, so getItemAtPosition returns null
     * for them and the null check ignores those taps.
     */
    final OnItemClickListener positionClickListener = new OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, 
                final View view, int position, long id) {
            PositionV2 pos = (PositionV2)parent.getItemAtPosition(position);
            if (pos != null) {
                Intent intent = new Intent(PortfolioTwoPanesActivity.this, PositionDetailsActivity.class);
                Bundle b = new Bundle();
                b.putString("symbol", pos.getSymbol());
                b.putString("name", pos.getName());
                b.putString("portfolio", currentPortfolio.getName());
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    };
    
    /**
     * Handles only broadcasts whose id starts with "^^Portfolio", the prefix refreshQuotes gives
     * its task id, so quote updates started by other screens are ignored here.
     */
    private BroadcastReceiver quotesReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                String updatedId = null;
                if (intent.hasExtra("id")) {
                    updatedId = intent.getStringExtra("id");
                }
                
                if (updatedId != null && updatedId.startsWith("^^Portfolio")) {
                    if (action.equals(app.buildActionName("QUOTES_UPDATE_STARTED"))) {
                        // STARTED and END only toggle the refresh indicator; the data itself is
                        // redrawn by the success branch below.
                        setRefreshPending(true);
                    }
                    if (action.equals(app.buildActionName("QUOTES_UPDATE_END"))) {
                        setRefreshPending(false);
                        // Removing before posting keeps at most one refreshTask pending; with an
                        // interval of 10000 the next update starts ten seconds after the previous
                        // one ended, so this loop never overlaps its own updates.
                        handler.removeCallbacks(refreshTask);
                        // reschedule a job to update data.
                        if (updateInterval > 0) {
                            handler.postDelayed(refreshTask, updateInterval);
                        }
                    }

                    if (action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED")) ||
                            action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY")) ||
                            action.equals(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"))) {
                        // update header title
                        if (updatedId.contains("_" + currentPortfolio.getName())) {
                            // The detail list must already be in the pane before its header
                            // subtitle can be looked up.
                            if (detailPane.getChildCount() == 1) {
                                TextView subTitle = (TextView)detailPane.findViewById(R.id.headerSubTitle);
                                subTitle.setText(getString(R.string.updatedAt) + " " + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
                            }
                        }
                        if (positionAdapter != null) {
                            // Redrawing is skipped while hidden; onResume rebuilds the lists
                            // anyway when the screen returns.
                            if (resumed) {
                                positionAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Closes the screen to free its views and lists only when it is not in the foreground; a
        // visible screen is left running.
        if (!resumed) {
            finish();
        }
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        
        // Only the two running-pressure levels close the screen; the other trim levels just reach
        // the superclass.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_RUNNING_LOW) {
            if (!resumed) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the panes and the inflater are bound here; their contents are built in onResume so
        // they are rebuilt every time the screen returns.
        setContentView(R.layout.portfolio_twopanes);
        
        mainPane = (LinearLayout)findViewById(R.id.mainPane);
        detailPane = (LinearLayout)findViewById(R.id.detailPane);
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setRefreshPending(false);
    }

    final void editPortfolios() {
        // Opens the portfolio group editor; when it returns, onResume reloads portfolios, so added
        // or deleted groups show up without any extra call here.
        Intent intent = new Intent(this, PortfolioGroupEditorActivity.class);
        Bundle b = new Bundle();
        intent.putExtras(b);
        startActivity(intent);
    }
    
    /**
     * Rebuilds the right pane for currentPortfolio and does nothing when it is null. It also marks
     * the matching row on the left and restarts the refresh timer so the new portfolio's quotes
     * load.
     */
    final void showPortfolioDetail() {
        if (currentPortfolio != null) {

            detailPane.removeAllViews();

            // Checking the row and then notifying the group adapter moves the blue dot, because
            // the group getView compares each row with the checked position.
            int groupIndex = portfolios.indexOf(currentPortfolio);
            ((ListView)mainPane.getChildAt(0)).setItemChecked(groupIndex, true);
            groupAdapter.notifyDataSetChanged();

            // check group name
            if (currentPortfolio.getName() == null) {
                // A missing name is filled in here before anything else reads it, so the header,
                // footer and task id all see a name.
                currentPortfolio.setName(getString(R.string.default_group_name));
            }
            
            ListView listView = (ListView)inflater.inflate(R.layout.portfolio_list, 
                    null, false);
            
            listView.setOnItemClickListener(positionClickListener);

            // footer section
            View footerView = inflater.inflate(R.layout.portfolio_footer, null, false);
            
            // The footer's first button has no use on this screen and is hidden; the second edits
            // the current portfolio.
            View button = footerView.findViewById(R.id.footerButton1);
            button.setVisibility(View.GONE);
            button = footerView.findViewById(R.id.footerButton2);
            String groupName = currentPortfolio.getName();
            if (groupName == null) {
                groupName = getString(R.string.unknown_group); 
            }
            ((Button)button).setText(String.format(getString(R.string.edit_portfolio), groupName));
            ((Button)button).setOnClickListener(new OnClickListener(){
                @Override
                public final void onClick(View v) {
                    editCurrentPortfolio();
                }
            });
            
            listView.addFooterView(footerView);
            
            // header section
            View headerView = inflater.inflate(R.layout.portfolio_title_header,
                    null, false);
            
            TextView headTitle = (TextView)headerView.findViewById(R.id.headerTitle);
            
            // For the second of three portfolios named "Tech" the title reads "Tech (2/3)".
            headTitle.setText(groupName + " (" + (groupIndex + 1) + "/" + portfolios.size() + ")");
            
            // other views
            listView.addHeaderView(headerView);
            
            final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
            
            // Every notifyDataSetChanged re-sorts the positions with the stored sort type and the
            // cached quotes before redrawing, so quote broadcasts, the sort dialog and the
            // holdings load all keep the order current.
            PositionListAdapter adapter = new PositionListAdapter(this, currentPortfolio.getPositions()) {
                @Override
                public final void notifyDataSetChanged() {
                    int sortType = prefs.getInt("portfolio_sort_type", 0);
                    SimpleQuotes quotes = appSettings.getQuotes();
                    portfolio.sort(sortType, quotes);
                    super.notifyDataSetChanged();
                }
            };
            // The override above reads portfolio, so this assignment has to come before the first
            // notifyDataSetChanged call.
            adapter.portfolio = currentPortfolio;
            // The header row shows portfolio-level summary values, which the adapter fills into
            // that view.
            adapter.bindSummaryViews(headerView);
            
            listView.setAdapter(adapter);
            
            adapter.notifyDataSetChanged();
            positionAdapter = adapter;

            detailPane.removeAllViews();
            detailPane.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            // Long-pressing a position row leads to onCreateContextMenu, which builds the
            // per-position menu.
            registerForContextMenu(listView);
            
            TextView subTitle = (TextView)listView.findViewById(R.id.headerSubTitle);
            
            // The subtitle stays blank when the cache has no update time for these symbols, which
            // it reports as 0.
            subTitle.setText("");
            long date = appSettings.getQuotes().getTotalUpdateDate(getSymbols());

            if (date != 0) {
                try {
                    Date d = new Date(date);
                    subTitle.setText(getString(R.string.updatedAt) + " " + new SimpleDateFormat("MM-dd HH:mm").format(d));
                } catch (Exception e) {
                }
            }
            

            // Replacing any pending refresh means a switch between portfolios refreshes the new
            // one 1.5 seconds later instead of running the old schedule.
            handler.removeCallbacks(refreshTask);

            handler.postDelayed(refreshTask, 1500);

            { // read saved holding data
                // The portfolio and adapter are captured so the loaded holdings are applied to the
                // portfolio that was shown when loading began, even if the user switches before
                // the thread finishes.
                final PortfolioV2 portfolioV2 = currentPortfolio;
                final PositionListAdapter shownAdapter = positionAdapter;
                if (shownAdapter != null && portfolioV2 != null) {
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            // The holdings store is read off the UI thread; the result is keyed by
                            // symbol.
                            final Map<String, PositionHold> map = 
                                    app.dataStore.transactionStore.getHoldingsByPortfolio(portfolioV2.getName());
                            
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if (map != null) {
                                        for (PositionV2 pos : portfolioV2.getPositions()) {
                                            // A symbol with no saved entry gets a null hold, which
                                            // clears any hold left from a previous load.
                                            pos.setPositionHold(map.get(pos.getSymbol()));
                                        }
                                        
                                        if (shownAdapter != null) {
                                            // The notify re-sorts as well, so sort types that
                                            // depend on holdings take effect once the holdings
                                            // arrive.
                                            shownAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Starts one quote update for every symbol of currentPortfolio. With no positions no task
     * starts, so no end broadcast comes from this call to post refreshTask again.
     */
    private void refreshQuotes() {
        List<String> symbols = getSymbols();
        if (symbols.size() > 0) {
            // This id is what the receiver matches on, both by prefix and by the "_" plus name
            // part.
            String id = "^^Portfolio_" + currentPortfolio.getName();
            executeTask(new QuoteUpdateTask(this, id, symbols));
        }
    }
    
    /**
     * Collects symbols in position order, keeping duplicates; callers use it for the quote task
     * and the cached update time.
     */
    private List<String> getSymbols() {
        List<String> symbols = new ArrayList<String>();
        for(PositionV2 pos : currentPortfolio.getPositions()) {
            symbols.add(pos.getSymbol());
        }

        return symbols;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Registering the receiver here and unregistering in onPause limits quote broadcasts to
        // while the screen is in front.
        setRefreshPending(false);
        
        IntentFilter iF = new IntentFilter();
        iF.addAction(app.buildActionName("QUOTES_UPDATE_STARTED"));
        iF.addAction(app.buildActionName("QUOTES_UPDATE_END"));
        iF.addAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED"));
        iF.addAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"));
        iF.addAction(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"));
        iF.addAction(app.buildActionName("QUOTES_UPDATE_FAILED"));
        registerReceiver(quotesReceiver, iF);

        // Fetched again on every resume, so edits made in the editor activities show up here.
        portfolios = dataManager.getPortfolios();
        final ListView listView = (ListView)inflater.inflate(R.layout.portfolio_list, null, false);
        // Single choice mode provides the checked position that the group getView uses to draw the
        // selection dot.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        View footerView = inflater.inflate(R.layout.portfolio_menu_footer, null, false);
        Button addBtn = (Button)footerView.findViewById(R.id.footerButton1);
        
        addBtn.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v) {
                editPortfolios();
            }
        });

        View pview = footerView.findViewById(R.id.promptText);
        pview.setVisibility(View.GONE);

        listView.addFooterView(footerView);
        
        // The selection marker is a blue circle 10 dp across, built once and shared by every row.
        int size = DisplayUtils.dipToPx(this, 10);
        final ShapeDrawable selDrawable = new ShapeDrawable(new OvalShape());
        selDrawable.setIntrinsicWidth(size);
        selDrawable.setIntrinsicHeight(size);
        selDrawable.getPaint().setColor(getResources().getColor(R.color.blue));
        
        // Each row shows the portfolio name with its position count, for example "Tech (5)"; a
        // null position list counts as 0.
        groupAdapter = new ArrayAdapter<PortfolioV2>(this, 0, portfolios) {
            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                View view;
                
                if (convertView == null) {
                    LayoutInflater mLayoutInflater = (LayoutInflater)
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = mLayoutInflater.inflate(R.layout.portfolio_group_menu_item, parent, false);
                } else {
                    view = convertView;
                }
                
                TextView tw = (TextView)view.findViewById(R.id.label);
                PortfolioV2 group = portfolios.get(position);
                int count = 0;
                List<PositionV2> list = group.getPositions(); 
                if (list != null) {
                    count = list.size();
                }
                
                ImageView imageView = (ImageView)view.findViewById(R.id.itemImage);
                tw.setText(group.getName() + " (" + count + ")");
                imageView.setVisibility(View.GONE);
                // Only the checked row shows the dot; the image is hidden first because recycled
                // row views may still show it.
                if (position == listView.getCheckedItemPosition()) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(selDrawable);
                }
                
                return view;
            }
        };

        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Picking a portfolio on the left replaces the right pane and restarts the refresh
                // timer for it.
                currentPortfolio = portfolios.get(position);
                showPortfolioDetail();
            }
        });

        // A portfolio removed in the editor is no longer in the reloaded list, so the selection is
        // dropped and the first portfolio is used below.
        if (currentPortfolio != null && portfolios.indexOf(currentPortfolio) == -1) {
            currentPortfolio = null;
        }

        detailPane.removeAllViews();
        mainPane.removeAllViews();
        mainPane.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        if (currentPortfolio == null) {
            // Requires at least one portfolio; get(0) on an empty list throws.
            currentPortfolio = portfolios.get(0);
        }
        
        showPortfolioDetail();

        // Scroll is restored only when returning to the same portfolio by name; a saved position
        // of 0 is already the top and needs no restore.
        if (savedPosition > 0 && currentPortfolio != null && savedPortfolioName != null && 
                savedPortfolioName.equals(currentPortfolio.getName())) {
            ListView selectionList = (ListView)detailPane.getChildAt(0);
            if (selectionList != null) {
                selectionList.setSelectionFromTop(savedPosition, scrollOffset);
            }
        }

        // date
        if (currentPortfolio != null) {
            // The subtitle is set again from the cached update time, covering the case where the
            // detail list was just rebuilt above.
            if (detailPane.getChildCount() == 1) {
                TextView subTitle = (TextView)detailPane.findViewById(R.id.headerSubTitle);
                
                long date = appSettings.getQuotes().getTotalUpdateDate(getSymbols());
    
                if (date != 0) {
                    try {
                        Date d = new Date(date);
                        subTitle.setText(getString(R.string.updatedAt) + " " + new SimpleDateFormat("MM-dd HH:mm").format(d));
                    } catch (Exception e) {
                    }
                }
            }
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string in seconds: the default "10" gives 10000 ms, "0"
        // turns rescheduling off, and text that is not a number makes parseInt throw.
        String updateIntervl = prefs.getString("SYMBOL_DATA_UPDATE_INTERVAL", "10");
        updateInterval = Integer.parseInt(updateIntervl) * 1000;

        handler.removeCallbacks(refreshTask);
        // The first refresh comes 1.5 seconds after resume; removing first keeps only one pending,
        // since showPortfolioDetail has already posted one.
        handler.postDelayed(refreshTask, 1500);
    }
    
    @Override
    public void onPause() {
        super.onPause();

        try {
            // Unregistering a receiver that is not registered throws, and that is swallowed here.
            unregisterReceiver(quotesReceiver);
        } catch (Exception e) {
            // ignore
        }
        
        // Stops the loop while paused; with the receiver gone, no end broadcast can post
        // refreshTask again until onResume.
        handler.removeCallbacks(refreshTask);

        if (changed) {
            dataManager.savePortfolios();
            changed = false;
        }

        // Stores the adapter position of the first visible row, which counts the header as
        // position 0, and the top offset of the first child, which is negative when that row is
        // partly scrolled off. Any exception, such as an empty detail pane, leaves the earlier
        // values.
        try {
            ListView selectionList = (ListView)detailPane.getChildAt(0);
            View v = selectionList.getChildAt(0);
            
            savedPosition = selectionList.getFirstVisiblePosition();
            scrollOffset = (v == null) ? 0 : v.getTop();
            savedPortfolioName = currentPortfolio.getName();
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.portfolio, menu);
        this.menu = menu;
        setupSearchView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case com.calvinor.android.kit.ad.R.id.menu_refresh:
            refreshQuotes();
            break;
        case R.id.menu_edit:
            editCurrentPortfolio();
            break;
        case R.id.menu_sort:
            if (currentPortfolio == null) {
                break;
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sort_select_type);
            final SharedPreferences defSPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored sort type, 0 when unset, is preselected in the dialog.
            int type = defSPrefs.getInt("portfolio_sort_type", 0);
            
            builder.setSingleChoiceItems(getResources().getStringArray(R.array.sort), type, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int item) {
                    Editor editor = defSPrefs.edit();
                    editor.putInt("portfolio_sort_type", item);
                    PrefsEditorUtils.apply(editor);
                    dialog.dismiss();
                    
                    // Storing the choice first matters: the adapter's notify override reads the
                    // preference back and re-sorts with it.
                    positionAdapter.notifyDataSetChanged();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            break;
        case R.id.menu_edit_portfolios:
            editPortfolios();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void editCurrentPortfolio() {
        Intent intent = new Intent(PortfolioTwoPanesActivity.this, PortfolioEditorActivity.class);
        Bundle b = new Bundle();
        // Passes the portfolio's index in the shared list to the editor; it is -1 when
        // currentPortfolio is not in portfolios.
        b.putInt("portfolioIndex", portfolios.indexOf(currentPortfolio));
        intent.putExtras(b);
        startActivity(intent);
    }
    
    /**
     * Opens AlarmActivity for the long-pressed position. The menu row id is taken as an index into
     * the portfolio's position list, and any failure in that lookup just does nothing.
     */
    private MenuItem.OnMenuItemClickListener alarmMenuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            PortfolioV2 group = currentPortfolio;
            if (group != null) {
                ContextMenuInfo menuInfo = item.getMenuInfo();
                
                try {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
                    int index = (int)info.id;
                    PositionV2 position = group.getPositions().get(index);
                    Intent intent = new Intent(PortfolioTwoPanesActivity.this, AlarmActivity.class);
                    Bundle b = new Bundle();
                    b.putString("symbol", position.getSymbol());
                    b.putString("name", position.getName());
                    intent.putExtras(b);
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
            
            return true;
        }
    };
    
    /**
     * Asks for confirmation, then removes the long-pressed position from currentPortfolio, deletes
     * its holding record and redraws both lists, since the left list shows position counts.
     */
    private MenuItem.OnMenuItemClickListener removeMenuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            PortfolioV2 group = currentPortfolio;
            if (group != null) {
                ContextMenuInfo menuInfo = item.getMenuInfo();
                PositionV2 position = null;
                
                try {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
                    final int index = (int)info.id;
                    position = group.getPositions().get(index);
                    position.getSymbol();
                    final PositionV2 chosen = position;

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                try {
                                    // The position long-pressed is removed, though a quote update
                                    // may have re-sorted the list since.
                                    PositionV2 position = chosen;
                                    String tickerSymbol = position.getSymbol();
                                    currentPortfolio.getPositions().remove(position);
                                    // After removal the list is sorted with type 0 and renumbered
                                    // with reorder, the same steps the move handler uses.
                                    currentPortfolio.sort(0, null);
                                    currentPortfolio.reorder();

                                    app.dataStore.transactionStore.deleteSymbol(currentPortfolio.getName(), tickerSymbol);
                                    positionAdapter.notifyDataSetChanged();
                                    groupAdapter.notifyDataSetChanged();
                                    changed = true;
                                } catch (Exception ex) {
                                }
                            } break;
                            }
                        }
                    };

                    new AlertDialog.Builder(PortfolioTwoPanesActivity.this)
                        .setMessage(String.format(getString(R.string.yousure_delete), position.getName()))
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, listener)
                        .show();

                } catch (Exception ex) {
                }
            }
            
            return true;
        }
    };

    /**
     * Offers every portfolio by name and moves the long-pressed position into the chosen one,
     * carrying its holding record along through the holdings store.
     */
    private MenuItem.OnMenuItemClickListener moveMenuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            final PortfolioV2 currentGroup = currentPortfolio;
            if (currentGroup != null) {
                ContextMenuInfo menuInfo = item.getMenuInfo();
                PositionV2 rawPosition = null;
                try {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
                    final int index = (int)info.id;
                    rawPosition = currentGroup.getPositions().get(index);
                    
                    final PositionV2 position = rawPosition;
                    final String tickerSymbol = position.getSymbol();
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(PortfolioTwoPanesActivity.this);
                    
                    List<String> names = new ArrayList<String>();
                    final List<PortfolioV2> portfolios = dataManager.getPortfolios();
                    for (PortfolioV2 group : portfolios) {
                        names.add(group.getName());
                    }
                    String[] nameArray = new String[names.size()];
                    names.toArray(nameArray);
                    builder.setItems(nameArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PortfolioV2 portfolioV2 = portfolios.get(which);

                            // Picking the portfolio the position is already in does nothing; this
                            // is a reference comparison.
                            if (currentGroup == portfolioV2) {
                                // same group.
                                return;
                            }
                            
                            boolean exist = false;
                            List<PositionV2> positions = portfolioV2.getPositions();
                            int size = positions.size();
                            
                            // A symbol may appear only once per portfolio, so a target that
                            // already holds it is refused with a toast.
                            for (PositionV2 p : positions) {
                                if (p.getSymbol().equals(tickerSymbol)) {
                                    exist = true;
                                    break;
                                }
                            }
                            
                            if (exist) {
                                Toast.makeText(PortfolioTwoPanesActivity.this, 
                                        getString(R.string.position_exist), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            
                            // A target already holding 40 positions is refused, since 40 + 1 > 40;
                            // the move is also refused whenever app.isPositionLimitReached() returns
                            // true.
                            if (size + 1 > 40 || app.isPositionLimitReached()) {
                                Toast.makeText(PortfolioTwoPanesActivity.this, 
                                        getString(R.string.too_many_positions_when_add), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            
                            // sort first
                            currentGroup.sort(0, null);
                            
                            currentGroup.getPositions().remove(position);
                            currentGroup.reorder();
                            
                            portfolioV2.sort(0, null);
                            portfolioV2.getPositions().add(0, position);
                            portfolioV2.reorder();
                            
                            changed = true;

                            String fmt = getString(R.string.move_stock_ok);
                            Toast.makeText(PortfolioTwoPanesActivity.this, 
                                    String.format(fmt, portfolioV2.getName()), Toast.LENGTH_SHORT).show();
                            
                            app.dataStore.transactionStore.moveSymbolTransactions(
                                    currentGroup.getName(),portfolioV2.getName(), tickerSymbol);
                            // Both adapters are notified because the right list loses a row and
                            // the left list's counts change.
                            positionAdapter.notifyDataSetChanged();
                            groupAdapter.notifyDataSetChanged();
                        }
                    });
                    builder.setTitle(R.string.move_stock);
                    builder.show();
                } catch (Exception ex) {
                }
            }
            
            return true;
        }
    };

    /**
     * Opens TransactionsActivity for the long-pressed position, passing its portfolio name and
     * symbol; it does nothing if the position lookup fails.
     */
    private MenuItem.OnMenuItemClickListener tradeMenuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            final PortfolioV2 currentGroup = currentPortfolio;
            if (currentGroup != null) {
                ContextMenuInfo menuInfo = item.getMenuInfo();
                PositionV2 rawPosition = null;
                try {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
                    final int index = (int)info.id;
                    rawPosition = currentGroup.getPositions().get(index);
                } catch (Exception ex) {
                }

                if (rawPosition != null) {
                    Intent intent = new Intent(PortfolioTwoPanesActivity.this, TransactionsActivity.class);
                    Bundle b = new Bundle();
                    b.putString("portfolio", currentGroup.getName());
                    b.putString("symbol", rawPosition.getSymbol());
                    intent.putExtras(b);
                    startActivity(intent);
                }
            }
            
            return true;
        }
    };
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getString(R.string.opt));
        
        PositionV2 position = null;
        
        try {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
            int index = (int)info.id;
            PortfolioV2 group = currentPortfolio;
            if (group != null) {
                position = group.getPositions().get(index);
                menu.setHeaderTitle(position.getName());
            } else {
                position = null;
            }
        } catch (Exception ex) {
        }
        
        if (position != null) {
            if (!MarketUtils.isIndexSymbol(position.getSymbol())) {
                menu.add(Menu.NONE, 
                        113, Menu.NONE, getString(R.string.trade))
                        .setOnMenuItemClickListener(tradeMenuListener);
            }
            
            menu.add(Menu.NONE, 
                    114, Menu.NONE, getString(R.string.set_alarm))
                    .setOnMenuItemClickListener(alarmMenuListener);
            
            menu.add(Menu.NONE, 
                    111, Menu.NONE, getString(R.string.remove_stock))
                    .setOnMenuItemClickListener(removeMenuListener);
    
            List<PortfolioV2> groups = dataManager.getPortfolios();
            if (groups.size() > 1) {
                menu.add(Menu.NONE, 
                        112, Menu.NONE, getString(R.string.move_stock))
                        .setOnMenuItemClickListener(moveMenuListener);
            }
        }
        
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    /**
     * Created with the activity on the UI thread, so refreshTask and the receiver's reposting both
     * run there; refreshQuotes reads currentPortfolio when it runs, not when it was posted.
     */
    Handler handler = new Handler() {};
    Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            refreshQuotes();
        }
    };
}
