/*
 * Shows a list of news items for one country and symbol, loaded by NewsTask, with results
 * delivered to NewsFragmentHandler. onStart creates the handler and posts the first load once per
 * created view. onResume and onPause register and unregister a local broadcast receiver for
 * "update-news-" plus the position; that receiver clears the list and forces a reload. The handler
 * refills newsItems in place, so the adapter built in onCreateView only needs notifying.
 * UPDATE_START and UPDATE_END set the suspended flag. Tapping an item opens the news browser with
 * copies of all items and the tapped position.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.activity.NewsBrowserActivity;
import com.calvinor.android.smartstock.adapter.NewsListAdapter;
import com.calvinor.android.smartstock.asynctask.NewsTask;
import com.calvinor.android.smartstock.model.News;
import com.calvinor.android.smartstock.model.NewsGroup;
import com.calvinor.android.smartstock.model.NewsItem;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstockcn.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MarketNewsListFragment extends BaseFragment {
	BaseActivity activity;
	
	/**
	 * Set true by the first UPDATE_OK and reset to false in onCreateView.
	 */
	boolean loaded;

	String country;
	
	String symbol;
	
	int position;
	
	ListView listView;
	
	ProgressBar progressBar;
	
	NewsUpdateReceiver updateReceiver;
	NewsListAdapter newsAdapter;
	
	List<NewsItem> newsItems;
	
	boolean suspended = false;
	
	/**
	 * Set by an update broadcast and passed to the next NewsTask. It is cleared right after that
	 * task is started, so only one load is forced.
	 */
	boolean forceRefresh = false;
	
	AsyncTask loadTask;
	
	Handler handler;
	
	Runnable refreshTask = new Runnable() {
		public void run() {
			
			// A running load is cancelled with interruption before a new one starts, so at most
			// one NewsTask is tracked.
			if (loadTask != null && !loadTask.isCancelled()) {
				loadTask.cancel(true);
				loadTask = null;
			}
			
			if (activity != null) {
				loadTask = new NewsTask(activity, handler, country, symbol, forceRefresh);
				
				activity.executeTask(loadTask, 1);
				
				forceRefresh = false;
			}
		}
	};
	
	int refreshInterval = 8000;
	
	static class NewsUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	};
	
	private static final class NewsFragmentHandler extends ActivityHandler {

		public NewsFragmentHandler(MarketNewsListFragment parent) {
			super(parent);
		}

		@Override
		public final void handleMessage(Message msg, Object parent) {
			final MarketNewsListFragment newsFragment = (MarketNewsListFragment)parent;
			
			switch (msg.what) {
			case URLLoad.UPDATE_OK:
				newsFragment.loaded = true;
				
				// The list is cleared before the payload type is checked. A payload of another
				// type, or an empty News, leaves the list empty.
				newsFragment.newsItems.clear();
				
				if (msg.obj instanceof NewsGroup) {
					NewsGroup newsGroup = (NewsGroup)msg.obj;
					
					newsFragment.newsItems.addAll(newsGroup.getItems());
				}else if (msg.obj instanceof News) {
					News news = (News)msg.obj;
					// From a News payload, only the first element is used, and it is cast to
					// NewsGroup.
					if (news.size() > 0) {
						newsFragment.newsItems.addAll(((NewsGroup) news.get(0)).getItems());
					}
				}
				
				if (newsFragment.newsAdapter != null) {
					newsFragment.newsAdapter.notifyDataSetChanged();
				}
				
				newsFragment.progressBar.setVisibility(View.GONE);
				
				break;
			// UPDATE_START and UPDATE_END toggle suspension. While suspended, update broadcasts are ignored,
			// and onStart skips the initial load.
			case URLLoad.UPDATE_START:
				newsFragment.suspended = true;
				break;
			case URLLoad.UPDATE_END:
				newsFragment.suspended = false;
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (activity != null) {
			if (updateReceiver == null) {
				// The receiver is created once and then re-registered on every resume. It is
				// registered only when activity was set in onCreateView.
				updateReceiver = new NewsUpdateReceiver() {
					public void onReceive(Context context, Intent intent) {
						if (suspended) {
							return;
						}
						
						MarketNewsListFragment.this.forceRefresh = true;
						
						if (MarketNewsListFragment.this.newsItems != null) {
							MarketNewsListFragment.this.newsItems.clear();
						}
						
						if (MarketNewsListFragment.this.newsAdapter != null) {
							MarketNewsListFragment.this.newsAdapter.notifyDataSetChanged();
						}
						
						MarketNewsListFragment.this.progressBar.setVisibility(View.VISIBLE);
						
						MarketNewsListFragment.this.handler.removeCallbacks(refreshTask);
						MarketNewsListFragment.this.handler.post(refreshTask);
					}
				};
			}
			
			// The action includes the page position, so each fragment hears only its own
			// broadcast. For example, position 2 listens for "update-news-2".
			LocalBroadcastManager.getInstance(activity)
				.registerReceiver(updateReceiver, new IntentFilter("update-news-" + position));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (activity != null && updateReceiver != null) {
			LocalBroadcastManager.getInstance(activity)
				.unregisterReceiver(updateReceiver);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		activity = (BaseActivity)getActivity();
		
		View rootView = inflater.inflate(
				R.layout.listview_progressbar, container, false);
		
		listView = (ListView) rootView.findViewById(R.id.listView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
		
		
		newsItems = new ArrayList<NewsItem>();
		// A new view starts empty, so it is loaded again in onStart.
		loaded = false;
		newsAdapter = new NewsListAdapter(activity, newsItems);
		listView.setAdapter(newsAdapter);
		
		Bundle bundle = this.getArguments();
		this.country = bundle.getString("country");
		this.symbol = bundle.getString("symbol");
		this.position = bundle.getInt("position");
		
		// An empty or missing symbol falls back to "1" before any load uses it.
		if (StringUtils.isEmpty(symbol)) {
			symbol = "1";
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					Bundle bundle = new Bundle();
					
					// Builds a new ArrayList holding only url, date and title of each item.
					// ArrayList is Serializable, which the cast below relies on.
					List<NewsItem> newsItems = new ArrayList<NewsItem>();
					
					for (NewsItem item : MarketNewsListFragment.this.newsItems) {
						NewsItem newsItem = new NewsItem();
						
						newsItem.setUrl(item.getUrl());
						newsItem.setDate(item.getDate());
						newsItem.setTitle(item.getTitle());
						
						newsItems.add(newsItem);
					}

					bundle.putSerializable("news", (Serializable)newsItems);
					
					bundle.putInt("position", position);
					
					Intent intent = new Intent(activity, NewsBrowserActivity.class);

					intent.putExtras(bundle);
					
					startActivity(intent);
					
				}catch (Exception e) {}
			}
		});		
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The handler survives stop and start, so messages from a load already under way still
		// reach the same instance.
		if (handler == null) {
			handler = new NewsFragmentHandler(this);
		}
		
		// The first load happens once per view (while loaded is false) and never while suspended.
		// The handler is created here, so refreshTask cannot post until onStart has run.
		if (!loaded && !suspended) {
			handler.removeCallbacks(refreshTask);
			handler.post(refreshTask);
		}
	}
}
