/*
 * Shows the first pager page of PortfolioActivity: a list of all portfolios, each labelled with
 * its name and position count, under a header prompt and above an add-stock footer. Tapping row n
 * switches the pager to page n, so row 1, the portfolio at index 0, opens page 1. The adapter
 * wraps the store's own portfolio list. While the fragment is resumed, a local receiver refreshes
 * the adapter on update-list-0 or update-list-all.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.activity.PortfolioActivity;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public class PortfolioGroupFragment extends BaseFragment {

	static class GroupUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	BaseActivity activity;

	GroupUpdateReceiver receiver;
	ArrayAdapter adapter;

	/**
	 * The receiver is created once, registered on two filters in each onResume, and removed from
	 * both in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			if (receiver == null) {
				receiver = new GroupUpdateReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				};
			}
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(activity);

			IntentFilter intentFilter = new IntentFilter("update-list-all");
			broadcaster.registerReceiver(receiver, intentFilter);

			intentFilter = new IntentFilter("update-list-0");
			broadcaster.registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (activity != null && receiver != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Activity must be a PortfolioActivity, because the footer and row click handlers cast it.
		activity = (BaseActivity) getActivity();
		Application application = (Application) activity.getApplication();
		List<PortfolioV2> portfolios = application.dataStore.getPortfolios();

		ListView list = (ListView) inflater.inflate(R.layout.portfolio_list, null, false);

		View footerView = inflater.inflate(R.layout.portfolio_menu_footer, null, false);

		Button footerButton1 = (Button) footerView.findViewById(R.id.footerButton1);
		footerButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					PortfolioActivity portfolioActivity = (PortfolioActivity) activity;
					portfolioActivity.addStock();
				}
			}
		});
		list.addFooterView(footerView);

		View headerView = inflater.inflate(R.layout.portfolio_title_header, null, false);
		TextView headerTitle = (TextView) headerView.findViewById(R.id.headerTitle);
		headerTitle.setText(R.string.add_to_portfolio_choose);
		list.addHeaderView(headerView);

		// Resource id 0 is passed because getView inflates its own row layout. Example: a
		// portfolio named Tech with 3 positions reads Tech (3), and a null positions list counts
		// as 0.
		adapter = new ArrayAdapter<PortfolioV2>(activity, 0, portfolios) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.portfolio_group_menu_item, parent, false);
				}
				TextView t = (TextView) convertView.findViewById(R.id.label);
				PortfolioV2 pf = portfolios.get(position);
				int positionCount = 0;
				List<PositionV2> ps = pf.getPositions();
				if (ps != null) {
					positionCount = ps.size();
				}
				t.setText(pf.getName()+" ("+positionCount+")");
				return convertView;
			}
		};

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the header; row n opens page n of the pager
				if (position > 0 && activity != null) {
					PortfolioActivity activity = (PortfolioActivity) PortfolioGroupFragment.this.activity;
					activity.pager.setCurrentItem(position);
				}
			}
		});

		// Tag position0 matches the position1, position2… numbering used by PortfolioFragment
		// pages.
		list.setTag("position" + 0);
		return list;
	}
}
