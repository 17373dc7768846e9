/*
 * Shows a two-pane table of market categories: a narrow left list of category names and a wide,
 * horizontally scrollable right list of category rows, kept vertically aligned. A MoneyFlowTask
 * for the fragment's type loads the rows (each a list of strings with the id at index 0 and the
 * name at index 1), and CateFragmentHandler copies them into cateNames and cateRows and builds or
 * notifies the two adapters. When a load ends, the handler schedules the next one 20 seconds
 * later, so loading repeats until onPause removes the pending refresh and detaches the task.
 * Touches and scrolls on either list are forwarded to the other, and touchTarget records which
 * list started the gesture. Tapping a row opens the category detail activity with that row's id
 * and name.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.activity.MarketCenterCateDetailActivity;
import com.calvinor.android.smartstock.adapter.MarketCategoryAdapter;
import com.calvinor.android.smartstock.adapter.MarketTableAdapter;
import com.calvinor.android.smartstock.asynctask.MoneyFlowTask;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstock.utils.PinnedHeaderListView;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

public class MarketCenterCateFragment extends BaseFragment {
	BaseActivity activity;

	ProgressBar progressBar;
	PinnedHeaderListView leftList;
	PinnedHeaderListView rightList;
	
	List<List<String>> cateData;
	
	/** category name adapter */
    MarketCategoryAdapter nameAdapter;
    
    /** category table adapter */
    MarketTableAdapter cateAdapter;
    
    HorizontalScrollView scrollContainer;
    
    /**
     * Pixel width of the left name column. onResume recomputes it as 80 dp, or as one eighth of
     * the screen width when that is larger, then applies it to the left list's layout params.
     */
    public int headerWidth = 80;
    
    /**
     * The list that owns the current gesture. Only the owner forwards events to the other list, so
     * an event dispatched into the other list is not forwarded back. It is cleared on ACTION_UP or
     * when a horizontal fling is handled.
     */
    View touchTarget;

	MoneyFlowTask updateTask;
	
	int type;
	
	Handler uiHandler = new Handler();
	/**
	 * Detaches any previous task before creating a new MoneyFlowTask for this type.
	 * CateFragmentHandler handles that task's messages and re-posts this runnable when the load
	 * ends.
	 */
	Runnable refreshTask = new Runnable() {
		public void run() {
			if (updateTask != null) {
				updateTask.detach();
			}
			
			if (activity != null && handler != null) {
				updateTask = new MoneyFlowTask(activity, handler, type);
			}
			activity.executeTask(updateTask);
		}
	};
	/**
	 * A CateFragmentHandler created in onCreateView. It receives task results and also runs
	 * refreshTask on its delays.
	 */
	Handler handler;
	
	/**
	 * The adapters are built on these two lists. Each load clears and refills them in place rather
	 * than replacing them, so after the first load notifyDataSetChanged is enough.
	 */
	List<String> cateNames = new ArrayList<String>();
    List<List<String>> cateRows = new ArrayList<List<String>>();
	
	/**
	 * Receives load results and the fragment as parent. Each message code is checked in its own
	 * if, so only the matching branch runs.
	 */
	private static final class CateFragmentHandler extends ActivityHandler {
		public CateFragmentHandler(MarketCenterCateFragment parent) {
			super(parent);
		}

		@Override
		public final void handleMessage(Message msg, Object parent) {
			
			final MarketCenterCateFragment cateFragment = (MarketCenterCateFragment)parent;
			
			if (msg.what == URLLoad.UPDATE_OK) {
				// msg.obj holds the full row list. It is also kept in cateData, which row clicks
				// index by position.
				cateFragment.cateData = (List<List<String>>)msg.obj;
				List<List<String>> data = cateFragment.cateData;
				
				if (cateFragment.activity != null) {
					List<String> cateNames = new ArrayList<String>();
					
					// The left list shows only the name column (index 1) of each row.
					for (List<String> cateItem : data) {
						cateNames.add(cateItem.get(1));
					}
					
					cateFragment.cateNames.clear();
					cateFragment.cateNames.addAll(cateNames);
					cateFragment.cateRows.clear();
					cateFragment.cateRows.addAll(data);
					
					// Adapters and list bindings are created only on the first successful load.
					// Later loads reuse them and just notify.
					if (cateFragment.cateAdapter != null && cateFragment.nameAdapter != null) {
						cateFragment.nameAdapter.notifyDataSetChanged();
						cateFragment.cateAdapter.notifyDataSetChanged();
					}else {
						
						cateFragment.nameAdapter = new MarketCategoryAdapter(
								cateFragment.activity, cateFragment, cateFragment.cateNames);
						
				        cateFragment.cateAdapter = new MarketTableAdapter(
				        		cateFragment.activity, cateFragment,cateFragment.cateRows);
				        
						cateFragment.leftList.setAdapter(cateFragment.nameAdapter);
						cateFragment.rightList.setAdapter(cateFragment.cateAdapter);
						
						cateFragment.leftList.refreshHeader();
						cateFragment.rightList.refreshHeader();
					}
				}
				
				// The progress bar is hidden and both lists are shown even when activity is null,
				// although the data is then not copied into the adapter lists.
				cateFragment.progressBar.setVisibility(View.GONE);
				cateFragment.leftList.setVisibility(View.VISIBLE);
				cateFragment.rightList.setVisibility(View.VISIBLE);
			}
			
			// With no data yet, a failure shows a toast and leaves the progress bar running. With
			// earlier data, the old rows stay and only the progress bar is hidden.
			if (msg.what == URLLoad.UPDATE_FAILED) {
				if (cateFragment.cateData == null) {
					if (cateFragment.activity != null) {
						Toast.makeText(cateFragment.activity, R.string.update_failed, Toast.LENGTH_SHORT).show();
					}
				}else {
					cateFragment.progressBar.setVisibility(View.GONE);
				}
			}
			
			if (msg.what == URLLoad.UPDATE_END) {
				// Removing first keeps a single pending refresh. The next load then starts 20 000
				// ms after this one ended.
				cateFragment.handler.removeCallbacks(cateFragment.refreshTask);
				cateFragment.handler.postDelayed(cateFragment.refreshTask, 20 * 1000);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (activity == null) {
			activity = (BaseActivity)getActivity();
		}
		
		if (activity != null) {
			
			Display display = activity.getWindowManager().getDefaultDisplay(); 
			DisplayMetrics dm = new DisplayMetrics(); 
			display.getMetrics(dm);
			
			int width = dm.widthPixels;
			
			// Example: at density 2.0, 80 × 2 + 0.5 gives 160 px. On a 1440 px wide screen, 1440 >
			// 8 × 160 = 1280, so headerWidth becomes 1440 / 8 = 180.
			headerWidth = (int) (80 * dm.density + 0.5f);
			
			if (width > 8 * headerWidth) {
				headerWidth = width / 8;
			}
		}
		
		// The cast requires the left list to sit inside a LinearLayout.
		android.widget.LinearLayout.LayoutParams layoutParam = (android.widget.LinearLayout.LayoutParams) this.leftList.getLayoutParams();
		layoutParam.width = headerWidth;
		this.leftList.setLayoutParams(layoutParam);

		// The progress bar replaces the lists only until the first rows arrive. Later resumes keep
		// showing the old rows while reloading.
		if (cateData == null) {
			progressBar.setVisibility(View.VISIBLE);
			leftList.setVisibility(View.GONE);
			rightList.setVisibility(View.GONE);
		}
		
		if (updateTask != null) {
			updateTask.detach();
		}
		
		if (handler != null) {
			handler.removeCallbacks(refreshTask);
			
			// The first load of each resume starts after 100 ms. Removing first prevents a second
			// pending copy.
			handler.postDelayed(refreshTask, 100);
		}
		
		if (cateAdapter != null && nameAdapter != null) {
			leftList.refreshHeader();
	        rightList.refreshHeader();
			
			nameAdapter.notifyDataSetChanged();
			cateAdapter.notifyDataSetChanged();
		}
		
        leftList.refreshHeader();
        rightList.refreshHeader();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (handler != null) {
			handler.removeCallbacks(refreshTask);
		}
		// A load under way would schedule the next one when it ends; onResume starts polling again.
		if (updateTask != null) {
			updateTask.detach();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		handler = new CateFragmentHandler(this);
		
		Bundle bundle = this.getArguments();
		// Arguments must contain "type". It selects what MoneyFlowTask loads.
		this.type = bundle.getInt("type");
		
		activity = (BaseActivity)getActivity();
		
		View rootView = inflater.inflate(
				R.layout.market_center_cate, container, false);
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		leftList = (PinnedHeaderListView)rootView.findViewById(R.id.list1);
		rightList = (PinnedHeaderListView)rootView.findViewById(R.id.list2);
		
		// The right list's direct parent must be a HorizontalScrollView; otherwise this cast
		// throws.
		scrollContainer = (HorizontalScrollView)rightList.getParent();
		final GestureDetector flingDetector = new GestureDetector(new FlingListener());
		
		scrollContainer.setOnTouchListener(new View.OnTouchListener() {			
			// Returns true only when FlingListener claims the event as a horizontal fling.
			// Otherwise it returns false so the container handles the event normally. An ACTION_UP
			// always releases touchTarget.
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				
				 if (event.getAction() == MotionEvent.ACTION_UP) {  
					 MarketCenterCateFragment.this.touchTarget = null;
			     }  
				 
				if (flingDetector.onTouchEvent(event)) {
					MarketCenterCateFragment.this.touchTarget = null;
				}else{
					consumed = false;
				}
				
				return consumed;
			}
		});
		
		int defaultOffset = 0;
		// Minus 30 dip in pixels, e.g. −60 px at density 2. It is added to the first child's top
		// when one list's position is copied onto the other.
		final int offset = defaultOffset - DisplayUtils.dipToPx(activity, 30);

		View header = inflater.inflate(R.layout.two_list_1_header, leftList, false);
        leftList.setPinnedHeaderView(header);
        
        header = inflater.inflate(R.layout.two_list_2_header, rightList, false);
        rightList.setPinnedHeaderView(header);
        
        rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The clicked position indexes cateData directly. Any exception, such as a
				// position past the end, is swallowed, so the click does nothing.
				if (MarketCenterCateFragment.this.cateData != null
						&& MarketCenterCateFragment.this.activity != null
				) {
					
					try {
						List<List<String>> cateData = MarketCenterCateFragment.this.cateData;
						
						List<String> row = cateData.get(position);
						String cateId = row.get(0);
						String cateName = row.get(1);
						
						Bundle bundle = new Bundle();
						
						bundle.putString("cateId", cateId);
						bundle.putString("cateName", cateName);
						
						Intent intent = new Intent(MarketCenterCateFragment.this.activity,
								MarketCenterCateDetailActivity.class);
						
						intent.putExtras(bundle);
						
						MarketCenterCateFragment.this.startActivity(intent);
					}catch (Exception e) {}
				}
			}
		});
        
        // Left list scroll listener. It refreshes the pinned header and copies the first visible
        // position and offset onto the right list.
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if (view instanceof PinnedHeaderListView) {
                    try {
                        ((PinnedHeaderListView) view).refreshHeader();
                    }catch (Exception e) {}
                }
                
                try {
                    // Mirrors the left list's scroll onto the right list. getChildAt(0) is null
                    // while the list is empty, and the catch absorbs that case.
                    // moved only when out of step, so the two lists do not re-lay each other out every frame
                    if (rightList.getFirstVisiblePosition() != firstVisibleItem || rightList.getChildAt(0).getTop() != view.getChildAt(0).getTop())
                    rightList.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop() + offset);
                }catch (Exception e) {}
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        };

        // The first list touched becomes touchTarget, and its events are also dispatched to the
        // right list. Returning false lets the left list handle the event itself too.
        android.view.View.OnTouchListener touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (MarketCenterCateFragment.this.touchTarget == null) {
					MarketCenterCateFragment.this.touchTarget = v;
				}
				
				if (v == MarketCenterCateFragment.this.touchTarget) {
					MarketCenterCateFragment.this.rightList.dispatchTouchEvent(event);
					
					if (event.getAction() == MotionEvent.ACTION_UP) {
						MarketCenterCateFragment.this.touchTarget = null;
					}
				}
				
				return false;
			}
		};
		
        leftList.setOnTouchListener(touchListener);
        leftList.setOnScrollListener(scrollListener);
        
        // Mirror of the left listener: while the right list owns the gesture, its events are also
        // dispatched to the left list.
        touchListener = new View.OnTouchListener() {             
            public boolean onTouch(View v, MotionEvent event) {
            	if (MarketCenterCateFragment.this.touchTarget == null) {
					MarketCenterCateFragment.this.touchTarget = v;
				}
            	
            	if (v == MarketCenterCateFragment.this.touchTarget) {
					MarketCenterCateFragment.this.leftList.dispatchTouchEvent(event);
					
					if (event.getAction() == MotionEvent.ACTION_UP) {
						MarketCenterCateFragment.this.touchTarget = null;
					}
				}
                
                return false;
            }
        };
        
        // Right list scroll listener, mirroring its position onto the left list.
        scrollListener = new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
            	if (view instanceof PinnedHeaderListView) {
                    try {
                        ((PinnedHeaderListView) view).refreshHeader();
                    }catch (Exception e) {}
                }
                
                try {
                	// moved only when out of step, so the two lists do not re-lay each other out every frame
                    if (leftList.getFirstVisiblePosition() != firstVisibleItem || leftList.getChildAt(0).getTop() != view.getChildAt(0).getTop())
                	leftList.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop() + offset);
                }catch (Exception e) {}
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        };

        rightList.setOnTouchListener(touchListener);
        rightList.setOnScrollListener(scrollListener);
        
        
		return rootView;
	}
	
	/**
	 * Treats a fling as horizontal only when the x distance exceeds 8 px and the y distance stays
	 * under 4 px, and the last event is not ACTION_UP. It then scrolls the container by start x
	 * minus end x. Example: from x 300 to x 200 with dy 2 gives dx 100, so the table scrolls 100
	 * px right. Any exception, such as a null e1, counts as not handled.
	 */
	final class FlingListener extends GestureDetector.SimpleOnGestureListener {  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
            // 处理fling事件                  
        	boolean consumed = true;
        	try {
        		float dx = e1.getX() - e2.getX();
        		float dy = e1.getY() - e2.getY();
        		if (Math.abs(dx) > 8 && Math.abs(dy) < 4 && e2.getAction() != MotionEvent.ACTION_UP) {
        			scrollContainer.smoothScrollBy((int)dx, 0);
        			consumed = true;
        		}else{
        			consumed = false;
        		}
        	}catch (Exception e) {
        		consumed = false;
			}
        	
        	return consumed;
        }  
    } 

}
