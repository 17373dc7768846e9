/*
 * Shows top-ten stock lists for five market tabs (tags ha, hb, sa, sb, hk) as up to three
 * swipeable ListView pages inside a Pager. Selecting a tab runs a Top10Task with that tab's tag.
 * MessageHandler receives the result through the handler, drops it unless its type still matches
 * the selected tab, then fills or reuses one page per result string. Tapping a row opens a detail
 * screen for that symbol through an action intent. While the activity is resumed, a runnable
 * re-selects the current tab every 20 seconds.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.ui.pager.Pager;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.asynctask.Top10Task;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstockcn.R;

import java.text.DecimalFormat;

public class Top10Activity extends BaseActivity {
	Handler handler;
	Pager pager;
	
	TextView haView;
	TextView hbView;
	TextView saView;
	TextView sbView;
	TextView hkView;
	TextView[] iconViews;
	
	/**
	 * Tab whose tag is sent to Top10Task and compared against incoming results; it stays null
	 * until onCreate first calls selectTab.
	 */
	TextView selectedView;
	
	/**
	 * Periodic refresh that reloads the current tab and then reschedules itself, so it keeps
	 * running until onPause removes it.
	 */
	Runnable refreshTask = new Runnable() {
		

		@Override
		public void run() {
			selectTab(selectedView);
			// Removing any pending copy before posting keeps at most one refresh queued, even when
			// onResume has already posted one.
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 20000L);
		
		}
		
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.top10, menu);
		this.menu = menu; 
		
		setupSearchView();
		
		return super.onCreateOptionsMenu(menu);
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case com.calvinor.android.kit.ad.R.id.menu_refresh:
			// Re-selecting the same tab keeps the existing pages and only fetches fresh data into
			// them.
			selectTab(selectedView);
			break;

		default:
			break;

		}
		
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Handles task messages on the UI thread: 1999 sets refresh-pending, 11002 clears it, and
	 * 11000 carries a Top10Result to render.
	 */
	private static final class MessageHandler extends ActivityHandler {
		
		public MessageHandler(Top10Activity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(Message msg, Object owner) {
			final Top10Activity activity = (Top10Activity)owner;
			switch (msg.what) {
			
			case URLLoad.UPDATE_START:
				activity.setRefreshPending(true);
				break;
			case URLLoad.UPDATE_OK: {
				
				final LayoutInflater inf = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
				
				Top10Task.Top10Result result = (Top10Task.Top10Result) msg.obj;
				// Skips results from a task started for a previous tab, which may arrive after the
				// user has switched tabs.
				if(result.type.equals(activity.selectedView.getTag())){
					
					String symbolPrefix;
					int len = result.results.size();
					// At most three pages are built. With fewer than three results the third icon
					// is hidden; for example, two results give pages 0 and 1 only.
					len = Math.min(len, 3);
					if(len < 3){
						activity.iconViews[2].setVisibility(View.GONE);
					} else {
						activity.iconViews[2].setVisibility(View.VISIBLE);
					}
					
					for(int i =0; i < len; ++i){
					
						ListView listView;
						// Each result string holds rows separated by '^'. Each row is later split
						// on '~' into name, price, a percent or amount, and a symbol, plus a fifth
						// field read on the hk tab.
						final String[] items = result.results.get(i).trim().split("\\^");
						final int pageIndex = i;
						
						// Reuses the ListView already at this page index when one exists.
						// selectTab clears the pager on a tab change, so reuse only happens when
						// the same tab refreshes.
						if(activity.pager.getChildCount() > i){
							listView = (ListView) activity.pager.getChildAt(i);
						} else {
							listView = (ListView) inf.inflate(R.layout.portfolio_list, null, false);
							activity.pager.addView(listView);
						}
						
						// The exchange prefix comes from the tab tag: sa/sb use SHE:, ha/hb use
						// SHA:, and any other tag, i.e. hk, uses HKG:.
						if(activity.selectedView.getTag().equals("sa") || activity.selectedView.getTag().equals("sb")){
							symbolPrefix = "SHE:";
						} else if(activity.selectedView.getTag().equals("ha") || activity.selectedView.getTag().equals("hb")){
							symbolPrefix = "SHA:";
						} else {
							symbolPrefix = "HKG:";
						}
						
						final String prefix = symbolPrefix;
						
						listView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(final AdapterView<?> parent,
									View view, int position, long id) {
								String textListItem = (String) parent.getItemAtPosition(position);
								String[] fields = textListItem.split("~");
								// The fourth '~' field is the code. For example, "00700" on the hk
								// tab has five characters and becomes "HKG:0700", while "600000"
								// keeps all six digits as "SHA:600000".
								String symbol = fields[3].trim();
								// five-character codes drop their first character
								if(symbol.length() == 5){
									symbol = prefix + symbol.substring(1);
								} else {
									symbol = prefix + symbol;
								}
								
								Intent intent = new Intent();
								Bundle extras = new Bundle();
								extras.putString("symbol", symbol);
								extras.putString("name", fields[0]);
								extras.putBoolean("normalFlow", true);
								intent.setAction(activity.app.getPackageName()+".action.SHOW_DETAIL");
								intent.putExtras(extras);
								
								activity.startActivity(intent);								
								
							}
						});
						
						if(listView != null){
							final boolean isHkTab = activity.selectedView.getTag().equals("hk");
							// The adapter serves the split rows directly through getItem and
							// getCount, and getView inflates top_10_item itself, so the resource
							// id 0 given to the constructor is not used for rows.
							listView.setAdapter(new ArrayAdapter<String>(activity, 0) {

								@Override
								public String getItem(int position) {
									return items[position];
								}

								@Override
								public int getCount() {
									return items.length;
								}

								@Override
								public View getView(int position, View convertView,
										ViewGroup parent) {
									if (convertView == null) {
										LayoutInflater inf = 
											(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
										convertView = inf.inflate(R.layout.top_10_item, parent, false);
									}
									String item = items[position].trim();
									String[] fields = item.split("~");
									
									TextView nameView = (TextView)convertView.findViewById(R.id.textView1);
									TextView priceView = (TextView)convertView.findViewById(R.id.textView2);
									TextView valueView = (TextView)convertView.findViewById(R.id.textView3);
									
									nameView.setText(fields[0].trim());
									// A price that fails to parse is shown as its raw text instead
									// of being formatted.
									try{
										priceView.setText(formatPrice(Double.parseDouble(fields[1].trim())));
									}catch (Exception e){
										priceView.setText(fields[1].trim());
									}
									
									
									// The first two pages show a signed percent, coloured with the
									// rise colour above zero, the fall colour below zero and the
									// plain colour at zero. An unparseable value keeps the view's
									// current colour but is still shown with "%".
									if(pageIndex < 2){
										String percent = fields[2].trim();
										try{
											double d = Double.parseDouble(percent);
											if(d > 0) 
												valueView.setTextColor(activity.getRiseColor());
											if(d < 0)
												valueView.setTextColor(activity.getFallColor());
											if(d == 0)
												valueView.setTextColor(activity.plainColor);
										}catch(Exception e){
											
										}
										
										valueView.setText(percent+"%");
										
									} else {
										try{
											// The third page shows a whole number. On the hk tab
											// it comes from the fifth field divided by 10000, so
											// 1234567 shows as "123" after the int cast truncates;
											// on other tabs the third field is shown truncated.
											// Parse failures leave the text unchanged.
											double rate = Double.parseDouble(isHkTab? fields[4].trim(): fields[2].trim());
											if(isHkTab){
												rate /= 10000;
											}
											valueView.setText(String.valueOf((int)rate));
										} catch (Exception e) {
											
										}
									}
																		
									return convertView;
								}
								
							});
									
						} 
					}
				}
			}
				break;
			case URLLoad.UPDATE_END:
				
				activity.setRefreshPending(false);
				activity.onTaskFinished(msg.what);
				break;
			}	
		}
		
	}
	/**
	 * Shared formatters used by formatPrice; they are static, so every instance and row uses the
	 * same objects.
	 */
	static transient DecimalFormat twoDecimals = new DecimalFormat("0.00");
	static transient DecimalFormat oneDecimal = new DecimalFormat("0.0");
	static transient DecimalFormat threeDecimals = new DecimalFormat("0.000");
	
	/**
	 * Picks precision by magnitude: 1234.56 gives "1234.6", 0.5 gives "0.500", and 12.3 gives
	 * "12.30". Exactly 1000 and exactly 1 both fall through to two decimals.
	 */
	public static String formatPrice(double price) {
		if(price > 1000)
			return oneDecimal.format(price);
		if(price < 1)
			return threeDecimals.format(price);
		
		return twoDecimals.format(price);
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MessageHandler(this);
				
		setContentView(R.layout.top10);
		
		SharedPreferences settings = 
			PreferenceManager.getDefaultSharedPreferences(this);
			
		this.iconViews = new TextView[3];
		this.iconViews[0] = (TextView) findViewById(R.id.icon1);
		this.iconViews[1] = (TextView) findViewById(R.id.icon2);
		this.iconViews[2] = (TextView) findViewById(R.id.icon3);

		
		// Clicks go to each icon's parent view and switch pages only when that page exists, so
		// tapping a hidden third icon does nothing.
		for(int i =0; i < 3; ++i){
			final int index = i;
			((View)this.iconViews[i].getParent()).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(pager != null && pager.getChildCount() > index)
						pager.setCurrentPage(index);
					
				}
			});
		}
		this.haView = (TextView) findViewById(R.id.top10_ha);
		this.haView.setTag("ha");
		
		this.hbView = (TextView) findViewById(R.id.top10_hb);
		this.hbView.setTag("hb");
		
		this.saView = (TextView) findViewById(R.id.top10_sa);
		this.saView.setTag("sa");
		
		this.sbView = (TextView) findViewById(R.id.top10_sb);
		this.sbView.setTag("sb");
		
		this.hkView = (TextView) findViewById(R.id.top10_hk);
		this.hkView.setTag("hk");		
				
		// Outside the main edition the hk tab is hidden, so it can only be selected through the
		// refresh paths if it was already selected.
		if( !Edition.isMainEdition(this)){
			this.hkView.setVisibility(View.GONE);
		}
		
		haView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(haView);
				
			}
		});
		
		hbView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(hbView);
	
			}
		});		
		
		saView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(saView);
				
			}
		});
		
		sbView.setOnClickListener(new OnClickListener() {
		
		@Override
			public void onClick(View v) {
				selectTab(sbView);
			
		}
		});		
		hkView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(hkView);
	
			}
		});		
					
		setRefreshPending(false);
		
		// The pager must be assigned before selectTab, which calls removeAllViews on it; the page
		// listener keeps the icon highlight in step with swipes.
		pager = (Pager) findViewById(R.id.pager);
		pager.pageListeners.add(pageListener);
		
		selectTab(haView);
		
	}
	Pager.OnPageChangeListener pageListener = new Pager.OnPageChangeListener() {
		
		@Override
		public void onPageChanged(int index) {
			highlightIcon(index);
			
		}
	};

	/**
	 * Starts the 20-second refresh cycle each time the activity becomes visible; onPause cancels
	 * it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 20000L);
		
	}
	@Override
	protected void onPause() {
		
		super.onPause();
		handler.removeCallbacks(refreshTask);
	}

	/**
	 * Resolves the theme's iconbg attribute to a drawable and puts it behind the chosen icon's
	 * parent, clearing the background on the others.
	 */
	final void highlightIcon(int index){
		TypedValue v = new TypedValue();
		this.getTheme().resolveAttribute(R.attr.iconbg, v, true);
		Drawable d = this.getResources().getDrawable(v.resourceId);
		for(int i=0; i< iconViews.length; ++i){
			if(i==index){
				((View)iconViews[i].getParent()).setBackgroundDrawable(d);
			} else {
				((View)iconViews[i].getParent()).setBackgroundDrawable(null);
			}
		}
	}
	
	/**
	 * Marks v as selected and the previous tab as unselected. On a tab change it resets the
	 * highlight to page 0 and empties the pager so the new tab's pages are inflated fresh. It
	 * always starts a new task for the selected tag.
	 */
	protected final void selectTab(TextView v){
		
		if(this.selectedView != null)
			this.selectedView.setSelected(false);
		
		v.setSelected(true);
		
		if(this.selectedView != v ){
			this.selectedView = v;
			this.highlightIcon(0);
			this.pager.removeAllViews();
		}
		
		executeTask(new Top10Task(this, handler, (String) selectedView.getTag()));
	}

	/**
	 * About one second after a task finishes, returns the pager to its first page if any pages
	 * were built.
	 */
	@Override
	protected final void onTaskFinished(int code) {
		super.onTaskFinished(code);
		if(pager != null){
			new Handler().postDelayed( new Runnable() {
				
				@Override
				public void run() {
					if(pager.getChildCount() > 0)
						pager.setCurrentPage(0);
					
				}
			}, 1000);
		}
	}
}
