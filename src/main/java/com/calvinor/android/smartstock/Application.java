/*
 * Process-wide application object that creates and holds the shared stores: dataStore for
 * portfolios and alarms, watchlist for cached quotes and recent lists, and symbolRepository for
 * edition-specific symbol lists. Receivers and activities reach these by casting
 * getApplicationContext(). onCreate builds the stores in order, may seed the recent-stock list,
 * registers a configuration-change receiver and keeps the ad base URL in step with the helper. The
 * remaining methods answer app-wide questions: prefixed action names, edition-specific icons,
 * pages and data-provider settings, the set of symbols to refresh, and a symbol's display name
 * looked up across several sources.
 */
package com.calvinor.android.smartstock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.analytics.UmengAnalytics;
import com.calvinor.android.common.utils.ActivityUtils;
import com.calvinor.android.common.utils.AnalyticsTracker;
import com.calvinor.android.common.utils.AppHelper;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.common.utils.UserInfoLoader;
import com.calvinor.android.kit.ad.util.AdUtils;
import com.calvinor.android.smartstock.activity.PortfolioActivity;
import com.calvinor.android.smartstock.activity.PortfolioTwoPanesActivity;
import com.calvinor.android.smartstock.activity.WebViewActivity;
import com.calvinor.android.smartstock.index.IndexSource;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Application extends AbsApplication {

    /**
     * Starts as SMARTSTOCK and gets a suffix in the static block.
     */
    public static String appTag = "SMARTSTOCK";
    public IndexSource symbolRepository;
    public DataManager dataStore;
    public CacheManager watchlist;

    /**
     * One shared Jackson mapper that ignores unknown JSON properties instead of failing
     * deserialization.
     */
    public static ObjectMapper objectMapper;

    static {
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The package-name literal contains "cn", so appTag becomes SMARTSTOCK_CN.
        if ("com.calvinor.android.smartstockcn".contains("cn"))
        {
            appTag += "_CN";
        } else if ("com.calvinor.android.smartstockcn".contains("inter"))
        {
            appTag += "_INTER";
        } else {
            appTag += "_OLD";
        }
    }

    // true when all portfolios together hold 450 positions or more
    public final boolean isPositionLimitReached()
    {
        int size = 0;
        List<PortfolioV2> portfolios = dataStore.getPortfolios();
        if (portfolios != null)
        {
            for (PortfolioV2 portfolio : portfolios)
            {
                size += portfolio.getPositions().size();
            }
        }
        return size >= 450;
    }

    /**
     * Opens the publisher listing in the market app when one is installed, otherwise a page in
     * WebViewActivity. Any exception from startActivity, such as no matching activity, is
     * swallowed, and the call then does nothing.
     */
    public static void openPublisherPage(Context context)
    {
        boolean sysPlay = ActivityUtils.isMarketInstalled(context);
        if (sysPlay)
        {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:stockapp.example"));
                context.startActivity(intent);
            } catch (Exception e) {
            }
        } else
        {
            try {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", "http://m.stockapp.example");
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tablets get the two-pane portfolio. AlertCenter compares against this result to choose a
     * notification's back stack.
     */
    public static Class getPortfolioActivityClass(Context context) {
        boolean isTabletDevice = DisplayUtils.isTablet(context);
        if (isTabletDevice) {
            return PortfolioTwoPanesActivity.class;
        } else {
            return PortfolioActivity.class;
        }
    }

    /**
     * Edition type 1 has its own icon; every other edition falls through to the default drawable.
     */
    public final int getAppIcon()
    {
        int edition = Edition.getEditionType(this);
        switch(edition)
        {
            case 1:
                return R.drawable.icon_hk;
        }
        return R.drawable.icon;
    }

    /**
     * Same edition rule as getAppIcon, with a separate default drawable for notifications.
     */
    @Override
    public final int getNotificationIcon()
    {
        int edition = Edition.getEditionType(this);
        switch(edition)
        {
            case 1:
                return R.drawable.icon_hk;
        }
        return R.drawable.icon_no_outline_half;
    }

    @Override
    public final String getAppName()
    {
        return getString(R.string.app_name);
    }

    /**
     * Adds a localized suffix when the runtime package name contains stockcn.
     */
    public final String getDisplayName()
    {
        String appName = getString(R.string.app_name);
        if (getPackageName().contains("stockcn"))
        {
            appName += "(中国版)";
        }
        return appName;
    }

    /**
     * For package p, buildActionName("QUOTES_UPDATE_REQUESTED") gives
     * p.action.QUOTES_UPDATE_REQUESTED. AlertCenter both sends and matches its broadcasts through
     * this method, so the names always agree.
     */
    public final String buildActionName(final String action)
    {
        return getPackageName() + ".action." + action;
    }

    /**
     * Broadcasts QUOTES_UPDATE_SUCCESSED after 800 ms, which makes AlertCenter check alarms. new
     * Handler() binds to the calling thread's Looper, so the caller must be on a thread that has
     * one, such as the main thread.
     */
    public final void sendSuccessBroadcastDelayed()
    {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public final void run()
            {
                Intent intent = new Intent();
                intent.setAction(buildActionName("QUOTES_UPDATE_SUCCESSED"));
                sendBroadcast(intent);
            }
        }, 800);
    }

    /**
     * On a configuration change this re-sends the success broadcast at once, so alarms are checked
     * again against cached quotes. AlertCenter's 58-second throttle limits how often that check
     * really runs.
     */
    BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(buildActionName("QUOTES_UPDATE_SUCCESSED"));
            sendBroadcast(broadcast);
        }
    };
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that creates the
     * application object.
     */
    Handler mainHandler;

    public Application()
    {
        mainHandler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: the preload below reads watchlist.application.symbolRepository, so all
        // three stores must exist before it.
        dataStore = new DataManager(this);
        watchlist = new CacheManager(this);
        symbolRepository = Edition.createEditionProvider(Application.this);

        // pre-load
        final UserInfoLoader infoLoader = UserInfoLoader.getInstance(this);
        // Only when the user-info loader was created under 10000 ms ago is the recent-stock list
        // replaced. It gets up to 4 distinct sample symbols and is then saved; otherwise the
        // existing recent stocks are left as they are.
        if (System.currentTimeMillis() - infoLoader.createTime < 10000L)
        {
            CacheManager cacheManager = watchlist;
            cacheManager.recentStocks = new ArrayList<SN>(10);
            int count = 0;
            for (SN sn : cacheManager.application.symbolRepository.getSampleSymbols())
            {
                if (!cacheManager.recentStocks.contains(sn))
                {
                    cacheManager.recentStocks.add(sn);
                    count++;
                    if (count >= 4)
                    {
                        break;
                    }
                }
            }
            cacheManager.saveRecentStocks();
        }

        // Registered for the life of the process and unregistered in onTerminate.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, filter);

        // Sets the ad base URL now and again whenever the helper reports a change, so ad requests
        // follow the current base URL.
        final AppHelper helper = appHelper;
        AdUtils.setBaseUrl(helper.getBaseUrl());
        helper.baseUrlListener = new AppHelper.BaseUrlListener() {
            @Override
            public final void onBaseUrlChanged(String baseUrl) {
                AdUtils.setBaseUrl(baseUrl);
            }
        };
    }

    @Override
    public void onTerminate()
    {
        // Quotes are saved before teardown. A failure to unregister the receiver is ignored, so
        // termination continues.
        watchlist.saveQuotes();
        try
        {
            unregisterReceiver(configReceiver);
        } catch (Exception ignore)
        {
        }
        super.onTerminate();
    }

    /**
     * Returns each distinct symbol from the loaded stock list, the recent stocks and every
     * non-null position in every portfolio. The HashSet removes duplicates, so a symbol in several
     * sources appears once and the list order is unspecified.
     */
    public final List<String> collectSymbols()
    {
        Set<String> keys = new HashSet<String>();

        final List<SN> stocks = MarketUtils.loadStocks(this);
        final List<SN> recentStocks = watchlist.getRecentStocks();

        for (SN stockName : stocks)
        {
            keys.add(stockName.symbol);
        }

        for (SN stockName : recentStocks)
        {
            keys.add(stockName.symbol);
        }

        List<PortfolioV2> portfolios = dataStore.getPortfolios();
        for (PortfolioV2 portfolio : portfolios)
        {
            List<PositionV2> positions = portfolio.getPositions();
            for (PositionV2 position : positions)
            {
                if (position != null)
                {
                    keys.add(position.getSymbol());
                }
            }
        }

        List<String> keyList = new ArrayList<String>(keys);

        return keyList;
    }

    /**
     * Edition 2 and edition 0 each get their own page; every other edition gets the generic one.
     */
    public final String getWebUrl()
    {
        String webUrl;
        int editionType = Edition.getEditionType(this);
        if (editionType == 2)
        {
            webUrl = "http://m.stockapp.example/smartstock_inter.html";
        } else if (editionType == 0)
        {
            webUrl = "http://m.stockapp.example/smartstock_cn.html";
        } else
        {
            webUrl = "http://m.stockapp.example/smartstock.html";
        }
        return webUrl;
    }

    @Override
    public final HttpClient getHttpClient()
    {
        return HttpClient.getInstance(this);
    }

    @Override
    public final AnalyticsTracker createAnalytics()
    {
        // The tracker is returned only while use_stats_umeng is "true", which is the default.
        // Otherwise the method returns null, and callers must cope with having no tracker.
        final String configValue = getConfig("use_stats_umeng", "true");
        if (configValue != null && configValue.equals("true"))
        {
            return UmengAnalytics.getInstance();
        }

        return null;
    }

    /**
     * Returns {provider id as Integer, real-time flag as Boolean}. The inter edition is fixed at
     * {2, true}. Otherwise the flag is true when symbol_data_provider_hk_rt equals "0": the
     * defaults give {0, true}, and an rt setting of "1" gives {0, false}.
     */
    public final Object[] getDataProviderConfig()
    {
        if (Edition.isInterEdition(this))
        {
            return new Object[] { 2, true};
        }
        else
        {
            final int onlineProvider = Integer.parseInt(getConfig("symbol_data_provider", "0"));
            final boolean rtProvider = getConfig("symbol_data_provider_hk_rt", "0").equals("0");
            return new Object[] {onlineProvider, rtProvider};
        }
    }

    /**
     * Looks up a display name in this order: portfolio positions, the cached quote, the
     * repository's top symbols, its index symbols, then recent stocks. Each later source is tried
     * only while the name is still empty, and an empty string comes back when nothing matches.
     */
    public final String getSymbolName(String symbol)
    {
        // if symbol in portfolio, return its name on portfolio
        String symbolName = "";
        List<PortfolioV2> portfolios = dataStore.getPortfolios();
        for (PortfolioV2 portfolio : portfolios)
        {
            List<PositionV2> positions = portfolio.getPositions();
            for (PositionV2 position : positions)
            {
                String posSymbol = position.getSymbol();
                if (posSymbol.equals(symbol))
                {
                    symbolName = position.getName();
                    // This break leaves only the positions loop, so a match in a later portfolio
                    // replaces the name found in an earlier one.
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(symbolName))
        {
            final SimpleQuotes quotes = watchlist.getQuotes();
            final LruCache<String, SimpleQuote> cacheItems = quotes.getItems();
            final SimpleQuote quote = cacheItems.get(symbol);
            if (quote != null)
            {
                symbolName = quote.getName();
            } else
            {
                symbolName = "";
            }
        }

        if (TextUtils.isEmpty(symbolName))
        {
            for (SN symbolSN : symbolRepository.getTopSymbols())
            {
                String sSymbol = symbolSN.getSymbol();
                if (sSymbol.equals(symbol))
                {
                    symbolName = symbolSN.getName();
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(symbolName))
        {
            for (SN symbolSN : symbolRepository.getIndexSymbols())
            {
                String sSymbol = symbolSN.getSymbol();
                if (sSymbol.equals(symbol))
                {
                    symbolName = symbolSN.getName();
                    break;
                }
            }
        }

        // if symbol in recentStocks, return its name on recentStocks
        if (TextUtils.isEmpty(symbolName))
        {
            List<SN> recentStocks = watchlist.getRecentStocks();
            for (SN quote : recentStocks)
            {
                String curSymbol = quote.getSymbol();
                if (curSymbol.equals(symbol))
                {
                    symbolName = quote.getName();
                    break;
                }
            }
        }
        return symbolName;
    }
}
