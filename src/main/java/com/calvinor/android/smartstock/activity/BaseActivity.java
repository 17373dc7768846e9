/*
 * Base activity for the stock screens: onCreate picks a theme and font from preferences before the
 * superclass builds any views, takes shared data objects from the Application, and opens the
 * SecurePreferences store that billing uses. onStart may add one ad layout into the
 * headlistwrapper view, onPause and onResume pause and resume its network adapters, and onDestroy
 * releases it along with the billing helper. After creation, checkPurchases may start a billing
 * setup whose inventory listener writes the "nap" flag that isNoAdsPurchased later reads. For
 * search, the action-bar SearchView calls searchStock, which runs SymbolSearchTask after 100 ms;
 * the task reports back through MessageHandler, which shows a toast or a choice dialog.
 */
package com.calvinor.android.smartstock.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.utils.UserInfoLoader;
import com.calvinor.android.iap.IabBroadcastReceiver;
import com.calvinor.android.iap.SecurePreferences;
import com.calvinor.android.iap.IabResult;
import com.calvinor.android.iap.Inventory;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.AdWhirlTargeting;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.CacheManager;
import com.calvinor.android.smartstock.DataManager;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.LicenseKeys;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.MySearchSuggestionProvider;
import com.calvinor.android.smartstock.adapter.SymbolSearchAdapter;
import com.calvinor.android.smartstock.asynctask.SymbolSearchTask;
import com.calvinor.android.smartstock.index.IndexSource;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstockcn.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base for screens; it implements the IabBroadcastReceiver.a callback through b_, which
 * forces a purchase check.
 */
public abstract class BaseActivity extends Activity implements IabBroadcastReceiver.a{
    Application app;
    DataManager dataManager;
    CacheManager appSettings;
    IndexSource indexSource;
    Menu menu;
    List<SN> searchResults;
    AdWhirlLayout adLayout;
    /**
     * Set to true at the end of the first onStart, so the ad layout is attempted at most once per
     * activity instance.
     */
    boolean adInitialized = false;
    protected Locale locale = null;
    /**
     * Parsed from the "COLOR" preference in loadThemeColors; getRiseColor and getFallColor map it
     * to the resolved colors.
     */
    public int colorScheme;
    protected int backgroundMode;
    protected int fontSize;
    /**
     * These color fields are resolved from theme attributes in loadThemeColors and refreshed on
     * every onResume.
     */
    public int plainColor;
    public int upColor;
    public int downColor;
    public int neutralColor;
    /**
     * Created at the end of onCreate; isNoAdsPurchased and checkPurchases read it, so they must
     * not run before onCreate has finished.
     */
    protected SecurePreferences prefs;
    /**
     * On success this writes the current time to "srt", which suppresses checks for 12 hours, and
     * stores whether a "sku_no_ads" purchase exists in "nap". On failure nothing is written, so
     * the next onPostCreate is not held back by "srt".
     */
    private com.calvinor.android.iap.IabHelper.QueryInventoryFinishedListener purchaseListener = new com.calvinor.android.iap.IabHelper.QueryInventoryFinishedListener() {
        @Override
        public final void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            // iabHelper is nulled in onDestroy, so a result that arrives after the activity is
            // destroyed is dropped here.
            if (iabHelper == null) {
                return;
            }
            if (prefs == null) {
                return;
            }
            if (result.isFailure()) {
            } else {
                prefs.put("srt", "" + System.currentTimeMillis());
                boolean hasPlusPurchase = inventory.getPurchase("sku_no_ads") != null;

                // On the first successful check pnap is null, so no analytics event is sent; an
                // event is sent only when a stored value exists and differs from the new one.
                final String pnap = prefs.get("nap");
                if (pnap != null) {
                    if (!pnap.equals(String.valueOf(hasPlusPurchase))) {
                        final Map<String, String> params = new HashMap<String, String>();
                        params.put("value", String.valueOf(hasPlusPurchase));
                        app.getAnalytics().trackEvent(BaseActivity.this, "event_iab_check_nap_not_same", params);
                    }
                }

                prefs.put("nap", String.valueOf(hasPlusPurchase));
            }
        }
    };
    private IabBroadcastReceiver broadcastReceiver;
    private com.calvinor.android.iap.IabHelper iabHelper;

    /**
     * Reads the last stored "nap" value and does not query billing itself. It returns true only
     * when Edition.isInterEdition is true and the stored string is exactly "true"; an absent value
     * gives false. A new purchase therefore counts only after an inventory query has finished.
     */
    protected final boolean isNoAdsPurchased() {
        if (Edition.isInterEdition(BaseActivity.this)) {
            final String pnap = prefs.get("nap");
            return pnap != null && pnap.equals("true");
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        cancelTasks();
    }

    /**
     * Hook for subclasses: returning true keeps onStart from creating an ad layout.
     */
    protected boolean shouldHideAds() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // All three conditions must hold: no earlier attempt, no existing layout, and no stored
        // no-ads purchase.
        if (!adInitialized && adLayout == null && !isNoAdsPurchased()) {
            if (!shouldHideAds()) {
                // AdWhirl
                View headObject = findViewById(R.id.headlistwrapper);
                AdWhirlLayout adx = null;
                if (headObject != null) {
                    AdWhirlTargeting.setKeywords("stock,stocks,fund,open,finance,market,funds,warrent,invest,窝轮,香港,臺北,白銀,恆生,财经,恒生,基金,股票,hangseng,hong kong,中国,china,money,cash");

                    final LinearLayout headlayout = (LinearLayout) headObject;
                    adx = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
                    final LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    adx.setTag("adwhirl");
                    // The ad takes the full width of the head layout and only the height it needs.
                    headlayout.addView(adx, params);
                }
                adLayout = adx;
            }
        }
        // Set even when no ad was added, so onStart after a stop and restart never adds a second
        // ad view.
        adInitialized = true;
    }

    @Override
    protected void onPause() {
        if (adLayout != null) {
            final AdWhirlLayout layout = adLayout;
            try {
                // An exception from one adapter ends the loop for the remaining adapters, but the
                // layout visibility below is still updated.
                for (com.calvinor.android.kit.ad.network.AdNetworkAdapter adapter : layout.adapters) {
                    if (adapter != null) {
                        adapter.pause();
                    }
                }
            } catch (Throwable ignored) {
            }
            layout.setActivityVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Colors are reloaded on every resume, so a "COLOR" change made on another screen shows
        // when the user returns. Theme and font are only applied in onCreate.
        loadThemeColors();
        if (adLayout != null) {
            final AdWhirlLayout layout = adLayout;
            try {
                for (com.calvinor.android.kit.ad.network.AdNetworkAdapter adapter : layout.adapters) {
                    if (adapter != null) {
                        adapter.resume();
                    }
                }
            } catch (Throwable ignored) {
            }
            layout.setActivityVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        if (adLayout != null) {
            adLayout.destroy();
        }

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        // Nulling the helper after dispose makes the pending setup and inventory listeners return
        // early.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        super.onDestroy();
    }

    protected final void updateTitle(final String stock) {
        setStockTitle(stock, null);
    }

    /**
     * Strips the market prefix from the symbol for display. When no name is given it asks
     * app.getSymbolName. With a name, the window title becomes "display (name)" and the action bar
     * shows display as title and name as subtitle; without one, only the stripped symbol is shown.
     */
    protected final void setStockTitle(String stock, String name) {
        final String displayName = MarketUtils.stripMarketPrefix(stock);
        if (name == null || TextUtils.isEmpty(name)) {
            name = app.getSymbolName(stock);
        }
        if (!TextUtils.isEmpty(name)) {
            setTitle(displayName + " (" + name + ")");
            final ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setTitle(displayName);
                bar.setSubtitle(name);
            }
        } else {
            setTitle(displayName);
        }
    }

    /**
     * Does nothing unless menu is set and has a menu_search item whose action view is a
     * SearchView, so call it after the menu has been inflated and assigned.
     */
    protected final void setupSearchView() {
        if (menu != null) {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            if (searchItem != null) {
                final View actionView = MenuItemCompat.getActionView(searchItem);
                if (actionView != null && actionView instanceof SearchView) {

                    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // Expanding search stops any refresh spinner: it cancels and resets
                            // the animation, removes the refresh item's action view and clears the
                            // refreshing and animating flags.
                            if (optionsMenu != null) {
                                final MenuItem menuRefresh = optionsMenu.findItem(com.calvinor.android.common.R.id.menu_refresh);
                                if (menuRefresh != null) {
                                    if (refreshAnimation != null) {
                                        refreshAnimation.cancel();
                                        refreshAnimation.reset();
                                    }
                                    if (refreshView != null) {
                                        refreshView.clearAnimation();
                                    }
                                    refreshing = false;
                                    animating = false;
                                    final View view = MenuItemCompat.getActionView(menuRefresh);
                                    if (view != null) {
                                        view.clearAnimation();
                                        MenuItemCompat.setActionView(menuRefresh, null);
                                    }
                                }
                            }

                            // refreshLocked stays true while the search view is open; collapsing
                            // clears it.
                            refreshLocked = true;

                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            refreshLocked = false;

                            return true;
                        }
                    });

                    final SearchView searchView = (SearchView) actionView;
                    searchView.setQueryHint(getString(R.string.edit_portfolio_hint));

                    final android.app.SearchManager searchManager =
                            (android.app.SearchManager) getSystemService(Context.SEARCH_SERVICE);
                    // The searchable info for this activity's component is what lets the
                    // SearchView show suggestions.
                    searchView.setSearchableInfo(searchManager
                                                          .getSearchableInfo(getComponentName()));

                    searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                        @Override
                        public boolean onSuggestionSelect(int i) {
                            return false;
                        }

                        @Override
                        public boolean onSuggestionClick(int i) {
                            try {
                                final Cursor cursor =
                                        searchView.getSuggestionsAdapter().getCursor();
                                if (cursor != null) {
                                    if (cursor.moveToPosition(i)) {
                                        final String query = cursor.getString(
                                                cursor.getColumnIndex(
                                                        SearchManager.SUGGEST_COLUMN_QUERY));
                                        if (query != null && query.length() != 0) {
                                            MenuItemCompat.collapseActionView(searchItem);
                                            searchStock(query, false);
                                        }
                                        return true;
                                    }
                                }
                            } catch (Throwable throwable) {

                            }
                            return false;
                        }
                    });

                    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(final View v, final boolean hasFocus) {
                            // Losing focus collapses the search item and clears the typed text.
                            if (!hasFocus) {
                                MenuItemCompat.collapseActionView(searchItem);
                                searchView.setQuery("", false);
                            }

                        }
                    });

                    searchView.setOnQueryTextListener(
                            new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String s) {
                                    // An empty submission returns false, so nothing is searched.
                                    if (s.length() != 0) {
                                        MenuItemCompat.collapseActionView(searchItem);
                                        searchStock(s, false);
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String s) {
                                    return false;
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Scheme 0 gives downColor, 1 gives upColor, and any other value gives downColor. With "COLOR"
     * set to "1", a rise uses the up_red attribute color.
     */
    public final int getRiseColor() {
        return this.colorScheme == 0 ? downColor : this.colorScheme == 1 ? upColor : downColor;
    }

    /**
     * Scheme 0 gives upColor, 1 gives downColor, and any other value gives neutralColor.
     */
    public final int getFallColor() {
        return this.colorScheme == 0 ? upColor : this.colorScheme == 1 ? downColor : neutralColor;
    }

    /**
     * Toggles the search item instead of the system search UI, stopping refresh first. It falls
     * back to the superclass only when the menu or the item is missing.
     */
    @Override
    public boolean onSearchRequested() {
        if (menu != null) {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            if (searchItem != null) {
                setRefreshing(false);
                if (MenuItemCompat.isActionViewExpanded(searchItem)) {
                    MenuItemCompat.collapseActionView(searchItem);
                } else {
                    MenuItemCompat.expandActionView(searchItem);
                }
                return true;
            }
        }
        return super.onSearchRequested();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // "FONT" and "BACKGROUND" are stored as strings defaulting to "0". The theme has to be set
        // before super.onCreate for it to affect the views.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String font = sp.getString("FONT", "0");
        final String bg = sp.getString("BACKGROUND", "0");
        // If either value fails to parse, the catch skips every assignment below it, so
        // backgroundMode and fontSize both stay 0 and no theme is set here.
        try {
            final int fontValue = Integer.parseInt(font);
            backgroundMode = Integer.parseInt(bg);
            fontSize = fontValue;
            // Any value above 0 selects the dark theme; for example "1" gives Theme_Stock_Dark.
            if (backgroundMode > 0) {
                setTheme(R.style.Theme_Stock_Dark);
            } else {
                setTheme(R.style.Theme_Stock_Light);
            }
            // 1 selects Big and 2 selects Large; any other number keeps Normal. applyStyle with
            // force true overrides the matching attributes of the chosen theme.
            int fontResource = R.style.FontStyle_Normal;
            if (fontValue == 1) {
                fontResource = R.style.FontStyle_Big;
            } else if (fontValue == 2) {
                fontResource = R.style.FontStyle_Large;
            }
            getTheme().applyStyle(fontResource, true);
        } catch (Exception ignored) {

        }
        app = (Application) getApplication();
        dataManager = app.dataStore;
        appSettings = app.watchlist;
        indexSource = Edition.createEditionProvider(this);
        // Runs after the theme is set, so the colors come from the chosen light or dark theme. It
        // expects "COLOR" to hold an integer string, because that parse is not wrapped in a try.
        loadThemeColors();
        super.onCreate(savedInstanceState);

        final String deviceId =
                UserInfoLoader.load(this).deviceId;

        // The "sps" store holds "sct", "srt" and "nap", keyed with the device id from
        // UserInfoLoader.
        prefs = new SecurePreferences(this, "sps", deviceId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (hasActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(0F);
                // Activities whose class name contains "PreL" or "Launcher" get no up arrow; all
                // others get home-as-up.
                if (!getClass().getName().contains("PreL") && !getClass().getName().contains("Launcher")) {
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        // Runs here rather than earlier so that prefs, created at the end of onCreate, is
        // available.
        checkPurchases(false);
    }

    /**
     * Forced check that skips both time windows. It still does nothing while this activity already
     * holds an iabHelper.
     */
    @Override
    public final void b_() {
        checkPurchases(true);
    }

    /**
     * Runs only for the inter edition, for classes whose name lacks "IAB", when billing is
     * available and no helper exists yet. Because the helper is kept until onDestroy, setup starts
     * at most once per activity instance.
     */
    private void checkPurchases(boolean force) {
        if (Edition.isInterEdition(this)) {
            final String className = getClass().getName();
            if (!className.contains("IAB")) {
                if (com.calvinor.android.common.utils.ActivityUtils.isBillingAvailable(this) && iabHelper == null) {
                    final String psct = prefs.get("sct");
                    final String psrt = prefs.get("srt");
                    prefs.get("nap");

                    // unless forced, skip when inventory was read within 12 hours or a check started within 2 minutes
                    boolean needCheck = true;
                    if (!force) {
                        try {
                            // 12 hours is 43,200,000 ms and 2 minutes is 120,000 ms. For example,
                            // an "srt" 5 hours old or an "sct" 1 minute old skips the check; only
                            // when both are older, or absent, does it run. An unparseable value
                            // throws into the catch, keeping whatever needCheck held at that
                            // point.
                            if (psrt != null && System.currentTimeMillis() - Long.valueOf(psrt) < 12 * 3600 * 1000L) {
                                needCheck = false;
                            }
                            if (psct != null && System.currentTimeMillis() - Long.valueOf(psct) < 2 * 60 * 1000L) {
                                needCheck = false;
                            }
                        } catch (final Exception ignored) {

                        }
                    }
                    if (needCheck) {
                        // "sct" is written before setup starts, so screens opened within 2 minutes
                        // do not start another setup, even if this one fails.
                        prefs.put("sct", "" + System.currentTimeMillis());

                        iabHelper = new com.calvinor.android.iap.IabHelper(this, LicenseKeys.getLicenseKey());
                        iabHelper.startSetup(new com.calvinor.android.iap.IabHelper.OnIabSetupFinishedListener() {
                            @Override
                            public final void onIabSetupFinished(final IabResult result) {
                                // A failed setup runs no query, so "srt" is not refreshed.
                                if (result.isSuccess()) {
                                    if (iabHelper == null) {
                                        return;
                                    }
                                    iabHelper.queryInventoryAsync(purchaseListener);
                                }

                            }
                        });
                    }
                }
            }
        }
    }

    public final boolean isDarkTheme() {
        return backgroundMode > 0;
    }

    /**
     * Called when a screen's task reports its end; subclasses react to it.
     */
    protected void onTaskFinished(int code) {
    }

    /**
     * Stores the flag and passes it on to the inherited setRefreshing; any exception from that is
     * ignored.
     */
    public final void setRefreshPending(final boolean refreshPending) {
        try {
            this.refreshPending = refreshPending;
            this.setRefreshing(refreshPending);
        } catch (final Exception ignored) {
        }
    }

    /**
     * One TypedValue is reused, and only its resourceId is read, so each of these theme attributes
     * must point to a color resource.
     */
    private void loadThemeColors() {
        final TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.up_red, tv, true);
        upColor = getResources().getColor(tv.resourceId);

        getTheme().resolveAttribute(R.attr.up_yellow, tv, true);
        neutralColor = getResources().getColor(tv.resourceId);

        getTheme().resolveAttribute(R.attr.down_green, tv, true);
        downColor = getResources().getColor(tv.resourceId);

        getTheme().resolveAttribute(R.attr.plain_black, tv, true);
        plainColor = getResources().getColor(tv.resourceId);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String color = sp.getString("COLOR", "0");
        colorScheme = Integer.parseInt(color);
    }

    /**
     * Hook called when OK is pressed in the multi-select dialog; subclasses read searchResults and
     * selectedIndex.
     */
    protected void onStockChosen() {

    }

    /**
     * Hides the keyboard; with no focused view the resulting exception is caught. It then saves
     * the query as a recent suggestion and, after 100 ms, stores multiSelect and runs
     * SymbolSearchTask with the query, replying to searchHandler.
     */
    protected final void searchStock( final String stockSearched, final boolean multiSelect) {
        try {
            final InputMethodManager imm =
                    (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (final Exception ignored){

        }
        // Queries are saved under this authority with MySearchSuggestionProvider.MODE, which is
        // how they come back as suggestions in the SearchView.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.calvinor.android.smartstockcn.MySearchSuggestionProvider", MySearchSuggestionProvider.MODE);
        suggestions.saveRecentQuery(stockSearched, null);

        searchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // multiSelect is set inside the delayed runnable, so the dialog mode follows the
                // search that was run last.
                BaseActivity.this.multiSelect = multiSelect;
                executeTask(new SymbolSearchTask(BaseActivity.this, searchHandler), stockSearched);
            }
        }, 100L);
    }

    boolean multiSelect = false;
    /**
     * -1 means no selection; it becomes 0 when results exist and then follows clicks in the
     * single-choice list.
     */
    public int selectedIndex = -1;

    /**
     * Passed to SymbolSearchTask and used for the delayed post, so search results come back
     * through MessageHandler.
     */
    MessageHandler searchHandler = new MessageHandler(this);

    boolean refreshPending = false;

    private static final class MessageHandler extends ActivityHandler {
        public MessageHandler(final BaseActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg, Object parent) {
            final BaseActivity activity = (BaseActivity) parent;
            // resumed comes from the parent Activity; results that arrive while the screen is not
            // resumed are dropped without a dialog.
            if (!activity.resumed) {
                return;
            }
            switch (msg.what) {
                // Code 10 carries a List<SN> in obj. An empty list gives a toast and leaves
                // selectedIndex at -1.
                case 10: {
                    activity.selectedIndex = -1;
                    activity.searchResults = (List<SN>) msg.obj;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.position_choose_stock));
                    if (activity.searchResults.size() == 0) {
                        Toast.makeText(activity, activity.getString(R.string.search_no_result), Toast.LENGTH_SHORT).show();
                    } else {
                        activity.selectedIndex = 0;
                        if (!activity.multiSelect) {
                            // In single mode, tapping a row starts the action
                            // "<package>.action.SHOW_DETAIL" with the symbol, name and
                            // normalFlow=true extras; for a package "p" the action is
                            // "p.action.SHOW_DETAIL".
                            builder.setAdapter(new SymbolSearchAdapter(activity, activity.searchResults, false), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    final SN selected = activity.searchResults.get(which);
                                    final String pkgName = activity.app.getPackageName();
                                    final Intent intent = new Intent(pkgName + ".action.SHOW_DETAIL");
                                    intent.putExtra("symbol", selected.symbol);
                                    intent.putExtra("name", selected.name);
                                    intent.putExtra("normalFlow", true);
                                    activity.startActivity(intent);
                                }
                            });
                        } else {
                            // In multi mode the first row is preselected, each click updates
                            // selectedIndex and redraws the adapter, OK calls onStockChosen, and
                            // Cancel only closes the dialog.
                            final SymbolSearchAdapter adapter = new SymbolSearchAdapter(activity, activity.searchResults, true);
                            builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    activity.selectedIndex = i;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    activity.onStockChosen();
                                }
                            });
                            builder.setNegativeButton(activity.getString(R.string.cancel), null);
                        }
                        builder.create().show();
                    }
                }
                break;
                // Code 11 reports no results and code 12 asks the user to retry the network; any
                // other code is ignored.
                case 11:
                    Toast.makeText(activity, activity.getString(R.string.search_no_result), Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    Toast.makeText(activity, activity.getString(R.string.network_pls_retry), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
