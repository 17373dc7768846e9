/*
 * Shows the recent alarm notifications kept in the application's watchlist and lets the user clear
 * them. onCreateView copies those notifications into a local list that backs the adapter. Tapping
 * a row opens PositionDetailsActivity for that row's symbol and name. The discard menu, once
 * confirmed, empties and saves the watchlist's notifications and also empties the local copy,
 * because the adapter only sees the copy.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.adapter.AlarmNotifyListAdapter;
import com.calvinor.android.smartstock.model.AlarmNotify;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmsHistoryFragment extends BaseFragment {

	BaseActivity activity;
	ListView listView;
	AlarmNotifyListAdapter adapter;
	/**
	 * A copy of the watchlist's list taken in onCreateView, so it must be cleared separately from
	 * the stored one.
	 */
	List<AlarmNotify> alarmNotifies;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.alarms_history, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false without handling the item while the fragment has no activity.
		if (activity == null) return false;
		
		final Application application = (Application) activity.getApplication();
		switch (item.getItemId()) {
			case R.id.menu_discard:
				new AlertDialog.Builder(activity)
				.setMessage(getString(R.string.yousure_delete_all))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clears and persists the stored notifications first, then the adapter's
						// copy, and notifies so the list empties without building a new adapter.
						application.watchlist.getRecentNotifies().clear();
						application.watchlist.saveRecentNotifies();
						alarmNotifies.clear();
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.cancel, null).show();
		
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		View view = inflater.inflate(R.layout.portfolio_list, container, false);
		// The inflated layout's root is itself the ListView.
		listView = (ListView) view;
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// Rows are expected to be AlarmNotify items from this adapter; any exception
					// in this block is swallowed and the tap does nothing.
					AlarmNotify alarmNotify = (AlarmNotify)parent.getAdapter().getItem(position);
					Bundle bundle = new Bundle();
					bundle.putString("symbol", alarmNotify.getSymbol());
					bundle.putString("name", alarmNotify.getName());
					Intent intent = new Intent(activity, PositionDetailsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});
		Application application = (Application) activity.getApplication();
		// A snapshot taken once per view creation; notifications that arrive later appear only
		// when the view is rebuilt.
		alarmNotifies = new ArrayList<AlarmNotify>(application.watchlist.getRecentNotifies());
		adapter = new AlarmNotifyListAdapter(activity, alarmNotifies);
		listView.setAdapter(adapter);
		
		setHasOptionsMenu(true);
		return listView;
	}

}
