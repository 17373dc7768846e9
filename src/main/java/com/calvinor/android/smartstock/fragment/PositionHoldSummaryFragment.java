/*
 * Lists how one symbol is held in each portfolio, with one row per PortfolioPositionHold showing
 * the portfolio name, share count and gain. newInstance packs the symbol and the holds into the
 * arguments, and onCreateView reads them back and builds the rows. updateGains later rewrites only
 * the gain texts and colors from the latest quotes. Each gain view is tagged gain_i by row index
 * so updateGains can find it without keeping references.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.model.PortfolioPositionHold;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PositionHoldSummaryFragment extends BaseFragment {
	BaseActivity activity;
	String symbol;
	List<PortfolioPositionHold> holds;
	LinearLayout container;

	/**
	 * The holds list is stored with putSerializable and read back by onCreateView.
	 */
	public static PositionHoldSummaryFragment newInstance(String symbol, ArrayList<PortfolioPositionHold> data) {
		PositionHoldSummaryFragment f = new PositionHoldSummaryFragment();
		Bundle bundle = new Bundle();
		bundle.putString("symbol", symbol);
		bundle.putSerializable("data", data);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		Bundle args = getArguments();
		symbol = args.getString("symbol");
		holds = (List<PortfolioPositionHold>) args.getSerializable("data");

		// Rows are stacked in a plain vertical LinearLayout rather than a list, one child per
		// hold.
		this.container = new LinearLayout(activity);
		this.container.setOrientation(LinearLayout.VERTICAL);
		populateSummaries(activity);
		return this.container;
	}

	/**
	 * The container is cleared first so a second call doesn't stack duplicate rows. Each hold's
	 * toMap, given the symbol's current quote, supplies the shares, gain and color strings. The
	 * value up uses the activity's rise color, down uses its fall color, and any other value keeps
	 * the layout's own color; the context is cast to BaseActivity for those colors.
	 */
	private void populateSummaries(Context context) {
		if(context != null) {
			Application application = (Application) context.getApplicationContext();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			container.removeAllViews();
			for (int i = 0; i < holds.size(); ++i) {
				final PortfolioPositionHold item = holds.get(i);
				View row = inflater.inflate(R.layout.position_hold_summary, null);
				TextView portfolio = (TextView) row.findViewById(R.id.portfolio);
				TextView share = (TextView) row.findViewById(R.id.sharesValue);
				TextView profit = (TextView) row.findViewById(R.id.gainValue);
				SimpleQuotes quotes = application.watchlist.getQuotes();
				SimpleQuote simpleQuote = quotes.getItems().get(symbol);
				Map<String, String> map = item.hold.toMap(simpleQuote, false);
				share.setText(map.get("shares"));
				profit.setText(map.get("gain"));
				profit.setTag("gain_" + i);
				String color = map.get("color");

				if (color.equalsIgnoreCase("up")) {
					profit.setTextColor(((BaseActivity)context).getRiseColor());
				}
				if (color.equalsIgnoreCase("down")) {
					profit.setTextColor(((BaseActivity)context).getFallColor());
				}
				portfolio.setText(item.portfolio);
				this.container.addView(row);
			}
		}
	}

	/**
	 * Refreshes the gains in place and does nothing before onCreateView has set activity and
	 * container. A row whose tagged view can't be found is skipped, and the color follows the same
	 * up and down rule as populateSummaries.
	 */
	public final void updateGains() {
		if (activity != null && container != null) {
			Application application = (Application) activity.getApplicationContext();
			for (int i = 0; i < holds.size(); ++i) {
				TextView profit = (TextView) container.findViewWithTag("gain_" + i);
				if (profit == null) continue;
				final PortfolioPositionHold item = holds.get(i);
				SimpleQuotes quotes = application.watchlist.getQuotes();
				SimpleQuote simpleQuote = quotes.getItems().get(symbol);
				Map<String, String> map = item.hold.toMap(simpleQuote, false);
				profit.setText(map.get("gain"));
				String color = map.get("color");
				if (color.equalsIgnoreCase("up")) {
					profit.setTextColor(activity.getRiseColor());
				}
				if (color.equalsIgnoreCase("down")) {
					profit.setTextColor(activity.getFallColor());
				}
			}
		}
	}
}
