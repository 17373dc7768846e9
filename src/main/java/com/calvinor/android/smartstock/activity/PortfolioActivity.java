/*
 * Shows the user's portfolios in a ViewPager. Page 0 is an index page and page n (n ≥ 1) shows
 * portfolio n-1 of dataManager.getPortfolios(). The action bar's list navigation has the same
 * entries in the same order, so the two stay in step. While the activity is resumed,
 * refreshRunnable calls refreshQuotes, which starts a QuoteUpdateTask for the current portfolio's
 * symbols. When the receiver gets that task's end broadcast, it posts refreshRunnable again after
 * updateInterval, so refreshes repeat in a loop. Success broadcasts update the page's "updated at"
 * subtitle and ask the list pages, by local broadcast, to redraw. onPause records the shown
 * portfolio by name and the list's scroll position, and onResume restores both.
 */
package com.calvinor.android.smartstock.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.adapter.PortfolioPagerAdapter;
import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstockcn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PortfolioActivity extends BaseActivity implements
    ActionBar.OnNavigationListener {

  /**
   * Milliseconds between automatic refreshes. onResume replaces it with the preference value in
   * seconds times 1000, so the default "10" gives 10000; a value of 0 or less stops the receiver
   * from rescheduling.
   */
  private int updateInterval = 6000;

  /**
   * Pixel top of the first visible list row, captured in onPause and restored together with
   * savedPosition.
   */
  private int savedOffset;

  /**
   * Index of the first visible list row at pause; the scroll is restored only when it is greater
   * than 0.
   */
  private int savedPosition;

  /**
   * Portfolio shown at pause. onResume matches it by name, not by index, to choose the page.
   */
  private String selectedPortfolioName;

  public PortfolioPagerAdapter pagerAdapter;

  public ViewPager pager;

  /**
   * An instance field, so the too-many-items toast shows at most once per activity instance.
   */
  boolean tooManyItemsWarned = false;

  /**
   * Keeps the navigation list in step with swipes, refreshes the subtitle and schedules a refresh
   * for portfolio pages. It is attached only at the end of onResume and removed in onPause.
   */
  ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public final void onPageSelected(int position) {
      getSupportActionBar().setSelectedNavigationItem(position);
      final View pageView = findPageView(position);
      if (pageView != null) {
        final TextView subTitle = (TextView) pageView.findViewById(R.id.headerSubTitle);
        if (position == 0) {
          subTitle.setText("");
        }
        else {
          subTitle.setText("");
          // A timestamp of 0 means no update time is known, and the subtitle then stays empty.
          final long updateTimestamp = appSettings.getQuotes().getTotalUpdateDate(
              getSymbols());
          if (updateTimestamp != 0.0D) {
            try {
              final Date updateTime = new Date(updateTimestamp);
              subTitle.setText(getString(R.string.updatedAt) + " "
                  + new SimpleDateFormat("MM-dd HH:mm").format(updateTime));
            } catch (Exception e) {
            }
          }
          // Replaces any pending refresh with one 1.5 s later, so fast swiping through pages
          // starts only one task. Page 0 never schedules a refresh.
          handler.removeCallbacks(refreshRunnable);
          handler.postDelayed(refreshRunnable, 1500L);
        }
      }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset,
        int positionOffsetPixels) {
    }
  };

  /**
   * Reacts only to ids starting with "^^Portfolio", the prefix refreshQuotes gives its task names.
   * Other quote tasks sending the same actions are ignored.
   */
  private BroadcastReceiver quotesReceiver = new BroadcastReceiver() {
    public final void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (action != null) {
        String id = null;
        if (intent.hasExtra("id")) {
          id = intent.getStringExtra("id");
        }
        if (id != null && id.startsWith("^^Portfolio")) {

          // A start broadcast only turns on the pending indicator, and only while this screen is
          // resumed.
          if (action.equals(app.buildActionName("QUOTES_UPDATE_STARTED"))
              && PortfolioActivity.this.resumed) {
            PortfolioActivity.this.setRefreshPending(true);
          }

          // An end broadcast reschedules whether the task succeeded or not. This keeps the loop
          // going: start, end, wait updateInterval, then refreshQuotes again.
          if (action.equals(app.buildActionName("QUOTES_UPDATE_END"))) {
            PortfolioActivity.this.setRefreshPending(false);
            PortfolioActivity.this.handler
                .removeCallbacks(PortfolioActivity.this.refreshRunnable);
            if (updateInterval > 0) {
              PortfolioActivity.this.handler.postDelayed(
                  PortfolioActivity.this.refreshRunnable, updateInterval);
            }
          }

          if (action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED"))
              || action.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"))
              || action.equals(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"))) {
            final PortfolioV2 portfolio = getCurrentPortfolio();
            // The id must contain "_" plus the current portfolio's name, e.g. task
            // "^^Portfolio_Tech" when page "Tech" is shown. Page 0 never gets a subtitle.
            if (portfolio != null && id.contains("_" + portfolio.getName()) && pager != null && pager.getCurrentItem() > 0) {
              final int currentItem = pager.getCurrentItem();
              final View pageView = findPageView(currentItem);
              if (pageView != null) {
                final TextView subTitle = (TextView) pageView.findViewById(R.id.headerSubTitle);
                // Stamps the subtitle with the current clock time, not the quote store's time as
                // onPageSelected does.
                final Date updateTime = new Date();
                subTitle.setText(getString(R.string.updatedAt) + " "
                    + new SimpleDateFormat("MM-dd HH:mm").format(updateTime));
              }
            }
            if (resumed) {
              // "update-list-all" targets every page, while the sort dialog sends "update-list-N"
              // for a single page.
              LocalBroadcastManager.getInstance(PortfolioActivity.this).sendBroadcast(new Intent("update-list-all"));
            }
          }
        }
      }
    }
  };

  Handler handler = new Handler() {
  };

  Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      refreshQuotes();
    }
  };

  /**
   * Pages tag their views "PageListView_" plus the page index. The result is null when that page's
   * view does not exist, e.g. beyond the offscreen limit.
   */
  public final View findPageView(final int pos) {
    return pager.findViewWithTag("PageListView_" + pos);
  }

  /**
   * Returns true only if it actually moved back to page 0. Back and Home use this to return to the
   * index page before doing their usual action.
   */
  private boolean resetToFirstPage() {
    boolean result = false;
    if (pager != null && pager.getCurrentItem() > 0) {
      this.pager.setCurrentItem(0, false);
      result = true;
    }
    return result;
  }

  /**
   * Under memory pressure the activity finishes itself only when it is not in the foreground.
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (!resumed) {
      this.finish();
    }
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);

    if ((level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
        level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        && !resumed) {
      this.finish();
    }
  }

  @Override
  public void onBackPressed() {
    if (!resetToFirstPage()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    // Puts a fixed key-value pair in the bundle so it is never empty when passed to super. Nothing
    // in this class reads the key back.
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.portfolio);

    this.pager = (ViewPager) findViewById(R.id.pager);
    // With a limit of 2, pages up to two away from the current one keep their views, so
    // findViewWithTag can still find them.
    this.pager.setOffscreenPageLimit(2);

    setRefreshPending(false);

    pagerAdapter = new PortfolioPagerAdapter(getSupportFragmentManager(), this, pager);
    pager.setAdapter(pagerAdapter);

    boolean hasMoreThan40Items = false;
    // Warns when any portfolio has more than 40 positions, the same count PortfolioEditorActivity
    // uses to limit adding.
    final List<PortfolioV2> portfolios = dataManager.getPortfolios();
    final int count = portfolios.size();
    for (int i = 0; i < count; i++) {
      PortfolioV2 portfolio = portfolios.get(i);
      if (portfolio.getPositions().size() > 40) {
        hasMoreThan40Items = true;
      }
    }
    if (hasMoreThan40Items && !tooManyItemsWarned) {
      Toast toast = Toast.makeText(this, R.string.too_many_items_init_check, Toast.LENGTH_LONG);
      toast.show();
      tooManyItemsWarned = true;
    }
  }

  /**
   * Does nothing on the index page or for an empty portfolio. The task name "^^Portfolio_" plus
   * the portfolio name is what the receiver later matches.
   */
  private void refreshQuotes() {
    final List<String> symbols = getSymbols();
    if (symbols.size() > 0) {
      PortfolioV2 portfolio = getCurrentPortfolio();
      if (portfolio != null) {
        final String taskName = "^^Portfolio_" + portfolio.getName();
        this.executeTask(new QuoteUpdateTask(this, taskName, symbols));
      }
    }
  }

  /**
   * Returns an empty list on page 0 or when the page has no portfolio.
   */
  private List<String> getSymbols() {
    final List<String> symbols = new ArrayList<String>();
    final PortfolioV2 portfolio = getCurrentPortfolio();
    if (portfolio != null) {
      for (final PositionV2 pos : portfolio.getPositions()) {
        symbols.add(pos.getSymbol());
      }
    }
    return symbols;
  }

  @Override
  public void onResume() {
    super.onResume();
    this.setRefreshPending(false);

    final IntentFilter filter = new IntentFilter();
    filter.addAction(this.app.buildActionName("QUOTES_UPDATE_STARTED"));
    filter.addAction(this.app.buildActionName("QUOTES_UPDATE_END"));
    filter.addAction(this.app.buildActionName("QUOTES_UPDATE_SUCCESSED"));
    filter.addAction(this.app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"));
    filter.addAction(this.app.buildActionName("QUOTES_UPDATE_CACHE_HIT"));
    filter.addAction(this.app.buildActionName("QUOTES_UPDATE_FAILED"));

    // The receiver is registered here and unregistered in onPause, so quote broadcasts are handled
    // only between the two.
    registerReceiver(this.quotesReceiver, filter);
    if (pagerAdapter != null) {
      // invalidated is true only during the first notifyDataSetChanged, so the adapter sees it set
      // for that pass and cleared for the second.
      pagerAdapter.invalidated = true;
      pagerAdapter.notifyDataSetChanged();
      pagerAdapter.invalidated = false;
      pagerAdapter.notifyDataSetChanged();
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    String updateIntervalStr = preferences.getString("SYMBOL_DATA_UPDATE_INTERVAL", "10");
    // Integer.parseInt throws NumberFormatException if the stored preference is not numeric.
    updateInterval = Integer.parseInt(updateIntervalStr);
    updateInterval *= 1000;

    handler.removeCallbacks(this.refreshRunnable);
    handler.postDelayed(this.refreshRunnable, 1500L);
    
    // Portfolio i lives on page i+1. With no match, e.g. on first start or after the saved
    // portfolio was renamed or removed, a single portfolio is opened directly; otherwise the pager
    // keeps its current page.
    int index = -1;
    final List<PortfolioV2> portfolios = dataManager.getPortfolios();
    final int count = portfolios.size();
    if (selectedPortfolioName != null) {
      for (int i = 0; i < portfolios.size(); i++) {
        PortfolioV2 portfolio = portfolios.get(i);
        if (portfolio.getName().equals(selectedPortfolioName)) {
          index = i;
          break;
        }
      }        
    }
    if (index == -1) {
      if (count == 1) {
        pager.setCurrentItem(1, false);
      }
    }
    else {
      pager.setCurrentItem(index+1, false);
      // The list is looked up by the tag "position" plus the page index. If that page's list is
      // not built yet, the cast or call fails and the exception is swallowed, leaving the scroll
      // as it is.
      if (savedPosition > 0) {
        try {
          ListView lv = (ListView) pager.findViewWithTag("position" + pager.getCurrentItem());
          lv.setSelectionFromTop(savedPosition, savedOffset);
        } catch (Exception e) {
        }
      }
    }
    
    // Navigation is rebuilt on every resume so it lists the current portfolios. The page listener
    // is attached only after the setCurrentItem calls above, so those jumps do not trigger
    // onPageSelected.
    setupNavigation();
    pager.setOnPageChangeListener(pageChangeListener);
  }

  private void setupNavigation() {
    final List<PortfolioV2> portfolios = dataManager.getPortfolios();
    final int count = portfolios.size();
    final List<String> names = new ArrayList<String>();
    // The first entry is the index page, so entry positions equal pager page indexes.
    names.add(getString(R.string.portfolio_group_index));
    for (int i = 0; i < count; i++) {
      names.add(portfolios.get(i).getName());
    }

    ActionBar bar = getSupportActionBar();
    Context context = bar.getThemedContext();
    ArrayAdapter<String> list = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names);
    list.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

    bar.setDisplayShowTitleEnabled(false);
    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    bar.setListNavigationCallbacks(list, this);
    
    // Clamps the selection to the last entry, e.g. pager on page 3 with two portfolios (three
    // entries) selects entry 2.
    int namesSize = names.size();
    int selectedItem = pager.getCurrentItem();
    if (selectedItem >= namesSize) {
      selectedItem = namesSize - 1;
    }
    bar.setSelectedNavigationItem(selectedItem);
  }

  @Override
  public void onPause() {
    super.onPause();
    this.setRefreshPending(false);
    // The listener is detached so page changes made while paused do not schedule refreshes.
    this.pager.setOnPageChangeListener(null);

    try {
      // unregisterReceiver throws if the receiver is not registered; that exception is ignored.
      unregisterReceiver(quotesReceiver);
    } catch (Exception e) {
      //ignore unregister exception
    }
    this.handler.removeCallbacks(this.refreshRunnable);

    // Records the shown portfolio by name, or null on the index page, for onResume to find the
    // page again.
    PortfolioV2 portfolio = getCurrentPortfolio();
    if (portfolio == null) {
      selectedPortfolioName = null;
    } else {
      selectedPortfolioName = portfolio.getName();

      try {
        ListView lv = (ListView) pager.findViewWithTag("position" + pager.getCurrentItem());
        View v = lv.getChildAt(0);
        savedPosition = lv.getFirstVisiblePosition();
        // The offset is the first child's top edge, or 0 when the list has no rows.
        savedOffset = (v == null) ? 0 : v.getTop();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Maps the current page to its portfolio: page p gives portfolios.get(p-1), e.g. page 2 gives
   * index 1. Page 0, a page past the end of the list, or a null pager gives null.
   */
  public final PortfolioV2 getCurrentPortfolio() {
    PortfolioV2 portfolio = null;
    if (pager != null) {
      final List<PortfolioV2> portfolios = dataManager.getPortfolios();
      final int position = pager.getCurrentItem();
      final int portfoliosSize = portfolios.size();
      if (position != 0 && position-1 < portfoliosSize) {
        portfolio = portfolios.get(position - 1);
      }
    }
    return portfolio;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.portfolio, menu);

    // Stores the menu in the inherited field before setupSearchView runs.
    this.menu = menu;
    this.setupSearchView();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_sort: {
        final PortfolioV2 portfolio = getCurrentPortfolio();
        if (portfolio != null) {
          AlertDialog.Builder b = new AlertDialog.Builder(this);
          b.setTitle(R.string.sort_select_type);
          final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
          // One sort choice, stored as an index into R.array.sort, is shared by all portfolios.
          // Picking one saves it and asks only the current page's list to update.
          int sortType = preferences.getInt("portfolio_sort_type", 0);
          b.setSingleChoiceItems(getResources().getStringArray(R.array.sort), sortType, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
              SharedPreferences.Editor editor = preferences.edit();
              editor.putInt("portfolio_sort_type", which);
              PrefsEditorUtils.apply(editor);
              dialog.dismiss();
              final int currentItem = pager.getCurrentItem();
              LocalBroadcastManager.getInstance(PortfolioActivity.this).sendBroadcast(new Intent("update-list-" + currentItem));
            }
          });
          AlertDialog alert = b.create();
          alert.show();
        }
        break;
      }
      // The refresh item's id comes from a different R class than the other items.
      case com.calvinor.android.kit.ad.R.id.menu_refresh: {
        refreshQuotes();
        break;
      }
      case R.id.menu_edit_portfolios: {
        openGroupEditor();
        break;
      }
      case R.id.menu_edit: {
        openPortfolioEditor();
        break;
      }
      case android.R.id.home: {
        if (resetToFirstPage()) {
          // Home on a portfolio page goes back to the index page and consumes the event; on page 0
          // it falls through to super.
          return true;
        }
        break;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * On a portfolio page the search opens to find a stock to add; on the index page the group
   * editor opens to add a portfolio.
   */
  public final void addStock() {
    if (getCurrentPortfolio() == null) {
      openGroupEditor();
    } else if (menu != null && menu.findItem(R.id.menu_search) != null) {
      MenuItemCompat.expandActionView(menu.findItem(R.id.menu_search));
    }
  }

  public final void openGroupEditor() {
    final Intent i = new Intent(this, PortfolioGroupEditorActivity.class);
    final Bundle bundle = new Bundle();

    i.putExtras(bundle);
    startActivity(i);
  }

  public final void openPortfolioEditor() {
    final List<PortfolioV2> portfolios = dataManager.getPortfolios();
    final PortfolioV2 portfolio = getCurrentPortfolio();
    if (portfolio != null) {
      // indexOf compares with equals. The editor reads "portfolioIndex" as an index into the same
      // list from dataManager.
      final int portfolioIndex = portfolios.indexOf(portfolio);

      final Intent i = new Intent(this, PortfolioEditorActivity.class);
      final Bundle bundle = new Bundle();
      bundle.putInt("portfolioIndex", portfolioIndex);

      i.putExtras(bundle);
      startActivity(i);
    }
  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // Navigation positions equal page indexes because both start with the index entry.
    pager.setCurrentItem(itemPosition, false);
    return true;
  }
}
