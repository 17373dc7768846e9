/*
 * Shows a candlestick price chart for one symbol, with daily, weekly and monthly tabs. onResume
 * starts background loaders, and their handlers store the results. For index symbols on SHE or
 * SHA, one HistoryDataTask feeds the primary handler; for other symbols, two QuoteHistoryTasks
 * feed the primary and secondary handlers. mergeAndShowData joins the two lists, sorts them and
 * computes moving averages off the UI thread, then gives the result to the nested ChartView.
 * ChartView draws candles, three moving-average lines and volume bars, and it handles touch,
 * trackball and pinch input. A text overlay shows the values of the bar under the cursor and is
 * refreshed through showInfoAt whenever the cursor or the data changes.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.TaskUtils;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.asynctask.HistoryDataTask;
import com.calvinor.android.smartstock.asynctask.QuoteHistoryTask;
import com.calvinor.android.smartstock.model.HistoryData;
import com.calvinor.android.smartstock.utils.LocaleUtils;
import com.calvinor.android.smartstockcn.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Most fields are touched on the UI thread. The worker threads started in mergeAndShowData and
 * TabSelectListener write weeklyData and monthlyData, then post back with runOnUiThread before the
 * chart is updated.
 */
public class ChartActivity extends BaseActivity {

    /**
     * Default symbol, replaced in onCreate by the intent extra. onCreate calls startsWith on it,
     * so the activity needs a "symbol" extra.
     */
    String symbol = "SHE:399001";
    String name = "";
    /**
     * True for index symbols on the SHE or SHA markets. It makes onResume use the single
     * HistoryDataTask path instead of the two QuoteHistoryTasks.
     */
    boolean isIndex;
    HistoryDataTask indexLoader;
    QuoteHistoryTask primaryLoader;
    QuoteHistoryTask secondaryLoader;
    TextView infoView;
    ProgressBar progressBar;
    ChartView chartView;
    /**
     * mergedData is the list built by the latest mergeAndShowData call. sourceData is the sorted,
     * averaged daily series shown on tab 0. weeklyData and monthlyData are caches derived from
     * sourceData and are cleared whenever sourceData is replaced.
     */
    List<HistoryData> mergedData;
    List<HistoryData> primaryData;
    List<HistoryData> secondaryData;
    List<HistoryData> sourceData;
    List<HistoryData> weeklyData;
    List<HistoryData> monthlyData;
    /**
     * Created once in onResume and then reused, so loaders started later report to the same
     * handlers.
     */
    Handler primaryHandler;
    Handler secondaryHandler;
    Tab dailyTab;
    Tab weeklyTab;
    Tab monthlyTab;
    /**
     * Selected tab: 0 daily, 1 weekly, 2 monthly. Background conversions check it before drawing,
     * so a late result never replaces a tab the user has since left.
     */
    int currentTab = 0;
    /**
     * Candle colour scheme read from the COLOR preference; colorFor maps 0, 1 and any other value
     * to different colours.
     */
    int colorMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        symbol = getIntent().getStringExtra("symbol");
        name = getIntent().getStringExtra("name");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string, so it is parsed here; a non-numeric value would
        // throw NumberFormatException.
        colorMode = Integer.parseInt(sp.getString("COLOR", "0"));


        // Only symbols on the SHE or SHA markets that MarketUtils reports as an index take the
        // index path.
        if ((symbol.startsWith("SHE") || symbol.startsWith("SHA")) && MarketUtils.isIndexSymbol(symbol)) {
            isIndex = true;
        }

        setContentView(R.layout.canvas);

        ActionBar bar = getSupportActionBar();
        // The tabs are built here, but PrimaryDataHandler adds them to the action bar only once
        // data has arrived, so no tab shows while loading.
        dailyTab = bar.newTab().setText(getString(R.string.chart_kline_daily));
        weeklyTab = bar.newTab().setText(getString(R.string.chart_kline_weekly));
        monthlyTab = bar.newTab().setText(getString(R.string.chart_kline_monthly));

        dailyTab.setTabListener(new TabSelectListener(0));
        weeklyTab.setTabListener(new TabSelectListener(1));
        monthlyTab.setTabListener(new TabSelectListener(2));

        // The info text is added to the FrameLayout after the chart's layout, so it draws on top
        // of the chart in the top-left corner.
        infoView = new TextView(this);
        infoView.setTextColor(getResources().getColor(android.R.color.black));
        infoView.setPadding(DisplayUtils.dipToPx(this, 6), DisplayUtils.dipToPx(this, 4), 0, 0);

        FrameLayout container = (FrameLayout) findViewById(R.id.container);

        LinearLayout child = new LinearLayout(this);
        child.setOrientation(LinearLayout.VERTICAL);
        child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        child.setPadding(0, 0, 0, 0);

        chartView = new ChartView(this);
        chartView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        container.addView(child);
        child.addView(chartView);
        container.addView(infoView);

        // Centred spinner, hidden until a loader reports that it has started or a weekly or
        // monthly conversion runs.
        progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressBar.setVisibility(View.GONE);
        container.addView(progressBar);
        setStockTitle(symbol, name);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handlers are created lazily, so a resumed activity keeps the same ones.
        if (primaryHandler == null)
            primaryHandler = new PrimaryDataHandler(this);
        if (secondaryHandler == null)
            secondaryHandler = new SecondaryDataHandler(this);

        if (isIndex) {
            // A loader starts only while its data is still missing and no earlier loader is still
            // running. Returning to the activity therefore neither reloads finished data nor
            // starts a duplicate.
            if (primaryData == null && (indexLoader == null || TaskUtils.isFinished(indexLoader))) {
                indexLoader = new HistoryDataTask(this, primaryHandler, symbol);
                executeTask(indexLoader);
            }
        } else {
            if (primaryData == null && (primaryLoader == null || TaskUtils.isFinished(primaryLoader))) {
                // The last argument, 0 or 1, is what tells the two requests apart. Their results
                // go to different handlers and are joined in mergeAndShowData.
                primaryLoader = new QuoteHistoryTask(this, primaryHandler, symbol, 0);
                executeTask(primaryLoader);
            }
            if (secondaryData == null && (secondaryLoader == null || TaskUtils.isFinished(secondaryLoader))) {
                secondaryLoader = new QuoteHistoryTask(this, secondaryHandler, symbol, 1);
                executeTask(secondaryLoader);
            }
        }
    }

    // Merges the loaded data, sorts it and recomputes the moving averages off the UI thread,
    // then shows the currently selected tab again.
    final void mergeAndShowData() {
        // A new list is built on every call. The worker thread uses the local copy merged, so a
        // later call that replaces mergedData does not change the list this thread is sorting.
        // Secondary data is used only when primary data exists; with no primary data the list
        // stays empty and nothing is shown.
        mergedData = Collections.synchronizedList(new ArrayList<HistoryData>());
        final List<HistoryData> merged = mergedData;
        if (primaryData != null) {
            mergedData.addAll(primaryData);
            if (secondaryData != null) {
                mergedData.addAll(secondaryData);
            }
        }

        if (mergedData.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sorting with QuoteHistoryTask.sortByDate and computing the moving averages
                    // both run under the list's lock, and only then is the finished list handed to
                    // the UI thread.
                    synchronized (merged) {
                        QuoteHistoryTask.sortByDate(merged);
                        QuoteHistoryTask.computeMovingAverages(merged);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replacing sourceData invalidates the weekly and monthly caches,
                                // which are rebuilt from the new list when those tabs are shown.
                                sourceData = merged;
                                weeklyData = null;
                                monthlyData = null;
                                if (currentTab == 0 && sourceData != null) {
                                    // Passing true keeps the same distance between the scroll
                                    // position and the newest bar, so data that arrives while the
                                    // user is scrolled keeps the view in place.
                                    chartView.setData(sourceData, true);
                                    showInfoAt(chartView.cursorX);
                                } else {
                                    if (currentTab == 1) {
                                        if (weeklyData != null) {
                                            chartView.setData(weeklyData, true);
                                            showInfoAt(chartView.cursorX);
                                            return;
                                        }
                                        // The weekly series is rebuilt on a worker thread while
                                        // the spinner shows and the chart is cleared.
                                        progressBar.setVisibility(View.VISIBLE);
                                        infoView.setText("");
                                        chartView.setData(null, true);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                weeklyData = QuoteHistoryTask.toWeekly(sourceData);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setVisibility(View.GONE);
                                                        // The user may have switched tabs while the
                                                        // conversion ran; in that case the result is only
                                                        // cached.
                                                        if (currentTab != 1)
                                                            return;
                                                        chartView.setData(weeklyData, false);
                                                        showInfoAt(chartView.cursorX);
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                    // Same as the weekly branch, using QuoteHistoryTask.toMonthly
                                    // and tab index 2.
                                    if (currentTab == 2) {
                                        if (monthlyData != null) {
                                            chartView.setData(monthlyData, true);
                                            showInfoAt(chartView.cursorX);
                                        } else {
                                            progressBar.setVisibility(View.VISIBLE);
                                            infoView.setText("");
                                            chartView.setData(null, true);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    monthlyData = QuoteHistoryTask.toMonthly(sourceData);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                            if (currentTab != 2)
                                                                return;
                                                            chartView.setData(monthlyData, false);
                                                            showInfoAt(chartView.cursorX);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Receives the second QuoteHistoryTask's result and merges only once primary data exists. If
     * this result arrives first, the list is stored and merged later, when PrimaryDataHandler
     * receives the primary list.
     */
    private static final class SecondaryDataHandler extends ActivityHandler {

        public SecondaryDataHandler(ChartActivity parent) {
            super(parent);
        }

        @Override
        @SuppressWarnings("unchecked")
        public final void handleMessage(Message msg, Object objectRef) {
            ChartActivity parent = (ChartActivity) objectRef;
            if (msg.obj != null) {
                parent.secondaryData = (List<HistoryData>) msg.obj;
                if (parent.primaryData != null) {
                    parent.mergeAndShowData();
                }
            }
        }
    }

    /**
     * Handles progress and results for the primary request: what 0 clears the chart and shows the
     * spinner, -1 hides it and shows a failure toast, and other values hide it.
     */
    private static final class PrimaryDataHandler extends ActivityHandler {

        public PrimaryDataHandler(ChartActivity parent) {
            super(parent);
        }

        @Override
        @SuppressWarnings("unchecked")
        public final void handleMessage(Message msg, Object objectRef) {
            ChartActivity parent = (ChartActivity) objectRef;
            switch (msg.what) {
                case 0:
                    parent.chartView.setData(null, false);
                    parent.infoView.setText("");
                    parent.progressBar.setVisibility(View.VISIBLE);
                    break;

                case -1:
                    parent.progressBar.setVisibility(View.GONE);
                    Toast.makeText(parent, R.string.chart_data_fail, Toast.LENGTH_SHORT).show();

                default:
                    parent.progressBar.setVisibility(View.GONE);
                    break;
            }
            // A non-null obj carries the loaded list, and only now are the three tabs added and
            // tab navigation switched on. Adding the first tab selects it, which sets currentTab
            // to 0 before sourceData exists, so nothing is drawn until mergeAndShowData finishes.
            // Merging runs even without secondary data and runs again when that data arrives.
            if (msg.obj != null) {
                ActionBar bar = parent.getSupportActionBar();
                bar.addTab(parent.dailyTab);
                bar.addTab(parent.weeklyTab);
                bar.addTab(parent.monthlyTab);

                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                parent.primaryData = (List<HistoryData>) msg.obj;
                parent.mergeAndShowData();
            }
        }
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        // Trackball input is forwarded to the chart, which moves its cursor; the event is always
        // reported as handled.
        chartView.onTrackballEvent(event);
        return true;
    }

    /**
     * Shared formats, used by formatPrice and formatVolume from showInfoAt's UI-thread callback.
     */
    static transient DecimalFormat priceFormat = new DecimalFormat("0.00");
    static transient DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    static transient DecimalFormat smallPriceFormat = new DecimalFormat("0.000");

    /**
     * Index 0 is daily, 1 weekly and 2 monthly. The weekly and monthly series are computed on a
     * background thread the first time they are needed, then cached until mergeAndShowData clears
     * them.
     */
    final class TabSelectListener implements TabListener {

        int tabIndex = 0;

        public TabSelectListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            // currentTab is set first, so worker threads already running for another tab see the
            // change and drop their result.
            currentTab = tabIndex;
            // Passing false resets the view, so the newly shown series opens at its newest bars on
            // the next draw. While sourceData is still null, tab 0 shows nothing.
            if (tabIndex == 0 && sourceData != null) {
                chartView.setData(sourceData, false);
                showInfoAt(chartView.cursorX);
            } else {
                if (tabIndex == 1) {
                    if (weeklyData != null) {
                        chartView.setData(weeklyData, false);
                        showInfoAt(chartView.cursorX);
                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    infoView.setText("");
                    chartView.setData(null, false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // sourceData is read on the worker thread. The converted list is
                            // cached even if the user has left the tab by the time it is ready.
                            weeklyData = QuoteHistoryTask.toWeekly(sourceData);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    if (currentTab != 1)
                                        return;
                                    chartView.setData(weeklyData, false);
                                    showInfoAt(chartView.cursorX);
                                }
                            });
                        }
                    }).start();
                }
                if (tabIndex == 2) {
                    if (monthlyData != null) {
                        chartView.setData(monthlyData, false);
                        showInfoAt(chartView.cursorX);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        infoView.setText("");
                        chartView.setData(null, false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Same as the weekly branch, using the monthly conversion and
                                // cache.
                                monthlyData = QuoteHistoryTask.toMonthly(sourceData);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        if (currentTab != 2)
                                            return;
                                        chartView.setData(monthlyData, false);
                                        showInfoAt(chartView.cursorX);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {

        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {

        }

    }

    /**
     * Draws the visible slice of a price series as candles with moving-average lines and volume
     * bars, and keeps a vertical cursor. Bar i starts at i * (barWidth + barGap) in content
     * pixels, scrollOffset is how far that content is shifted left, and cursorX is a position
     * within the view. viewWidth stays 0 until the first draw with data; setData and
     * getVisibleData use that to tell the view has not yet been measured.
     */
    static final class ChartView extends View {


        private ScaleGestureDetector scaleDetector;
        private ScaleListener scaleListener;
        /**
         * Zoom factor, kept between 0.2 and 5 by ScaleListener; barWidth and barGap are scaled
         * together with it.
         */
        private float scale = 1.0f;
        private Paint paint = new Paint();
        ChartActivity activity;
        List<HistoryData> data;
        float cursorX;
        float viewWidth, viewHeight, scrollOffset, barWidth, barGap;
        /**
         * A lastX of 0 means the current gesture has no previous move point yet; onTouchEvent uses
         * this to skip acting on the first move.
         */
        float lastX;
        float lastY;
        float downX;
        /**
         * Trackball state: the event time of the last swipe step, and the summed x and y movement
         * since the steps started arriving less than 200 ms apart.
         */
        float lastSwipeTime;
        float accumX, accumY;
        /**
         * moved marks a drag, so lifting the finger does not also place the cursor. touching is
         * set while the trackball is pressed.
         */
        boolean moved;
        boolean touching;
        long lastEventTime;

        public ChartView(Context context) {
            super(context);
            this.activity = (ChartActivity) context;
            scaleListener = new ScaleListener(this);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
            // Starts with 9 px bars, 3.5 px gaps and no scroll.
            resetView();
        }

        final void updateInfo() {
            // Text refresh is delegated to the activity, which finds the bar under cursorX.
            activity.showInfoAt(cursorX);
        }

        /**
         * Returns the bars from the last one starting left of scrollOffset through the first one
         * starting past the right edge, so partly visible bars at both ends are kept. Example with
         * pitch 12.5, scrollOffset 30 and viewWidth 50: bars 0–2 start left of 30, and only bar 2
         * is kept. Bars 3–6 start at or before 80. Bar 7 starts at 87.5, is added, and ends the
         * loop. Before the first draw both values are 0 and the whole list is returned.
         */
        private List<HistoryData> getVisibleData() {
            if (scrollOffset != 0 || viewWidth != 0) {
                List<HistoryData> visible = new ArrayList<HistoryData>();
                for (int i = 0; i < data.size(); i++) {
                    float start = i * (barWidth + barGap);
                    if (start >= scrollOffset) {
                        if (start > scrollOffset + viewWidth) {
                            visible.add(data.get(i));
                            return visible;
                        }
                        visible.add(data.get(i));

                    } else {
                        // Keep only the last item left of the visible area
                        if (visible.isEmpty()) {
                            visible.add(data.get(i));
                        } else {
                            visible.set(0, data.get(i));
                        }
                    }
                }
                return visible;
            } else {
                return data;
            }
        }

        /**
         * Zeroing viewWidth and scrollOffset makes the next onDraw measure the view again and
         * scroll to the newest bars; bar size and zoom return to their defaults.
         */
        private void resetView() {
            viewWidth = 0;
            scrollOffset = 0;
            barWidth = 9;
            barGap = 3.5f;
            scale = 1.0f;
        }

        /**
         * When either list is empty or the view is unmeasured, the view is simply reset.
         * Otherwise, with resetScroll true, scrollOffset moves by the change in content width,
         * keeping the distance from the scroll position to the end of the data. Example at pitch
         * 12.5: going from 100 to 120 bars widens the content from 1250 to 1500 px, so
         * scrollOffset grows by 250. With false, the view is reset and the next draw shows the
         * newest bars.
         */
        public final void setData(final List<HistoryData> data, final boolean resetScroll) {
            if (this.data == null || this.data.size() == 0 || data == null || data.size() == 0 || viewWidth == 0) {
                resetView();
                this.data = data;
                invalidate();
                return;
            }
            // Distance from the scroll position to the end of the old content, taken before the
            // data is swapped.
            float prevStart = viewWidth > 0 ? getContentWidth() + barWidth - scrollOffset : 0;
            this.data = data;
            float endDiff = getContentWidth() + barWidth - scrollOffset;

            float startDiff = endDiff - prevStart;
            if (resetScroll) {
                scrollOffset += startDiff;
                clampScroll();
            } else {
                resetView();
            }
            invalidate();
        }

        /**
         * Width in pixels of all bars and their gaps at the current zoom.
         */
        private float getContentWidth() {
            return data.size() * (barWidth + barGap);
        }

        /**
         * At the largest offset, the view's right edge sits barWidth beyond the content width. The
         * lower bound is applied last, so when the content is narrower than the view the offset
         * ends at 0.
         */
        private void clampScroll() {
            float width = getContentWidth();
            if (scrollOffset + viewWidth > width + barWidth) {
                scrollOffset = width - viewWidth + barWidth;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }

        @Override
        public final boolean onTrackballEvent(final MotionEvent event) {
            if (data != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touching = true;
                    return true;
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    touching = false;
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    if (touching) {
                        return true;
                    }
                    if (event.getEventTime() - lastEventTime < 200) {
                        return true;
                    }
                    if (event.getEventTime() - lastSwipeTime > 200) {
                        accumX = 0;
                        accumY = 0;
                    }
                    lastSwipeTime = event.getEventTime();
                    accumX += event.getX();
                    accumY += event.getY();

                    // One bar pitch, the distance the cursor moves per step.
                    float delta = barWidth + barGap;
                    if (accumX < -0.15f) {
                        // snapToGrid clamps to the first bar, so an unchanged result means the
                        // cursor cannot step further left.
                        float newX = snapToGrid(cursorX - delta);
                        if (newX == cursorX) {
                            // Cursor is at the left edge: page the chart
                            scrollOffset -= viewWidth;
                            clampScroll();
                            // The cursor moves right by the same page so it stays over the same
                            // bar. This does not happen when clamping has left the offset at 0.
                            if (scrollOffset != 0) {
                                cursorX += viewWidth;
                            }
                        } else {
                            cursorX -= delta;
                        }
                        // Re-snapping keeps the cursor centred on a bar and inside the view after
                        // a page shift.
                        cursorX = snapToGrid(cursorX);
                        invalidate();
                        updateInfo();

                    } else if (accumX > 0.15f) {
                        float newX = snapToGrid(cursorX + delta);
                        if (newX == cursorX) {
                            // Cursor is at the right edge: page the chart
                            scrollOffset += viewWidth;
                            clampScroll();
                            float width = getContentWidth();

                            // The cursor moves back only when clamping did not stop the scroll at
                            // its rightmost offset, mirroring the left case.
                            if (scrollOffset != width - viewWidth + barWidth) {
                                cursorX -= viewWidth;
                            }
                        } else {
                            cursorX += delta;
                        }
                        cursorX = snapToGrid(cursorX);
                        invalidate();
                        updateInfo();
                    } else {
                        // Movement below the threshold keeps accumulating. lastEventTime is not
                        // updated here, so the 200 ms throttle does not restart.
                        return true;
                    }
                }
                lastEventTime = event.getEventTime();
                return true;
            }
            return false;
        }

        @Override
        public final boolean onTouchEvent(final MotionEvent event) {
            if (event == null) {
                return false;
            }
            if (data == null) {
                return false;
            }
            scaleDetector.onTouchEvent(event);
            if (scaleListener.scaling) {
                return true;
            }
            boolean changed = false;
            changed |= event.getAction() == MotionEvent.ACTION_CANCEL;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // lastX is cleared so the first move of a gesture only records its position.
                downX = event.getX();
                lastX = 0;
                changed = true;
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                lastX = 0;
                lastY = 0;
                // A tap that did not move places the cursor; after a drag, the cursor stays where
                // it was.
                if (!moved) {
                    cursorX = snapToGrid(event.getX());
                    invalidate();
                    updateInfo();
                }
                moved = false;
                changed = true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                final float x = event.getX();
                final float y = event.getY();
                if (lastX != 0) {
                    // Dragging below the top band scrolls, inside it moves the cursor
                    if (lastY > 70 && y > 70) {
                        final float dx = x - lastX;
                        if (viewWidth != 0) {
                            // Dragging right lowers scrollOffset and shows earlier bars. Before
                            // the first draw, viewWidth is 0 and nothing scrolls.
                            scrollOffset -= dx;
                            clampScroll();
                        }
                        invalidate();
                        updateInfo();
                    }
                    if (lastY <= 70 && y <= 70) {
                        cursorX = snapToGrid(x);
                        updateInfo();
                        invalidate();
                    }
                    // moved is set when the finger is more than 5 px from where it went down or
                    // from the previous move point, and cleared otherwise. Only the last move
                    // therefore decides whether lifting counts as a tap.
                    if ((Math.abs(x - downX) > 5) || (Math.abs(x - lastX) > 5)) {
                        moved = true;
                    } else {
                        moved = false;
                    }
                }
                lastX = x;
                lastY = y;
                changed = true;
            }
            return changed;
        }

        /**
         * Pixels per unit for fitting values into size pixels. With safe true, the range max − min
         * fills the space: values 10 to 20 in 200 px give 20 px per unit. Otherwise values are
         * measured from 0 and the maximum fills the space, as for volume bars.
         */
        private static float computeScale(final List<Float> list, final float size, final boolean safe) {
            final float[] minMax = getMinMax(list);
            final float min = minMax[0];
            final float max = minMax[1];
            if (safe) {
                return size / (max - min);
            }
            return size / max;
        }

        /**
         * Smallest and largest values in one pass; a null or empty list gives {0, 0}.
         */
        private static float[] getMinMax(final List<Float> list) {
            if (list != null && list.size() > 0) {
                float min = list.get(0);
                float max = min;
                float current;
                for (int i = 1; i < list.size(); i++) {
                    current = list.get(i);
                    if (current > max) {
                        max = list.get(i);
                    } else if (current < min) {
                        min = list.get(i);
                    }
                }
                return new float[]{
                        min, max
                };
            }
            return new float[]{
                    0, 0
            };
        }

        /**
         * Volume bars fill the band below the price baseline at 4.18/5 of the height. With a 500
         * px view the band is 82 px tall, and the largest visible volume reaches 95% of it, about
         * 78 px. Bars share the candles' x positions and grow up from the bottom edge; all of them
         * go into one path drawn in a single call.
         */
        private void drawVolume(final Canvas canvas, final List<HistoryData> list) {
            final float volumeHeight = viewHeight;
            final float height = volumeHeight - 4.18f * volumeHeight / 5;
            final Paint paint = this.paint;
            paint.setColor(getResources().getColor(R.color.volume));
            paint.setStyle(Paint.Style.FILL);

            float x = 0;
            final List<Float> volumes = new ArrayList<Float>();
            for (HistoryData quote : list) {
                volumes.add(quote.volume);
            }
            final float scale = 0.95f * computeScale(volumes, height, false);

            final Path path = new Path();
            for (float volume : volumes) {
                final float startY = volumeHeight - volume * scale;
                path.addRect(x, startY, x + barWidth, volumeHeight, Path.Direction.CW);
                x += barWidth + barGap;
            }
            canvas.drawPath(path, paint);
        }

        // Moves x to the centre of the bar under it, limited to the visible width
        private float snapToGrid(final float x) {
            final float total = barWidth + barGap;
            // Example with pitch 12.5 and barWidth 9: x = 30 gives item 2 and 25 + 4.5 = 29.5. An
            // x exactly on a pitch boundary, such as 25, goes to the previous bar's centre, 17. x
            // = 0 gives −8, which is raised to 4.5 below.
            int item = (int) Math.floor(x / total);
            float gridX;
            if (x > item * total) {
                gridX = item * total + barWidth / 2;
            } else {
                gridX = (item - 1) * total + barWidth / 2;
            }
            // The right limit is the last whole pitch slot that fits in viewWidth. With viewWidth
            // 108, eight slots end at 100, and 108 leaves room for a bar centre at 104.5, so
            // anything further right moves there. If that centre does not fit, the middle of the
            // leftover space is used.
            item = (int) Math.floor(viewWidth / total);
            if (gridX >= item * total) {
                if (viewWidth >= item * total + barWidth / 2) {
                    gridX = item * total + barWidth / 2;
                } else {
                    gridX = item * total + (viewWidth - total * item) / 2;
                }
            }
            if (gridX < barWidth / 2) {
                gridX = barWidth / 2;
            }
            return gridX;
        }

        @Override
        protected final void onDraw(final Canvas canvas) {
            viewHeight = getHeight();

            final Paint gridPaint = paint;
            gridPaint.setColor(getResources().getColor(R.color.grid));
            final int width = getWidth();
            // Horizontal grid lines every 70 px; the first one lines up with the top band in which
            // onTouchEvent drags move the cursor.
            for (int y = 70; y < viewHeight; y += 70) {
                canvas.drawLine(0, y, width, y, gridPaint);
            }
            for (int x = 100; x < width; x += 100) {
                canvas.drawLine(x, 0, x, viewHeight, gridPaint);
            }
            if (data != null) {

                // First draw after a reset: measure the width, scroll to the end of the data and
                // put the cursor on the first visible bar.
                if (viewWidth == 0 && scrollOffset == 0) {
                    viewWidth = getWidth();
                    scrollOffset = getContentWidth() - viewWidth;
                    clampScroll();
                    cursorX = snapToGrid(0);
                }

                final List<HistoryData> data = getVisibleData();
                // Data where more than a third of the volumes are zero gets no volume bars
                boolean mostlyZeroVolume = false;
                boolean skipVolume = false;
                if (data != null && data.size() > 0) {
                    int zeros = 0;
                    for (HistoryData quote : data) {
                        if (quote.volume == 0) {
                            zeros++;
                        }
                    }
                    // Integer division: with 30 bars the limit is 10, so 11 zero volumes hide the
                    // volume band.
                    if (zeros > data.size() / 3) {
                        mostlyZeroVolume = true;
                    }
                }
                if (!mostlyZeroVolume && !skipVolume) {
                    skipVolume = false;
                } else {
                    skipVolume = true;
                }
                final float height = viewHeight;
                // Prices sit on a baseline at 4.18/5 of the height, leaving the band below it for
                // volume. Without volume bars, the baseline is the bottom edge.
                float baseline = 4.18f * height / 5;
                if (skipVolume) {
                    baseline = height;
                }
                // The price range is fitted into 95% of this height. With a 500 px view, a
                // baseline of 418 and 26 dp equal to 52 px, the height is 366, the range spans
                // 347.7 px, and the highest value sits about 70 px from the top.
                final float clipBottom = baseline - DisplayUtils.dipToPx(activity, 26);


                final Paint minMaxPaint = paint;
                minMaxPaint.setStyle(Paint.Style.FILL);
                float x = 0;

                // The vertical range covers the lows, the highs and all three averages of the
                // visible bars, so every line stays within it.
                final List<Float> minMax = new ArrayList<Float>();
                for (HistoryData quote : data) {
                    minMax.add(quote.low);
                    minMax.add(quote.high);
                    minMax.add(quote.ma5);
                    minMax.add(quote.ma10);
                    minMax.add(quote.ma20);
                }
                final float scale = 0.95f * computeScale(minMax, clipBottom, true);
                final float[] minMaxValues = getMinMax(minMax);
                final float minValue = minMaxValues[0];
                for (HistoryData quote : data) {
                    minMaxPaint.setStyle(Paint.Style.FILL);
                    // Heights are measured up from the baseline, with the range minimum at the
                    // baseline. The body spans open to close, and a line at the bar centre spans
                    // low to high.
                    final float bodyLow = (Math.min(quote.open, quote.close) - minValue) * scale;
                    final float bodyHigh = (Math.max(quote.open, quote.close) - minValue) * scale;
                    minMaxPaint.setColor(colorFor(activity, quote));
                    canvas.drawRect(x, baseline - bodyHigh, x + barWidth, baseline - bodyLow, minMaxPaint);
                    minMaxPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(x + barWidth / 2, baseline - (quote.high - minValue) * scale, x + barWidth
                            / 2, baseline - ((quote.low) - minValue) * scale, minMaxPaint);
                    x += barWidth + barGap;
                }
                float y1;
                final Paint thickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                thickPaint.setColor(getResources().getColor(R.color.ma5));
                thickPaint.setStyle(Paint.Style.STROKE);
                float pointX = 0;
                float delta = barWidth + barGap;
                // Each average is drawn as a smooth curve. Every inner point is a quadratic
                // control point, and the curve passes through the midpoints between neighbouring
                // points. With a single point, the path only moves to it and draws nothing.
                List<Float> points = new ArrayList<Float>();
                for (HistoryData quote : data) {
                    points.add(quote.ma5);
                }
                if (points.size() != 0) {
                    int i;
                    final Path path = new Path();
                    path.moveTo(pointX, baseline - (points.get(0) - minValue) * scale);
                    for (i = 1; i < points.size() - 1; i++) {
                        pointX += delta;
                        y1 = baseline - (points.get(i) - minValue) * scale;
                        path.quadTo(pointX, y1, (pointX + delta + pointX) / 2, (y1 + (baseline - (points.get(i + 1) - minValue) * scale))
                                / 2);
                    }
                    if (points.size() > i) {
                        // After the loop, pointX is one pitch before the last point, so this final
                        // straight segment ends at the last bar's x.
                        path.lineTo(pointX + delta, baseline - (points.get(i) - minValue) * scale);
                    }
                    canvas.drawPath(path, thickPaint);

                    // Same curve construction for ma10 and then ma20, in their own colours.
                    thickPaint.setColor(getResources().getColor(R.color.ma10));
                    thickPaint.setStyle(Paint.Style.STROKE);
                    pointX = 0;
                    delta = barWidth + barGap;
                    points = new ArrayList<Float>();
                    for (HistoryData quote : data) {
                        points.add(quote.ma10);
                    }
                    final Path path10 = new Path();
                    path10.moveTo(pointX, baseline - (points.get(0) - minValue) * scale);
                    for (i = 1; i < points.size() - 1; i++) {
                        pointX += delta;
                        y1 = baseline - (points.get(i) - minValue) * scale;
                        path10.quadTo(pointX, y1, (pointX + delta + pointX) / 2, (y1 + (baseline - (points.get(i + 1) - minValue) * scale))
                                / 2);
                    }
                    if (points.size() > i) {
                        path10.lineTo(pointX + delta, baseline - (points.get(i) - minValue) * scale);
                    }
                    canvas.drawPath(path10, thickPaint);


                    thickPaint.setColor(getResources().getColor(R.color.ma20));
                    thickPaint.setStyle(Paint.Style.STROKE);
                    pointX = 0;
                    delta = barWidth + barGap;
                    points = new ArrayList<Float>();
                    for (HistoryData quote : data) {
                        points.add(quote.ma20);
                    }

                    final Path path20 = new Path();
                    path20.moveTo(pointX, baseline - (points.get(0) - minValue) * scale);
                    for (i = 1; i < points.size() - 1; i++) {
                        pointX += delta;
                        y1 = baseline - (points.get(i) - minValue) * scale;
                        path20.quadTo(pointX, y1, (pointX + delta + pointX) / 2, (y1 + (baseline - (points.get(i + 1) - minValue) * scale))
                                / 2);
                    }
                    if (points.size() > i) {
                        path20.lineTo(pointX + delta, baseline - (points.get(i) - minValue) * scale);
                    }
                    canvas.drawPath(path20, thickPaint);

                }
                // Volume bars are drawn after the lines and before the cursor.
                if (!skipVolume) {
                    drawVolume(canvas, data);
                }
                final Paint cursorPaint = paint;
                cursorPaint.setColor(getResources().getColor(R.color.black));
                canvas.drawLine(cursorX, 0, cursorX, viewHeight, cursorPaint);
            }
            super.onDraw(canvas);
        }
    }

    // Candle colour for the chosen colour scheme
    static int colorFor(ChartActivity activity, HistoryData quote) {
        // Rising or flat candles (close ≥ open) use R.color.down_green in mode 0, R.color.up_red
        // in mode 1 and R.color.up_yellow in any other mode. Falling candles use
        // R.color.down_green in modes 1 and 2 and R.color.up_red otherwise.
        if (quote.close >= quote.open) {
            if (activity.colorMode == 0) {
                return activity.getResources().getColor(R.color.down_green);
            } else if (activity.colorMode == 1) {
                return activity.getResources().getColor(R.color.up_red);
            } else {
                return activity.getResources().getColor(R.color.up_yellow);
            }
        } else {
            if (activity.colorMode == 1 || activity.colorMode == 2) {
                return activity.getResources().getColor(R.color.down_green);
            }
            return activity.getResources().getColor(R.color.up_red);
        }
    }

    /**
     * Turns pinch gestures into zoom. scaling is true between onScaleBegin and onScaleEnd, and
     * ChartView.onTouchEvent ignores drags and taps while it is set.
     */
    private static final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean scaling;
        ChartView chartView;

        public ScaleListener(final ChartView chartView) {
            this.chartView = chartView;
        }

        @Override
        public final boolean onScale(final ScaleGestureDetector detector) {
            if (chartView.data == null) {
                return false;
            }
            final float scale = detector.getScaleFactor();
            boolean changed = false;
            final float old = chartView.scale;
            chartView.scale *= scale;
            // Zoom is clamped to 0.2–5, so pinching past a limit leaves scale unchanged and
            // nothing is redrawn.
            chartView.scale = Math.max(0.2f, Math.min(chartView.scale, 5.0f));
            if (chartView.scale != old) {
                if (old > 0) {
                    scale(old, chartView);
                }
                changed = true;
            }
            return changed;
        }

        @Override
        public final boolean onScaleBegin(final ScaleGestureDetector detector) {
            if (chartView.data == null) {
                return false;
            }
            scaling = true;
            return true;
        }

        /**
         * Applies the ratio of new to old zoom to bar width, gap and scroll offset, so the bar at
         * the left edge stays there. Going from 1.0 to 1.2 widens bars from 9 to 10.8 px and gaps
         * from 3.5 to 4.2 px, and an offset of 500 becomes 600. The cursor is then re-snapped to
         * the new grid.
         */
        private static void scale(final float old, final ChartView chartView) {
            final float factor = chartView.scale / old;
            if (chartView.data == null || factor <= 0) {
                return;
            }
            chartView.barWidth *= factor;
            chartView.barGap *= factor;
            chartView.scrollOffset *= factor;
            chartView.clampScroll();
            chartView.invalidate();
            chartView.cursorX = chartView.snapToGrid(chartView.cursorX);
            chartView.updateInfo();
        }

        @Override
        public final void onScaleEnd(final ScaleGestureDetector detector) {
            scaling = false;

        }
    }

    /**
     * The lookup runs 100 ms later on the caller's looper, which is the UI thread for every call
     * here. It uses the cursor position passed in and the chart's visible data at that time. It
     * selects the first visible bar whose slot end, (i + 1) × pitch, is at or past cursorX: with
     * pitch 12.5 and cursorX 29.5, bars 0 and 1 end at 12.5 and 25, so bar 2 is chosen.
     */
    private void showInfoAt(final float cursorX) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final List<HistoryData> quotes = chartView.getVisibleData();
                String hint = "";
                if (quotes != null) {
                    HistoryData selected = null;
                    for (int i = 0; i < quotes.size(); i++) {
                        if (!(cursorX > (i + 1) * (chartView.barWidth + chartView.barGap))) {
                            selected = quotes.get(i);
                            break;
                        }
                    }
                    // With no bar at the cursor, the text is set to an empty string.
                    if (selected != null) {
                        // Labels follow the device language: Chinese labels when LocaleUtils
                        // reports Simplified Chinese, English ones otherwise.
                        if (LocaleUtils.isSimplifiedChinese(ChartActivity.this)) {
                            hint = "开: " + formatPrice(selected.open) + " 收: "
                                    + formatPrice(selected.close) + " 高: " + formatPrice(selected.high) + " 低: "
                                    + formatPrice(selected.low) + " 量: " + formatVolume(selected.volume);
                        } else {
                            hint = "Open: " + formatPrice(selected.open) + " Close: "
                                    + formatPrice(selected.close) + " High: " + formatPrice(selected.high) + " Low: "
                                    + formatPrice(selected.low) + " Vol: " + formatVolume(selected.volume);
                        }

                        String date = selected.date;
                        // The second line colours each average's label with HTML font tags,
                        // rendered through Html.fromHtml.
                        hint += "<br>";
                        hint += "<font color='#ff30ff'>MA5: " + formatPrice(selected.ma5) + "</font> <font color='#ffb320'>MA10: " + formatPrice(selected.ma10) + "</font> <font color='#1e4a73'>MA20: " + formatPrice(selected.ma20) + "</font>";
                        hint += " (" + date + ")";
                    }
                    if (infoView != null) {
                        infoView.setText(Html.fromHtml(hint));
                    }

                }
            }
        }, 100);
    }

    /**
     * Precision depends on size: above 1000, one decimal (1234.567 → 1234.6); below 1, three
     * decimals (0.5 → 0.500); otherwise two (12.3 → 12.30).
     */
    private static String formatPrice(double price) {
        if (price > 1000) {
            return oneDecimalFormat.format(price);
        } else if (price < 1) {
            return smallPriceFormat.format(price);
        }
        return priceFormat.format(price);
    }

    /**
     * Large volumes are divided down and shown with one decimal and no unit: 250,000,000 → 2.5,
     * 35,000 → 3.5 and 900 → 900.0.
     */
    private static String formatVolume(double volume) {
        if (volume > 100000000) {
            return oneDecimalFormat.format(volume / 100000000);
        } else if (volume > 10000) {
            return oneDecimalFormat.format(volume / 10000);
        }
        return oneDecimalFormat.format(volume);
    }
}
