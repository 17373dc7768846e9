/*
 * Runs the app's home screen: one ListView that shows, in turn, the market header with the last
 * update time, a chart image, the watch-list symbols, the navigation buttons with a system-message
 * banner, the recently viewed symbols and a footer. onCreate runs the one-time prompts (changelog,
 * rate, home-screen shortcut), starts system-message checks and builds the list through setupList.
 * While resumed, refreshRunnable starts a QuoteUpdateTask, quotesReceiver reacts to that task's
 * broadcasts, and each QUOTES_UPDATE_END schedules the next refresh, which keeps the loop going
 * until onPause. The chart is fetched separately: quotesRunnable starts a BitmapLoadTask with
 * handler, and LauncherHandler reloads the bitmap or re-posts quotesRunnable depending on the
 * message it receives.
 */
package com.calvinor.android.smartstock.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.LauncherSupport;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.StatusMessage;
import com.calvinor.android.common.StatusMessageListener;
import com.calvinor.android.common.SystemMessageService;
import com.calvinor.android.common.utils.ActivityUtils;
import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.common.utils.UserInfoLoader;
import com.calvinor.android.smartstock.AlertCenter;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.DataManager;
import com.calvinor.android.smartstock.BackupUploadTask;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.HeadAdBanner;
import com.calvinor.android.smartstock.InterstitialAdController;
import com.calvinor.android.kit.ad.InterstitialAdHolder;
import com.calvinor.android.smartstock.adapter.LauncherAdapter;
import com.calvinor.android.smartstock.adapter.PositionListAdapter;
import com.calvinor.android.smartstock.asynctask.BitmapLoadTask;
import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.model.LauncherItem;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstock.utils.DrawableUtils;
import com.calvinor.android.smartstockcn.R;
import com.commonsware.cwac.merge.MergeAdapter;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shown by LauncherSupport as a status listener, so showStatus receives system and upgrade
 * messages and renders them in the banner inside the navigation block.
 */
public class Launcher extends BaseActivity
                            implements StatusMessageListener  {

    PositionListAdapter positionAdapter;
    LauncherAdapter launcherAdapter;
    String systemMessageUrl;
    /**
     * Built in setupList from the headers, adapters and views added in order, then installed as
     * the ListView's adapter; onDestroy sets it to null.
     */
    MergeAdapter headerAdapter;
    TextView systemText;
    View systemRoot;
    Handler handler;
    View recentHeaderLayout;
    TextView separator;
    ImageView chartImage;
    View headerView;
    TextView subTitleText;
    View footerView;
    InterstitialAdController interstitial;
    ListView listView;
    AlertDialog dialog;
    List<PositionV2> positions;
    List<LauncherItem> launcherItems;
    LauncherSupport launcherSupport;

    /**
     * Refresh delay in milliseconds, overwritten in onResume from the SYMBOL_DATA_UPDATE_INTERVAL
     * preference in seconds; the 6000 default applies only until the first onResume.
     */
    int updateInterval = 6000;

    /**
     * Empty override, so the base class's handling of title changes never runs for this screen.
     */
    protected final void onTitleChanged(final int title) {

    }

    /**
     * The chart drawable is released before super.onDestroy, and the fields are set to null
     * afterwards; the chart callback in LauncherHandler checks chartImage for null before using
     * it.
     */
    @Override
    public void onDestroy() {
        if (chartImage != null) {
            chartImage.setImageDrawable(null);
        }

        super.onDestroy();

        // Unregisters the system-message receiver that onCreate registered on launcherSupport's
        // activity, so it is not leaked past this activity.
        if (launcherSupport != null) {
            final LauncherSupport support = launcherSupport;
            if (support.systemMessageReceiver != null) {
                support.activity.unregisterReceiver(support.systemMessageReceiver);
            }
        }

        listView = null;
        headerAdapter = null;
        launcherItems = null;
        positions = null;
        dialog = null;
    }

    /**
     * Applies the app's chosen locale again after a configuration change; otherwise the system
     * locale from newConfig would replace it in the resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (locale != null) {
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig,
                getBaseContext().getResources().getDisplayMetrics());
        }    
    }

    /**
     * The order matters: setupList must run before showUpdateTime, which reads headerView, a
     * field that setupList fills in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // LauncherSupport's rate, changelog and system-message fields are filled in directly here,
        // so everything it uses later has to be set before the dialogs and runnables below read
        // it.
        launcherSupport = new LauncherSupport(this);

        final LauncherSupport support = launcherSupport;
        support.rateMessage = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_msg);
        support.rateTitle = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_title);
        support.rateSure = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_sure);
        support.rateNo = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_no);
        support.rateLater = support.activity.getString(com.calvinor.android.common.R.string.kit_rate_later);
        support.changelogTitle = support.activity.getString(com.calvinor.android.common.R.string.kit_changelog_title);
        // Launcher implements StatusMessageListener, so this is always true here and allows the
        // changelog dialog.
        if (support.activity instanceof StatusMessageListener) {
            support.showsStatus = true;
        }

        // Show the changelog once after an upgrade, but not on first install
        final Activity supportActivity = support.activity;
        final int versionCode = AppInfoUtils.getVersionCode(supportActivity);
        final SharedPreferences supportPrefs = PreferenceManager.getDefaultSharedPreferences(supportActivity);
        // Example: a stored 40 with versionCode 41 stores 41 and sets changelogPending. A stored 0
        // (first install) also stores 41 but shows nothing. A stored 41 skips the write.
        final int viewedVersion = supportPrefs.getInt("KEY_CHANGELOG_VERSION_VIEWED", 0);
        final boolean changelogPending;
        if (viewedVersion < versionCode) {
            final SharedPreferences.Editor changelogEditor = supportPrefs.edit();
            changelogEditor.putInt("KEY_CHANGELOG_VERSION_VIEWED", versionCode);
            changelogEditor.commit();
            changelogPending = viewedVersion != 0;
        } else {
            changelogPending = false;
        }

        if (support.showsStatus && changelogPending) {
            new AlertDialog.Builder(support.activity).setView(com.calvinor.android.common.R.layout.changelog_dialog)
                    .setTitle(support.changelogTitle)
                    .setPositiveButton(support.activity.getString(android.R.string.ok),
                            support.new ChangelogDialogListener()).show();
        }

        // The receiver listens for the action SystemMessageService builds for this application. It
        // must be registered before checkSystemMessages so that an immediate result is not missed.
        support.systemMessageReceiver = support.new SystemMessageReceiver();
        final IntentFilter systemMessageFilter = new IntentFilter();
        systemMessageFilter.addAction(SystemMessageService.getAction(support.application));
        support.activity.registerReceiver(support.systemMessageReceiver, systemMessageFilter);
        support.application.showUpdateNotification();
        // The rate prompt runs 1.5 s after creation, on launcherSupport's own handler rather than
        // this activity's.
        support.handler.postDelayed(support.new RatePromptRunnable(), 1500L);

        handler = new LauncherHandler(this);

        setContentView(R.layout.launcher);

        listView = (ListView) this.findViewById(R.id.list);

        // Starts the screen with no refresh in progress; quotesReceiver sets it again when a
        // QUOTES_UPDATE_STARTED broadcast arrives.
        setRefreshPending(false);

        setupList();

        showUpdateTime();
        
        // Runs 1.5 s after creation: an optional backup upload controlled by the remote config,
        // followed by scheduling the next alert check.
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final DataManager manager = dataManager;
                // The upload is considered only when the config is ready, test_backup_data is
                // "true", and the first run was at least 172800000 ms (two days) ago.
                if (manager.application.getConfig("test_backup_data", null) != null && manager.application.getConfig("test_backup_data", "false").equals("true")
                        && System.currentTimeMillis() - manager.application.userTime >= 172800000L) {
                    int days = 5;
                    try {
                        days = Integer.parseInt(manager.application.getConfig("test_backup_data_days_interval", "5"));
                    } catch (final Exception e) {
                    }
                    // An unparsable interval keeps the default of 5 days, and zero or negative
                    // values become 1 day.
                    final int intervalDays = days <= 0 ? 1 : days;
                    final String tag = Application.appTag;
                    final long lastSuccess = manager.stockPrefs.getLong("test_backup_time_success", 0L);
                    final long lastTry = manager.stockPrefs.getLong("test_backup_time_try", 0L);
                    // Example with intervalDays 5: the upload thread starts only if the last try
                    // is at least 14400000 ms (4 hours) old and the last success is at least 5 ×
                    // 86400000 ms old. Timestamps of 0 pass both tests.
                    if (System.currentTimeMillis() >= lastTry + 14400000L
                            && System.currentTimeMillis() >= lastSuccess + intervalDays * 24L * 60 * 60 * 1000) {
                        new Thread(new BackupUploadTask(manager)).start();
                    }
                }

                AlertCenter.scheduleNextCheck(Launcher.this, false);
            }
        }, 1500);

        dataManager.getAlarms();

        final List<PortfolioV2> portfolios = dataManager.getPortfolios();

        // Builds a comma-separated list of position counts, one per portfolio, skipping null
        // portfolios and portfolios with no position list; for example "3,0,5".
        String portfoliosInfo = "";
        for (final PortfolioV2 p : portfolios) {
            if (p == null
                || p.getPositions() == null) {
                continue;
            } else {
                if (portfoliosInfo.length() > 0) {
                    portfoliosInfo += ",";
                }
                portfoliosInfo += p.getPositions().size();
            }
        }
        
        // The shortcut prompt appears once, because the flag is stored right after show() whatever
        // the user then chooses.
        if (!prefs.getBoolean("SHORT_CUT_CREATED", false)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage(R.string.shortcut);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // The shortcut opens SplashActivity with ACTION_MAIN, and the install
                    // broadcast carries its name and icon resource.
                    final Intent shortcutIntent = new Intent(getApplicationContext(), SplashActivity.class);
                    shortcutIntent.setAction(Intent.ACTION_MAIN);

                    final Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                                    app.getAppIcon()));

                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    getApplicationContext().sendBroadcast(intent);

                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.create().show();

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("SHORT_CUT_CREATED", true);
            PrefsEditorUtils.apply(editor);
        }
    }

    /**
     * Saves appSettings on every stop, so changes made while visible, such as recent symbols, are
     * written out before the activity may be killed.
     */
    @Override
    public void onStop() {
        appSettings.saveRecentStocks();

        super.onStop();
    }

    /**
     * Sets the header subtitle to the cache's combined update time for the watch-list symbols,
     * formatted as "MM-dd HH:mm". A zero date leaves the text unchanged, and formatting errors are
     * ignored.
     */
    private void showUpdateTime() {
        subTitleText = (TextView) headerView.findViewById(R.id.headerSubTitle);

        final long date = appSettings.getQuotes().getTotalUpdateDate(symbolList());
        if (date != 0.0) {
            try {
                subTitleText.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(date)));
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Rebuilds the rows, restarts both refresh loops and registers quotesReceiver. It may finish
     * and restart the activity when the display preferences changed while it was away.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Recent symbols may have changed in another screen, so the watch-list and recent rows are
        // rebuilt before the adapters are notified.
        refreshItems();
        
        showUpdateTime();

        // 43200000 ms is 12 hours; the ad banner is attached only once that much time has passed
        // since the last user-info fetch.
        final long userInfoFetchTime = UserInfoLoader.getInstance(this).lastFetchTime;
        final boolean needFetchUserInfo = System.currentTimeMillis() - userInfoFetchTime >= 43200000;
        
        // adLayout stays set once attached, so later resumes do not add a second banner.
        if (needFetchUserInfo && adLayout == null && footerView != null && !isNoAdsPurchased()) {
            adLayout = HeadAdBanner.attachAdBanner(this, footerView);
            // the home screen's interstitial: shown once loaded, at most every 150 s
            interstitial = new InterstitialAdController(this, true);
            interstitial.adHolder = new InterstitialAdHolder(this, "YOUR_ADWHIRL_SDK_KEY", interstitial);
        }

        setRefreshPending(false);

        // These six actions come from QuoteUpdateTask runs; quotesReceiver drops any broadcast
        // whose id is not this activity's class name.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_STARTED"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_END"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"));
        intentFilter.addAction(app.buildActionName("QUOTES_UPDATE_FAILED"));

        registerReceiver(quotesReceiver, intentFilter);

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String refreshInterval = defaultPrefs.getString("SYMBOL_DATA_UPDATE_INTERVAL", "10");

        // Example: a preference value of "10" gives 10000 ms between the end of one refresh and
        // the start of the next. Removing the pending callback first keeps a single refresh loop,
        // started 1.5 s from now.
        updateInterval = Integer.parseInt(refreshInterval) * 1000;
        updateHandler.removeCallbacks(refreshRunnable);
        updateHandler.postDelayed(refreshRunnable, 1500);

        if (launcherAdapter != null) {
            launcherAdapter.notifyDataSetChanged();
        }

        if (positionAdapter != null) {
            positionAdapter.notifyDataSetChanged();
        }

        // Restarts the chart loop 2 s from now; removing first keeps only one quotesRunnable
        // pending on handler.
        handler.removeCallbacks(quotesRunnable);
        handler.postDelayed(quotesRunnable, 2000);

        // fontSize and backgroundMode are applied when the activity is created, so any difference
        // here is handled by finishing and restarting with the same intent. A non-numeric
        // preference skips the check.
        final String fontSize = defaultPrefs.getString("FONT", "0");
        final String backgroundMode = defaultPrefs.getString("BACKGROUND", "0");
        
        try {
            final int newFontSize = Integer.parseInt(fontSize);
            final int newBackgroundMode = Integer.parseInt(backgroundMode);
            if (Launcher.this.fontSize != newFontSize
                || Launcher.this.backgroundMode != newBackgroundMode) {
                final Intent intent = getIntent();
                finish();
                startActivity(intent);
                return;
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Stops the refresh loop while the screen is hidden. Unregistering is wrapped because it
     * throws if the receiver is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();

        updateHandler.removeCallbacks(refreshRunnable);

        try {
            unregisterReceiver(quotesReceiver);
        } catch (final Exception e) {
        }
    }

    /**
     * Asks the package manager which activities handle a VIEW intent for this custom URI, and
     * reports true only when exactly one handler resolves and its package name matches.
     */
    public final static boolean isAfundInstalled(final Context context) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        final Uri data = Uri.parse("com.calvinor.android.afund://0");
        intent.setData(data);

        final List<ResolveInfo> rInfolist = context.getPackageManager().queryIntentActivities(intent, 0);

        if (rInfolist != null && rInfolist.size() == 1) { // 如果不为 1，基本可以判定，没有安装基金
            final ResolveInfo rInfo = rInfolist.get(0);
            if (rInfo.activityInfo != null) {
                return rInfo.activityInfo.applicationInfo.packageName.equals("com.calvinor.android.afund");
            } else if (rInfo.serviceInfo != null) {
                return rInfo.serviceInfo.applicationInfo.packageName.equals("com.calvinor.android.afund");
            }
        }

        return false;
    }

    /**
     * Starts a BitmapLoadTask for the current symbol codes and hands it handler; LauncherHandler
     * then acts on the messages that arrive there.
     */
    private Runnable quotesRunnable = new Runnable() {
        @Override
        public void run() {
            final String codes = indexSource.getChartUrl();
            final BitmapLoadTask task = new BitmapLoadTask(Launcher.this, handler,
                    0, codes, 180000L);
            executeTask(task);
        }
    };

    /**
     * Rebuilds both lists in place because the adapters hold these same List instances; replacing
     * the lists would leave the adapters showing stale data. It does nothing for lists not yet
     * created by setupList.
     */
    private void refreshItems() {
        if (launcherItems != null) {
            launcherItems.clear();

            final List<SN> symbols = indexSource.getIndexSymbols();
            for (final SN s : symbols) {
                final LauncherItem item = new LauncherItem();
                item.setSymbol(true);
                item.setSymbolId(s.symbol);
                item.setSymbolName(s.name);
                launcherItems.add(item);
            }
        }

        // The recent header is shown only when there is at least one recent symbol, so an empty
        // section shows no title.
        if (positions != null) {
            positions.clear();

            final List<SN> recents = appSettings.getRecentStocks();
            for (final SN r : recents) {
                final PositionV2 p = new PositionV2(r.symbol, r.name);
                positions.add(p);
            }

            if (recentHeaderLayout != null) {
                recentHeaderLayout.setVisibility(recents.size() > 0 ? View.VISIBLE : View.GONE);
            }
        }

        if (launcherAdapter != null) {
            launcherAdapter.notifyDataSetChanged();
        }

        if (positionAdapter != null) {
            positionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Used only to time refreshRunnable and the startup task, separate from handler, so
     * removeCallbacks on one does not affect the other.
     */
    private final Handler updateHandler = new Handler() {
    };

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshQuotes();
        }
    };

    /**
     * Always true, so the base class's ad handling is turned off for this screen; this screen
     * attaches its own banner to the footer in onResume.
     */
    @Override
    public final boolean shouldHideAds() {
        return true;
    }

    /**
     * Creates every section, wires the navigation buttons and the banner, and installs
     * headerAdapter. The launcherItems and positions lists created here are the same instances
     * that refreshItems later fills in place.
     */
    private void setupList() {
        headerAdapter = new MergeAdapter();

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        headerView = inflater.inflate(R.layout.launcher_header, null, false);
        final TextView headerTitle = (TextView) headerView.findViewById(R.id.headerTitle);
        headerTitle.setText(this.getString(R.string.nav_market));

        separator = (TextView) headerView.findViewById(R.id.sep);
        separator.setVisibility(View.GONE);

        // Sections are added to headerAdapter in this order: market header, chart, watch list,
        // navigation header, navigation block, recent header, recent list, footer.
        headerAdapter.addView(headerView);

        subTitleText = (TextView) headerView.findViewById(R.id.headerSubTitle);

        final long date = appSettings.getQuotes().getTotalUpdateDate(symbolList());
        if (date != 0.0) {
            try {
                subTitleText.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(date)));
            } catch (final Exception e) {
            }
        }

        // A default chart image, dark or light depending on backgroundMode, is shown until
        // LauncherHandler loads a real bitmap.
        final View chartImageView = inflater.inflate(R.layout.launcher_chart_image, null, false);
        chartImage = (ImageView) chartImageView.findViewById(R.id.image);
        chartImage.setImageResource(this.backgroundMode > 0 ? R.drawable.default_detail_chart_black
                : R.drawable.default_detail_chart);
        headerAdapter.addView(chartImageView);

        launcherItems = new ArrayList<LauncherItem>();
        launcherAdapter = new LauncherAdapter(this, launcherItems);

        // Fills launcherItems from indexSource; positions is still null at this point, so only the
        // watch-list part runs.
        refreshItems();

        headerAdapter.addAdapter(launcherAdapter);

        final View footerHeaderView = inflater.inflate(R.layout.launcher_header, null, false);
        final TextView footerHeaderText = (TextView) footerHeaderView.findViewById(R.id.headerTitle);
        footerHeaderText.setText(R.string.nav_nav);
        headerAdapter.addView(footerHeaderView);

        // The two layouts have different button sets: the inter edition wires b1 to b6, the other
        // wires b1 to b8, so b7 and b8 are used only in the else branch.
        final boolean interEdition = Edition.isInterEdition(this);
        final View navView = inflater.inflate(interEdition ? R.layout.launcher_nav_inter
                : R.layout.launcher_nav, null, false);

        headerAdapter.addView(navView);

        final View b1 = navView.findViewById(R.id.b1);
        final View b2 = navView.findViewById(R.id.b2);
        final View b3 = navView.findViewById(R.id.b3);
        final View b4 = navView.findViewById(R.id.b4);
        final View b5 = navView.findViewById(R.id.b5);
        final View b6 = navView.findViewById(R.id.b6);
        final View b7 = navView.findViewById(R.id.b7);
        final View b8 = navView.findViewById(R.id.b8);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(Launcher.this, app.getPortfolioActivityClass(Launcher.this)));
            }
        });

        if (interEdition) {
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, NewsActivity.class));
                }
            });
            b3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, GlobalMarketActivity.class));
                }
            });
            b4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, CurrencyRatesActivity.class));
                }
            });
            b5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, AlarmsActivity.class));
                }
            });
            b6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, PreferenceActivity.class));
                }
            });
        } else {
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, MarketCenterActivity.class));
                }
            });
            b3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, NewsActivity.class));
                }
            });
            b4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, Top10Activity.class));
                }
            });
            b5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, GlobalMarketActivity.class));
                }
            });
            b6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, CurrencyRatesActivity.class));
                }
            });

            // Opens the fund app through its custom URI and passes this package as "from"; if it
            // is not installed, asks before opening a guide page in WebViewActivity.
            b7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (isAfundInstalled(Launcher.this)) {
                        app.getAnalytics().trackEvent(Launcher.this, "action_fund_app_enter");
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        final Uri data = Uri.parse("com.calvinor.android.afund://0");
                        intent.setData(data);

                        final Bundle bundle = new Bundle();
                        bundle.putString("from", getPackageName());

                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        // One listener serves both buttons; only the positive button logs and
                        // opens the guide, and the negative button does nothing apart from the
                        // dialog closing.
                        final DialogInterface.OnClickListener guideListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        app.getAnalytics().trackEvent(Launcher.this, "action_fund_app_guide");
                                        Intent intent = new Intent(Launcher.this, WebViewActivity.class);
                                        final Bundle bundle = new Bundle();
                                        bundle.putString("url", "http://m.stockapp.example/fund.html");
                                        bundle.putString("title", "\u673a\u7075\u57fa\u91d1");
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Launcher.this);
                        builder.setTitle(getString(R.string.prompt_title));
                        builder.setIcon(app.getAppIcon());
                        builder.setMessage(getString(R.string.afund_not_installed))
                                .setPositiveButton(getString(R.string.ok), guideListener)
                                .setNegativeButton(getString(R.string.cancel), guideListener).show();
                    }
                }
            });

            b8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(Launcher.this, AlarmsActivity.class));
                }
            });
        }

        // The banner starts hidden; showStatus makes it visible when there is an upgrade or a
        // message.
        systemRoot = navView.findViewById(R.id.systemRoot);
        systemText = (TextView) navView.findViewById(R.id.systemText);
        systemText.setMovementMethod(LinkMovementMethod.getInstance());

        systemRoot.setVisibility(View.GONE);

        // Tapping the banner opens systemMessageUrl, which showStatus sets, and clears the
        // system-message notification. Nothing happens when no URL is set, and a failure to start
        // an activity is ignored.
        systemText.setClickable(true);
        systemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!TextUtils.isEmpty(systemMessageUrl)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(systemMessageUrl)));

                        final NotificationManager manager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        manager.cancel(SystemMessageService.getNotificationId(Launcher.this));
                    } catch (final Exception e) {
                    }
                }
            }
        });

        // The close icon is sized to 14 dp; the click listener sits on its parent, so the whole
        // parent view hides the banner for this session only.
        final ImageView systemCloseImage = (ImageView) navView.findViewById(R.id.systemCloseImage);
        Drawable d = getResources().getDrawable(com.calvinor.android.common.R.drawable.kit_x);
        d.setBounds(0, 0, DisplayUtils.dipToPx(this, 14), DisplayUtils.dipToPx(this, 14));
        // The multiply of 0xff000000 zeroes the RGB channels and the add value supplies the
        // colour, so the icon is drawn entirely in R.color.green.
        d.setColorFilter(new LightingColorFilter(0xff000000, getResources().getColor(R.color.green)));
        systemCloseImage.setImageDrawable(d);
        ((View) systemCloseImage.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                systemRoot.setVisibility(View.GONE);
            }
        });

        // recentHeaderLayout is kept so that refreshItems can hide or show this header when the
        // recent list changes.
        final View recentHeader = inflater.inflate(R.layout.launcher_header, null, false);
        recentHeaderLayout = recentHeader.findViewById(R.id.headerLayout);
        final TextView recentTitle = (TextView) recentHeader.findViewById(R.id.headerTitle);
        recentTitle.setText(R.string.recent);
        headerAdapter.addView(recentHeader);

        // The same rebuild as in refreshItems, done here because positions was still null when
        // refreshItems ran above.
        positions = new ArrayList<PositionV2>();
        final List<SN> recents = appSettings.getRecentStocks();
        for (SN r : recents) {
            final PositionV2 p = new PositionV2(r.symbol, r.name);
            positions.add(p);
        }

        recentHeaderLayout.setVisibility(recents.size() > 0 ? View.VISIBLE : View.GONE);

        positionAdapter = new PositionListAdapter(this, positions);

        headerAdapter.addAdapter(positionAdapter);

        // footerView is kept because onResume attaches the ad banner to it.
        footerView = inflater.inflate(R.layout.launcher_footer, null, false);
        headerAdapter.addView(footerView);

        listView.setAdapter(headerAdapter);
        listView.setAdapter(headerAdapter);
        // Rows resolve to LauncherItem, PositionV2 or other objects such as header views; only the
        // first two react, and header LauncherItems are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
                final Object obj = parent.getAdapter().getItem(pos);

                // Symbol items open PositionDetailsActivity with "symbol" and "name". Other items
                // open their intent class only when one is set.
                if (obj instanceof LauncherItem) {
                    final LauncherItem launcherItem = (LauncherItem) obj;

                    if (!launcherItem.isHeader()) {
                        if (launcherItem.isSymbol()) {
                            final String symbol = launcherItem.getSymbolId();
                            final String name = launcherItem.getSymbolName();

                            Intent intent = new Intent(Launcher.this, PositionDetailsActivity.class);

                            final Bundle bundle = new Bundle();
                            bundle.putString("symbol", symbol);
                            bundle.putString("name", name);

                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            if (launcherItem.getIntentClass() != null) {
                            	Intent intent = new Intent(Launcher.this, launcherItem.getIntentClass());
                            	startActivity(intent);
                            }
                        }
                    }
                } else if (obj instanceof PositionV2) {
                    // Recent symbols open the same details screen with the same extras as
                    // watch-list symbols.
                    final PositionV2 position = (PositionV2) obj;

                    final String symbol = position.getSymbol();
                    final String name = position.getName();

                    Intent intent = new Intent(Launcher.this, PositionDetailsActivity.class);

                    final Bundle bundle = new Bundle();
                    bundle.putString("symbol", symbol);
                    bundle.putString("name", name);

                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Chooses one of three states in priority order: an upgrade notice when status.versionCode is
     * newer than the installed app, otherwise a release note when message is non-empty, otherwise
     * a hidden banner.
     */
    @Override
    public final void showStatus(final StatusMessage status) {
        final TypedValue tv1 = new TypedValue();
        getTheme().resolveAttribute(R.attr.up_red, tv1, true);
        final int updateColor = getResources().getColor(tv1.resourceId);

        final TypedValue tv2 = new TypedValue();
        getTheme().resolveAttribute(R.attr.highlight_blue, tv2, true);
        final int releaseNoteColor = getResources().getColor(tv2.resourceId);

        // Resets the banner and the tap URL first, so nothing from an earlier status survives into
        // a state that does not set them again.
        systemRoot.setVisibility(View.GONE);

        systemMessageUrl = null;

        final String message = status.message;
        final String updateMessage = status.updateMessage;
        final String pageURL = status.pageURL;

        final String defaultUpgradeMsg = getString(R.string.software_update);

        // An empty updateMessage falls back to the localised default upgrade text.
        final String updateText = !StringUtils.isEmpty(updateMessage) ? updateMessage : defaultUpgradeMsg;

        // update
        if (status.versionCode > AppInfoUtils.getVersionCode(app)) {
            // Example: an installed versionCode of 41 and a status versionCode of 42 take this
            // branch. It returns before the release-note branch, so the message is not shown while
            // an upgrade is pending.
            systemRoot.setVisibility(View.VISIBLE);

            final Spanned updateSpanned = DisplayUtils.toSpanned(this, updateText, DisplayUtils.dipToPx(this, 15),
                    updateColor);
            // When the text holds exactly one link, its target is overwritten through reflection
            // on URLSpan's mURL field with a URI on this app's own scheme, so the inline link does
            // not open the original address. A failure leaves the link unchanged.
            final URLSpan[] updateSpans = updateSpanned.getSpans(0, updateSpanned.length(), URLSpan.class);

            if (updateSpans != null && updateSpans.length == 1) {
                final URLSpan updateSpan = updateSpans[0];
                final String url = updateSpan.getURL();
                if (!TextUtils.isEmpty(url)) {
                    try {
                        final Field urlField = URLSpan.class.getDeclaredField("mURL");
                        urlField.setAccessible(true);
                        urlField.set(updateSpan, getPackageName() + "://-1/empty");
                    } catch (final Exception e) {
                    }
                }
            }

            systemText.setText(updateSpanned);
            systemText.setMovementMethod(LinkMovementMethod.getInstance());
            systemText.setTextColor(updateColor);

            // In this branch a banner tap opens pageURL and not the link found in the text.
            systemMessageUrl = pageURL;

            return;
        }

        // release note
        if (!StringUtils.isEmpty(message)) {
            systemRoot.setVisibility(View.VISIBLE);
            systemText.setTextColor(releaseNoteColor);

            final Spanned spanned = DisplayUtils.toSpanned(this, message, DisplayUtils.dipToPx(this, 15),
                    releaseNoteColor);
            final URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);

            // As in the upgrade branch, a single link is redirected to this app's scheme. Its
            // original URL is kept in systemMessageUrl so that the banner's click listener opens
            // it instead.
            if (spans != null && spans.length == 1) {
                final URLSpan urlSpan = spans[0];
                final String url = urlSpan.getURL();
                if (!TextUtils.isEmpty(url)) {
                    try {
                        final Field urlField = URLSpan.class.getDeclaredField("mURL");
                        urlField.setAccessible(true);

                        urlField.set(urlSpan, getPackageName() + "://-1/empty");
                    } catch (final Exception e) {
                    }

                    systemMessageUrl = url;
                }
            }

            systemText.setText(spanned);
            systemText.setMovementMethod(LinkMovementMethod.getInstance());

            return;
        }

        // Reached only with an empty message; clears the URL and hides the banner.
        if (StringUtils.isEmpty(message)) {
            systemMessageUrl = null;
            systemRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The premium menu is used only in the inter edition when billing is available; its
        // menu_premium item opens IABActivity.
        if (Edition.isInterEdition(this) && ActivityUtils.isBillingAvailable(this)) {
            getMenuInflater().inflate(R.menu.launcher_premium, menu);
        } else {
            getMenuInflater().inflate(R.menu.launcher, menu);
        }

        this.menu = menu;

        setupSearchView();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh starts an update immediately. It does not reset updateHandler; the next timed
     * refresh is scheduled when that task's QUOTES_UPDATE_END arrives.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case com.calvinor.android.kit.ad.R.id.menu_refresh:
                refreshQuotes();
                break;
            case R.id.menu_settings:
                startActivity(new Intent(Launcher.this, PreferenceActivity.class));
                break;
            case R.id.menu_email:
                app.sendFeedback(this);
                break;
            case R.id.menu_premium:
                startActivity(new Intent(Launcher.this, IABActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the watch-list symbols together with the recent symbols, without duplicates.
     * Example: watch list [A, B] and recents [B, C] give [A, B, C].
     */
    private void refreshQuotes() {
        final List<String> quoteList = symbolList();

        final List<SN> recentQuotes = appSettings.getRecentStocks();
        for (final SN s : recentQuotes) {
            if (!quoteList.contains(s.symbol)) {
                quoteList.add(s.symbol);
            }
        }

        // The class name passed as the id must match the check in quotesReceiver, or this task's
        // broadcasts would be ignored.
        final QuoteUpdateTask task = new QuoteUpdateTask(this, this.getComponentName().getClassName(),
                quoteList);
        executeTask(task);
    }

    /**
     * Returns a new list each call, so callers such as refreshQuotes can add to it without
     * changing indexSource's data.
     */
    private List<String> symbolList() {
        final List<SN> symbols = indexSource.getIndexSymbols();
        final List<String> quotes = new ArrayList<String>();
        for (final SN s : symbols) {
            quotes.add(s.symbol);
        }
        return quotes;
    }

    /**
     * Registered in onResume and unregistered in onPause. It handles only broadcasts whose "id"
     * extra equals this activity's class name, so updates started by other screens are ignored.
     */
    private BroadcastReceiver quotesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if (intentAction != null) {
                String id = null;
                if (intent.hasExtra("id")) {
                    id = intent.getStringExtra("id");
                }
                if (id != null && id.equals(getComponentName().getClassName())) {
                    if (intentAction.equals(app.buildActionName("QUOTES_UPDATE_STARTED"))) {
                        setRefreshPending(true);
                    }

                    // Any success or cache hit sets the subtitle to the current time and redraws
                    // both lists from the updated quote data.
                    if (intentAction.equals(app.buildActionName("QUOTES_UPDATE_SUCCESSED"))
                            || intentAction.equals(app
                                    .buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"))
                            || intentAction.equals(app.buildActionName("QUOTES_UPDATE_CACHE_HIT"))) {
                        subTitleText.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));

                        if (launcherAdapter != null) {
                            launcherAdapter.notifyDataSetChanged();
                        }

                        if (positionAdapter != null) {
                            positionAdapter.notifyDataSetChanged();
                        }
                    }

                    // QUOTES_UPDATE_END closes each round and schedules the next one after
                    // updateInterval; an interval of 0 or less ends the loop.
                    if (intentAction.equals(app.buildActionName("QUOTES_UPDATE_END"))) {
                        setRefreshPending(false);

                        updateHandler.removeCallbacks(refreshRunnable);
                        if (updateInterval > 0) {
                            updateHandler.postDelayed(refreshRunnable, updateInterval);
                        }
                    }
                }
            }
        }
    };

    /**
     * Closes the dialog kept in the dialog field, if any, before opening HelpActivity.
     */
    DialogInterface.OnClickListener helpClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            if (Launcher.this.dialog != null) {
                Launcher.this.dialog.dismiss();
            }
            startActivity(new Intent(Launcher.this, HelpActivity.class));
        }
    };

    DialogInterface.OnClickListener appClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            ((Application) getApplication()).sendFeedback(Launcher.this);
        }
    };

    /**
     * Static, so it holds no hidden reference to the outer activity; the Launcher arrives as obj
     * in each handleMessage call.
     */
    private final static class LauncherHandler extends ActivityHandler {
        public LauncherHandler(final Launcher activity) {
            super(activity);
        }

        @Override
        public final void handleMessage(final Message msg, Object obj) {
            final Launcher launcher = (Launcher) obj;

            switch (msg.what) {
                // Loads the chart on a new thread for the current symbol codes, recolours it for a
                // dark background when backgroundMode > 0, and posts the result to the UI thread.
                case URLLoad.UPDATE_OK:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {                                
                            final Bitmap bitmap =
                                    launcher.appSettings.getChartCache().getBitmap(launcher.indexSource.getChartUrl(), 180000L);

                            if (bitmap != null) {
                                final BitmapDrawable drawable = new BitmapDrawable(bitmap);
                                DrawableUtils.adjustColors(drawable, launcher.backgroundMode > 0);

                                // The UI step checks chartImage, which onDestroy leaves null, and
                                // clears the old drawable before setting the new one.
                                launcher.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (launcher.chartImage != null) {
                                            launcher.chartImage.setImageDrawable(null);
                                            launcher.chartImage.setImageDrawable(drawable);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
                // Reschedules quotesRunnable 90 s later, but only while the activity is resumed;
                // otherwise the chart loop stops until onResume posts it again.
                case URLLoad.UPDATE_END:
                    launcher.handler.removeCallbacks(launcher.quotesRunnable);
                    if (launcher.resumed) {
                        launcher.handler.postDelayed(launcher.quotesRunnable, 90000L);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
