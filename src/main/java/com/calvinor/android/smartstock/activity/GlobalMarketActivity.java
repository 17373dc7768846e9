/*
 * Shows a grouped list of global index and commodity quotes fetched from a server, and opens a
 * detail screen when a tapped row has a mapped symbol. onCreate fills the static display-name maps
 * and the per-instance quoteSymbols map, then onResume posts refreshTask, which runs a new
 * LoadQuotesTask. The task downloads semicolon-separated records in the background and parses each
 * into a GlobalMarketIndex, using a field layout chosen by its key. It reports through
 * MarketHandler messages: 1999 before it starts, then 11000 with the parsed list or 11001 on
 * failure, and always 11002 last. The handler rebuilds indexItems into three headed groups, and
 * until data has loaded it reschedules the task every retryDelay milliseconds.
 */
package com.calvinor.android.smartstock.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.content.Intent;

import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.adapter.GlobalMarketIndexAdapter;
import com.calvinor.android.smartstock.model.GlobalMarketIndex;
import com.calvinor.android.smartstock.model.GlobalMarketIndexWrapper;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlobalMarketActivity extends BaseActivity {

	/**
	 * Response key to display name; LinkedHashMap keeps insertion order, which the handler uses as
	 * row order within each group. The maps are static and put replaces, so recreating the
	 * activity reuses the same keys without duplicating them.
	 */
	public static Map<String, String> asiaPacificNames = new LinkedHashMap<String, String>();
	public static Map<String, String> usEuropeNames = new LinkedHashMap<String, String>();
	public static Map<String, String> otherNames = new LinkedHashMap<String, String>();

	
	/**
	 * Union of the three maps, used by the parser to pick which records to keep; a key absent here
	 * is dropped unless it contains "_CFF_".
	 */
	public static Map<String, String> allNames  = new LinkedHashMap<String, String>();
	
	String quotesUrl;
	
	ListView listView;
	
	TextView loadTextView;
	
	View headerView;
	
	Handler handler;
	
	/**
	 * Set true only after an 11000 message is handled; while false, onResume starts a fetch and
	 * each 11002 schedules a retry.
	 */
	boolean dataLoaded;
	
	boolean networkWarningShown;
	
	List<GlobalMarketIndexWrapper> indexItems;
	
	GlobalMarketIndexAdapter adapter;
	
	Map<String, String> quoteSymbols;
	
	/**
	 * Milliseconds between automatic retries while no data has loaded.
	 */
	int retryDelay = 8000;
	
	/**
	 * Builds a fresh LoadQuotesTask on every run, because an AsyncTask instance can be executed
	 * only once.
	 */
	Runnable refreshTask = new Runnable()
	{
        public final void run()
        {
            executeTask(new LoadQuotesTask(), Integer.valueOf(1));
        }
	};
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		this.listView = null;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Dropping the queued refresh stops retries while the screen is paused; onResume queues
		// one again if nothing has loaded.
		this.handler.removeCallbacks(this.refreshTask);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Removing before postDelayed keeps at most one queued refresh; the first fetch starts 100
		// ms after resume.
		setRefreshPending(false);
		if(!this.dataLoaded) {
			this.handler.removeCallbacks(this.refreshTask);
			this.handler.postDelayed(this.refreshTask, 100);
		}
		
		if(this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		// Passes the current refreshPending flag back to setRefreshPending whenever the menu is
		// prepared.
		setRefreshPending(this.refreshPending);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.handler = new MarketHandler(this);
		
		this.quotesUrl = app.appHelper.getBaseUrl() + "/smartstock/global_quotes";
		
		// Maps response keys to the symbols sent to PositionDetailsActivity; keys listed for
		// display but absent here, such as DINIW and the commodities, show a row that opens
		// nothing when tapped.
		this.quoteSymbols = new HashMap<String, String>();
		this.quoteSymbols.put("hq_str_gb_dji", "INDEXDJX:.DJI");
		this.quoteSymbols.put("hq_str_gb_ixic", "INDEXNASDAQ:.IXIC");
		this.quoteSymbols.put("hq_str_gb_inx", "INDEXSP:.INX");
		this.quoteSymbols.put("hq_str_b_CAC", "INDEXEURO:PX1");
		this.quoteSymbols.put("hq_str_b_DAX", "INDEXDB:DAX");
		this.quoteSymbols.put("hq_str_b_TWSE", "TPE:TAIEX");
		this.quoteSymbols.put("hq_str_b_NKY", "INDEXNIKKEI:NI225");
		this.quoteSymbols.put("hq_str_hkHSI", "INDEXHANGSENG:HSI");
		
		// The order of these puts is the display order inside the US/Europe group.
		usEuropeNames.put("hq_str_gb_dji", getString(R.string.global_dji));
		usEuropeNames.put("hq_str_gb_ixic", getString(R.string.global_nasdaq));
		usEuropeNames.put("hq_str_gb_inx", getString(R.string.global_inx));
		usEuropeNames.put("hq_str_b_CAC", getString(R.string.global_cac40));
		usEuropeNames.put("hq_str_b_DAX", getString(R.string.global_dax));
		usEuropeNames.put("hq_str_DINIW", getString(R.string.global_diniw));
		
		asiaPacificNames.put("hq_str_hkHSI", getString(R.string.global_hsi));
		asiaPacificNames.put("hq_str_b_TWSE", getString(R.string.global_twse));
		asiaPacificNames.put("hq_str_b_NKY", getString(R.string.global_nky));
		
		otherNames.put("hq_str_hf_GC", getString(R.string.global_gc));
		otherNames.put("hq_str_hf_CL", getString(R.string.global_cl));
		otherNames.put("hq_str_hf_SI", getString(R.string.global_si));
		otherNames.put("hq_str_hf_CT", getString(R.string.global_ct));
		otherNames.put("hq_str_hf_SB", getString(R.string.global_sb));
		otherNames.put("hq_str_hf_CAD", getString(R.string.global_cad));
		otherNames.put("hq_str_hf_ZSD", getString(R.string.global_zsd));
		
		// The three maps use distinct keys, so putAll order does not change any name.
		allNames.putAll(asiaPacificNames);
		allNames.putAll(usEuropeNames);
		allNames.putAll(otherNames);
		
		setContentView(R.layout.global_market);
		
		this.headerView = this.findViewById(R.id.headerLayout);
		
		this.listView = (ListView)this.findViewById(R.id.list);
		
		this.loadTextView = (TextView) this.findViewById(R.id.loadText);
		
		this.indexItems = new ArrayList<GlobalMarketIndexWrapper>();
		
		{
			adapter = new GlobalMarketIndexAdapter(this, indexItems);
			this.listView.setAdapter(adapter);
		}
		
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					if(indexItems == null) {
						return;
					}
					
					GlobalMarketIndexWrapper wrapper = indexItems.get(pos);
					// Header rows carry no index, so taps on them are ignored.
					if(wrapper.isGroup()) {
						return;
					}
					
					// tracking
			    	{
			    		Map<String, String> event = new HashMap<String, String>();
			    		event.put("symbol", wrapper.getIndex().getSymbol());
			    		app.getAnalytics().trackEvent(GlobalMarketActivity.this, "action_global_item_click", event);
			    	}
			    	
					String index = wrapper.getIndex().getSymbol();
					if(index != null) {
						
						// Looks up by the raw response key stored as the index symbol; a null
						// result means no detail screen.
						String symbol = quoteSymbols.get(index);
						String name = wrapper.getIndex().getName();
						
						if(symbol != null) {
					        Intent intent = new Intent(GlobalMarketActivity.this, PositionDetailsActivity.class);
					        intent.putExtra("name", name);
					        intent.putExtra("symbol", symbol);
					        intent.putExtra("global", true);
					        startActivity(intent);
						}
					}
				}

		});
		
        this.adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.global_market, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case com.calvinor.android.kit.ad.R.id.menu_refresh: {
			// Manual refresh clears any queued or delayed refresh and runs one immediately.
			this.handler.removeCallbacks(this.refreshTask);
			this.handler.post(this.refreshTask);
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	final class LoadQuotesTask extends AsyncTask
	{

        protected final void onPostExecute(Object obj)
        {
            // doInBackground returns either the parsed list or the Integer -1, so anything that is
            // not a List counts as failure.
            if(obj == null || !(obj instanceof List)) {
            	GlobalMarketActivity.this.handler.sendEmptyMessage(URLLoad.UPDATE_FAILED);
            } else {
            	GlobalMarketActivity.this.handler.sendMessage(GlobalMarketActivity.this.handler.obtainMessage(URLLoad.UPDATE_OK, obj));
            }
            
            // Sent after either outcome so the refresh indicator is cleared and a retry can be
            // scheduled.
            GlobalMarketActivity.this.handler.sendEmptyMessage(URLLoad.UPDATE_END);
        }
		
		@Override
		protected Object doInBackground(Object... params) {
			HttpClient httpClient = HttpClient.getInstance(GlobalMarketActivity.this.app);
			
			String result = httpClient.getWithParams(quotesUrl, null, "utf-8", this);
			if(result != null) {
				try {
					// Each record is split at "=": the second space-separated token on the left is
					// the key, and the right side loses its first and last characters. For
					// example, "p hq_str_gb_dji=\"A,B\"" yields key hq_str_gb_dji and value A,B.
					String[] lines = result.split(";");
					
					List<GlobalMarketIndex> indexList = new ArrayList<GlobalMarketIndex>();
					for(String line:lines) {
						line = line.trim();
						if(line.contains("=")) {
							String[] item = line.split("=");
							String symbol = item[0].split(" ")[1];
							String value = item[1].substring(1, item[1].length() - 1);
							// Records whose stripped value has three or fewer characters are
							// skipped.
							if(value != null && value.length() > 3) {
								
								String name = allNames.get(symbol);
								// For "_CFF_" keys the name is the text after the five-character
								// marker, so "hq_str_CFF_X" gives "X".
								if(symbol.contains("_CFF_")) {
									name = symbol.substring(symbol.indexOf("_CFF_") + 5);
								}
								
								if(name != null) {
									GlobalMarketIndex index = new GlobalMarketIndex();
									index.setSymbol(symbol);
									index.setName(name);
									
									float numValue = 0;
									float margin = 0;
									float marginPer = 0;
									String date = "";
									
									String[] values = value.split(",");
									// Branch order matters because keys are matched by substring;
									// the final else handles the remaining "b_" keys such as CAC,
									// DAX, TWSE and NKY. Where the change is derived, a current
									// value of 105 against a previous value of 100 gives margin 5
									// and marginPer 5.0.
									if(symbol.contains("DINIW")) {
										numValue = Float.parseFloat(values[8]);
										float last = Float.parseFloat(values[3]);
										margin = numValue - last;
										marginPer = (numValue - last) / last * 100;
									} else if(symbol.contains("hkHSI")) {
										numValue = Float.parseFloat(values[6]);
										margin = Float.parseFloat(values[7]);
										marginPer = Float.parseFloat(values[8]);
									} else if(symbol.contains("_hf_")) {
										numValue = Float.parseFloat(values[0]);
										float last = Float.parseFloat(values[7]);
										margin = numValue - last;
										marginPer = (numValue - last) / last * 100;
									} else if(symbol.contains("_gb_")) {
										numValue = Float.parseFloat(values[1]);
										marginPer = Float.parseFloat(values[2]);
										margin = Float.parseFloat(values[4]);
										date = values[3];
									} else if(symbol.contains("_CFF_")) {
										numValue = Float.parseFloat(values[3]);
										float last = Float.parseFloat(values[14]);
										margin = numValue - last;
										marginPer = (numValue - last) / last * 100;
									} else {
										numValue = Float.parseFloat(values[1]);
										margin = Float.parseFloat(values[2]);
										marginPer = Float.parseFloat(values[3]);
										date = values[4];
									}
									
									index.setValue(numValue);
									index.setMargin(margin);
									index.setMarginPercentage(marginPer);
									index.setDate(date);
									
									indexList.add(index);
								}
							}
						}
					}
					
					// May be empty. Any exception, such as a missing field or an unparsable
					// number, discards the whole response and returns -1.
					return indexList;
				} catch (Exception e) {
					// malformed response: fall through to the error result
				}
			}
			
			return -1;
		}


        protected final void onPreExecute()
        {
        	// Runs on the UI thread before the download and marks the refresh as pending.
        	GlobalMarketActivity.this.handler.sendEmptyMessage(URLLoad.UPDATE_START);
        }
		
	}

	/**
	 * Receives the activity as target, so message handling works on whichever instance created it.
	 */
	private static final class MarketHandler extends ActivityHandler
	{
        
        @Override
        public final void handleMessage(Message message, Object target)
        {
        	GlobalMarketActivity activity = (GlobalMarketActivity) target;
            switch(message.what)
            {
            case URLLoad.UPDATE_START: 
            	activity.setRefreshPending(true);
                break;

            case URLLoad.UPDATE_END:
                // Retries only while the activity is active and still has no data; the toast
                // (duration 0, the short length) appears once per activity instance.
                if(activity.resumed && !activity.dataLoaded) {
                	if(!activity.networkWarningShown) {
	                    Toast.makeText(activity, activity.getString(R.string.pls_keep_network), Toast.LENGTH_SHORT).show();
	                    activity.networkWarningShown = true;
                	}
                    activity.handler.removeCallbacks(activity.refreshTask);
                    activity.handler.postDelayed(activity.refreshTask, activity.retryDelay);
                }
                activity.setRefreshPending(false);
                break;
                
            case URLLoad.UPDATE_OK:
            	// update list
            {
            	// Quotes are placed into groups by display name, in each group map's order, with a
            	// header row first. A quote whose name is in no group map, such as a "_CFF_" name,
            	// is not shown.
            	List<GlobalMarketIndex> quotes = (List<GlobalMarketIndex>) message.obj;
            					
            	// indexItems is the adapter's own list, so it is cleared and refilled in place
            	// rather than replaced.
            	activity.indexItems.clear();
            	
            	List<GlobalMarketIndexWrapper> items = new ArrayList<GlobalMarketIndexWrapper>();
            		
            	items.add(new GlobalMarketIndexWrapper(activity.getString(R.string.global_useuro)));
            	for(String name: activity.usEuropeNames.values()) {
            		for(GlobalMarketIndex quote:quotes) {
            			if(quote.getName().equals(name)) {
            				items.add(new GlobalMarketIndexWrapper(activity.getString(R.string.global_useuro), quote));
            			}
            		}
            	}
            	
            	items.add(new GlobalMarketIndexWrapper(activity.getString(R.string.global_ap)));
            	for(String name: activity.asiaPacificNames.values()) {
            		for(GlobalMarketIndex quote:quotes) {
            			if(quote.getName().equals(name)) {
            				items.add(new GlobalMarketIndexWrapper(activity.getString(R.string.global_ap), quote));
            			}
            		}
            	}	
            	
            	items.add(new GlobalMarketIndexWrapper(activity.getString(R.string.global_others)));
            	for(String name: activity.otherNames.values()) {
            		for(GlobalMarketIndex quote:quotes) {
            			if(quote.getName().equals(name)) {
            				items.add(new GlobalMarketIndexWrapper(activity.getString(R.string.global_others), quote));
            			}
            		}
            	}
            	
            	activity.indexItems.addAll(items);
            	
                activity.dataLoaded = true;
                
                // After the first successful load, the loading text and header are hidden for
                // good.
                activity.loadTextView.setVisibility(View.GONE);
                activity.headerView.setVisibility(View.GONE);
                
                if(activity.adapter != null) {
                	activity.adapter.notifyDataSetChanged();
                }
            }
            	break;
            	
            default:
                break;
            }
        }
		
		public MarketHandler(GlobalMarketActivity activity) {
            super(activity);
        }
		
	}

}
