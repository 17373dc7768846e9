/*
 * Lists the transactions of one symbol inside one named portfolio, with a summary of that holding
 * shown as the list's header. newInstance stores only the portfolio name, the symbol and a count.
 * onCreateView uses those to look up the portfolio and position in app.dataStore, load the
 * transactions, and place a TransactionsSummaryFragment in a header frame. reloadTransactions and
 * refreshSummary let the adapter, which keeps a reference back to this fragment, refresh the list
 * and summary after data changes.
 */
package com.calvinor.android.smartstock.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.adapter.TransactionAdapter;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.TransactionV2;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;

public class TransactionsFragment extends BaseFragment {
	
	BaseActivity activity;
	public ArrayList<TransactionV2> transactions;
	private TransactionAdapter adapter;
	private ListView listView;
	String symbol;
	String portfolioName;
	
	public PortfolioV2 portfolio;
	PositionV2 position;
	
	TransactionsSummaryFragment summaryFragment;
	
	String positionName;
	 
	/**
	 * Only the portfolio's name is kept, so the portfolio object is looked up again by name when
	 * the view is created.
	 */
	public static Fragment newInstance(PortfolioV2 portfolio, String symbol, int count) {

		TransactionsFragment f = new TransactionsFragment();
		Bundle args = new Bundle();
		args.putInt("count", count);
		args.putString("symbol", symbol);
		args.putString("portfolio", portfolio.getName());
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity)getActivity();
		View root = inflater.inflate(R.layout.listview_withheader, container, false);
		
		Bundle args = getArguments();
        symbol = args.getString("symbol");
        portfolioName = args.getString("portfolio");
        
        listView = (ListView) root.findViewById(R.id.list);
        
        final int count = args.getInt("count");
        TextView headerTitle = (TextView) root.findViewById(R.id.headerTitle);
        // If count is above 1, the title row is hidden, which is why headerTitle's parent is
        // hidden rather than the title itself.
        if (count > 1) {
        	((View)headerTitle.getParent()).setVisibility(View.GONE);
        }
		
    	Application app = (Application) activity.getApplication();
    	
    	for (PortfolioV2 pf : app.dataStore.getPortfolios()) {
    		// Portfolio names match without regard to case but symbols must match exactly; if
    		// several items match, the last one is kept.
    		if (pf.getName().equalsIgnoreCase(portfolioName)) {
    			portfolio = pf;
    			for (PositionV2 pos : pf.getPositions()) {
    				if (pos.getSymbol().equals(symbol)) {
    					position = pos;
    					positionName = position.getName();
    				}
    			}
    		}
    	}

        headerTitle.setText(portfolioName);
		transactions = app.dataStore.transactionStore.getTransactions(portfolioName, symbol);
		adapter = new TransactionAdapter(activity, transactions);
		adapter.accountId = symbol;
		adapter.portfolioId = portfolioName;
		adapter.fragment = this;
		
		FrameLayout headerFrame = new FrameLayout(activity);
		FrameLayout summaryFrame = new FrameLayout(activity);
		headerFrame.addView(summaryFrame);
		// The id is given to the inner frame so the child transaction below can find its container
		// by that id.
		summaryFrame.setId(R.id.ft_position);
		
		summaryFragment = TransactionsSummaryFragment.newInstance(portfolio, symbol);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.ft_position, summaryFragment);
		ft.commit();
	     
	    // The header is added before setAdapter, the order older ListView versions require.
	    listView.addHeaderView(headerFrame);
	    listView.setAdapter(adapter);
        
        return root;
	}
	
	public final void refreshSummary() {
		if (summaryFragment != null) {
			summaryFragment.refreshValues();
		}
	}
	
	public final void reloadTransactions() {
		
		if (activity != null) {
	    	ArrayList<TransactionV2> items = ((Application) activity.getApplication()).dataStore.transactionStore.getTransactions(portfolioName, symbol);
	    	// The same list object given to the adapter is cleared and refilled, not replaced, so
	    	// the adapter sees the new items when notified.
	    	transactions.clear();
	    	transactions.addAll(items);
	    	adapter.notifyDataSetChanged();
	    	
	    	refreshSummary();
		}
	}
	
}
