/*
 * Shows the current holding of one symbol in one portfolio: shares, cost, gain, price, trade price
 * and market value. The values come from the transaction store's holdings together with the latest
 * watchlist quote for the symbol. onCreateView finds the views; refreshValues fills them on every
 * onResume and whenever the parent transactions list asks for it. If no holding exists, the whole
 * summary is hidden.
 */
package com.calvinor.android.smartstock.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionHold;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstockcn.R;

import java.util.Map;

public class TransactionsSummaryFragment extends BaseFragment {
	
	BaseActivity activity;
	String portfolioName;
	String symbol;
	
	TextView costView;
	TextView sharesView;
	TextView gainView;
	TextView priceView;
	TextView tradePriceView;
	TextView marketValueView;
	View rootView;
	
	/**
	 * The portfolio object is reduced to its name, which refreshValues uses as the key into the
	 * holdings map.
	 */
	public static TransactionsSummaryFragment newInstance(PortfolioV2 portfolio, String symbol) {

		TransactionsSummaryFragment f = new TransactionsSummaryFragment();
		Bundle args = new Bundle();
		args.putString("symbol", symbol);
		args.putString("portfolio", portfolio.getName());
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity)getActivity();
		View root = inflater.inflate(R.layout.transactions_summary, container, false);
		
		Bundle args = getArguments();
        symbol = args.getString("symbol");
        portfolioName = args.getString("portfolio");
        
        costView = (TextView) root.findViewById(R.id.costValue);
        sharesView = (TextView) root.findViewById(R.id.sharesValue);
        gainView = (TextView) root.findViewById(R.id.gainValue);
        priceView = (TextView) root.findViewById(R.id.priceValue);
        tradePriceView = (TextView) root.findViewById(R.id.tradePriceValue);
        marketValueView = (TextView) root.findViewById(R.id.mktValue);
        rootView = root.findViewById(com.calvinor.android.common.R.id.root);
        
        return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshValues();
	}
	
	/**
	 * Before onCreateView has set activity this does nothing, so early calls from the parent are
	 * ignored.
	 */
	public final void refreshValues() {
		
		if (activity != null) {
			Application app = (Application) activity.getApplication();
			// The quote may be absent from the map, in which case null goes to toMap.
			SimpleQuote quote = app.watchlist.getQuotes().getItems().get(symbol);
			
			// The holdings for a symbol are keyed by portfolio name, so a symbol held in several
			// portfolios yields one entry each.
			PositionHold statistic = app.dataStore.transactionStore.getHoldingsBySymbol(symbol).get(portfolioName);
			if (statistic != null) {
				if (sharesView != null) {
				    	Map<String, String> data = statistic.toMap(quote, false);
				    	sharesView.setText(data.get("shares"));
						gainView.setText(data.get("gain"));
						sharesView.setText(data.get("shares"));
						gainView.setText(data.get("gain"));
						costView.setText(data.get("cost"));
						priceView.setText(data.get("price"));
						
						tradePriceView.setText(data.get("tradePrice"));
						marketValueView.setText(data.get("mktValue"));
					
						// Any color value other than "up" or "down" leaves the gain text color as
						// it was.
						String color = data.get("color");
						if (color.equalsIgnoreCase("up")) {
							gainView.setTextColor(activity.getRiseColor());
						}
						if (color.equalsIgnoreCase("down")) {
							gainView.setTextColor(activity.getFallColor());
						}
				}
				
		    if (rootView != null) {
		    	rootView.setVisibility(View.VISIBLE);
		    }
		    
			} else {
		    if (rootView != null) {
		    	rootView.setVisibility(View.GONE);
		    }	
			}
		}
	}
}
