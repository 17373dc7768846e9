/*
 * Shows a list of SN items handed in through the "sns" argument and keeps their quotes refreshed
 * while the fragment is resumed. onResume registers updateReceiver for the quote-update broadcasts
 * and posts refreshRunnable, which starts a QuoteUpdateTask tagged with this class's simple name.
 * When the receiver sees that task's END broadcast it posts the runnable again after refreshDelay,
 * so updates repeat until onPause removes the callback and unregisters the receiver. Success-like
 * broadcasts redraw the list and the "updated at" header.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.adapter.StockQuoteAdapter;
import com.calvinor.android.smartstock.asynctask.QuoteUpdateTask;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstockcn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SNListFragment extends BaseFragment {

    ArrayList<SN> snList;
    BaseActivity activity;
    StockQuoteAdapter adapter;
    TextView headerSubTitleView;
    ListView listView;

    /**
     * The delay is in milliseconds, so 10000 means the next update starts ten seconds after the
     * previous one ends; a value of 0 or less stops the repeat.
     */
    int refreshDelay = 10000;
    Handler handler = new Handler();
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty list skips the task, and no END broadcast follows, so the repeat cycle ends
            // until the next onResume.
            List<String> symbols = getSymbols();
            if (symbols.size() > 0 && activity != null) {
                // The simple class name becomes the task id, which is how updateReceiver tells
                // this fragment's broadcasts apart from others.
                String taskId = SNListFragment.class.getSimpleName();
                QuoteUpdateTask task= new QuoteUpdateTask(activity, taskId, symbols);
                activity.executeTask(task);
            }
        }
    };

    /**
     * snList is set in onCreateView, so this method may only run after the view has been created.
     */
    private List<String> getSymbols() {
        List<String> symbols = new ArrayList<String>();
        for (SN sn :  snList) {
            symbols.add(sn.symbol);
        }
        return symbols;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity == null) {
            activity = (BaseActivity)getActivity();
        }


        if (activity != null) {
            IntentFilter i = new IntentFilter();
            final Application ctx = (Application) activity.getApplicationContext();
            i.addAction(ctx.buildActionName("QUOTES_UPDATE_STARTED"));
            i.addAction(ctx.buildActionName("QUOTES_UPDATE_END"));
            i.addAction(ctx.buildActionName("QUOTES_UPDATE_SUCCESSED"));
            i.addAction(ctx.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"));
            i.addAction(ctx.buildActionName("QUOTES_UPDATE_CACHE_HIT"));
            i.addAction(ctx.buildActionName("QUOTES_UPDATE_FAILED"));
            activity.registerReceiver(updateReceiver, i);
            // Removing before posting leaves at most one pending run, even if onResume runs again
            // before the earlier run fires.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (activity == null) {
            activity = (BaseActivity)getActivity();
        }


        if (activity != null) {
            // Exceptions from unregistering, such as the IllegalArgumentException Android throws
            // for a receiver that is not registered, are ignored so onPause always goes on to
            // cancel the refresh.
            try {
                activity.unregisterReceiver(updateReceiver);

            } catch (Exception e) {

            }

            handler.removeCallbacks(refreshRunnable);
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent i) {

            String action = i.getAction();
            if (action != null) {
                String id = null;
                if (i.hasExtra("id")) {
                    id = i.getStringExtra("id");
                }

                // Broadcasts without an "id" extra, or whose id does not start with this class's
                // name, are ignored.
                boolean taskIdMatch = id != null && id.startsWith(SNListFragment.class.getSimpleName());
                if (taskIdMatch) {
                    final Application application = (Application) ctx.getApplicationContext();

                    if (action.equals(application.buildActionName("QUOTES_UPDATE_STARTED"))) {
                    }

                    // The next run is scheduled only when a task ends, never on a fixed timer, so
                    // slow updates never overlap.
                    if (action.equals(application.buildActionName("QUOTES_UPDATE_END"))) {

                        handler.removeCallbacks(refreshRunnable);
                        if (refreshDelay > 0) {
                            handler.postDelayed(refreshRunnable, refreshDelay);
                        }
                    }

                    // A cache hit counts as a success: the stored quotes changed or are current,
                    // so the list and header are redrawn either way.
                    boolean updateCompletedSuccessfully = action.equals(application.buildActionName("QUOTES_UPDATE_SUCCESSED"))
                            || action.equals(application.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY"))
                            || action.equals(application.buildActionName("QUOTES_UPDATE_CACHE_HIT"));
                    if (updateCompletedSuccessfully) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateHeader();
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is cached here because the handler, receiver and click listener all need it
        // after the view exists.
        activity = (BaseActivity)getActivity();
        View root = inflater.inflate(R.layout.list_with_header, container, false);
        listView = (ListView) root.findViewById(R.id.list);
        headerSubTitleView = (TextView) root.findViewById(R.id.headerSubTitle);

        snList = (ArrayList)getArguments().getSerializable("sns");
        adapter = new StockQuoteAdapter(activity, snList);
        listView.setAdapter(adapter);

        // A tap sends an implicit intent whose action is built from the package name; any failure
        // to start it, or a bad item cast, is ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    SN sn = (SN) parent.getItemAtPosition(position);
                    if (sn != null && SNListFragment.this.activity != null) {
                        String action = SNListFragment.this.activity.getApplication().getPackageName() + ".action.SHOW_DETAIL";
                        Intent i = new Intent(action);
                        i.putExtra("symbol", sn.symbol);
                        i.putExtra("name", sn.name);
                        i.putExtra("normalFlow", true);
                        SNListFragment.this.startActivity(i);
                    }


                } catch (Exception e) {

                }
            }
        });

        updateHeader();
        return root;
    }

    private void updateHeader() {

        if (activity != null) {
            // The subtitle is cleared first, so it stays empty when no update time is known (the
            // store returns 0) or formatting fails.
            headerSubTitleView.setText("");

            final Application application = (Application) activity.getApplication();
            long oldestQuoteUpdateDate = application.watchlist.getQuotes().getTotalUpdateDate(getSymbols());
            if (oldestQuoteUpdateDate != 0) {
                try {
                    Date d = new Date(oldestQuoteUpdateDate);
                    // For example, a stored time on 5 March at 14:07 is shown as the updatedAt
                    // text followed by "03-05 14:07".
                    headerSubTitleView.setText(getString(R.string.updatedAt) + " " + new SimpleDateFormat("MM-dd HH:mm").format(d));
                } catch (Exception e) {

                }
            }
        }
    }
}
