/*
 * Lists one row per stock symbol that has at least one alarm, and lets the user open, add,
 * bulk-delete or bulk-suspend alarms. onCreateView wires the row taps and the floating button, and
 * both start AlarmActivity with the symbol and name. reloadAlarms rebuilds the rows from the
 * application's shared data store. It runs on every resume and after each confirmed menu action,
 * which first changes the store and saves it. The activity field set in onCreateView is shared by
 * all handlers; reloadAlarms, the button and the menu do nothing while it is null.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.activity.AlarmActivity;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.adapter.AlarmListAdapter;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.Alarms;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SNAlarm;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AlarmsFragment extends BaseFragment {

	/**
	 * Set in onCreateView and read by every listener and by reloadAlarms.
	 */
	BaseActivity activity;
	ListView listView;
	/**
	 * Replaced by a new AlarmListAdapter on each reload instead of being updated in place.
	 */
	ListAdapter adapter;
	FloatingActionButton fab;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		View view = inflater.inflate(R.layout.list_fab, container, false);
		listView = (ListView) view.findViewById(R.id.list);
		fab = (FloatingActionButton) view.findViewById(R.id.fab);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The cast expects the SNAlarm rows built in reloadAlarms; any exception in
					// this block is swallowed, so a failed tap simply does nothing.
					SNAlarm snAlarm = (SNAlarm)parent.getAdapter().getItem(position);
					Bundle bundle = new Bundle();
					// Opens an existing symbol's alarms: unlike the add path below, no "toAdd"
					// flag is set.
					bundle.putString("symbol", snAlarm.getSymbol());
					bundle.putString("name", snAlarm.getName());
					Intent intent = new Intent(activity, AlarmActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});

		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				if (activity != null) {
					// Offer the saved stocks plus every position in the portfolios
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					List<PortfolioV2> portfolios = ((Application)activity.getApplication()).dataStore.getPortfolios();
					final List<SN> list = new ArrayList<SN>();
					// Saved stocks come first in their stored order, then portfolio positions not
					// already listed; duplicates are skipped only as far as SN.equals matches
					// them.
					final List<SN> savedStocks = MarketUtils.loadStocks(activity);
					for (SN savedStock : savedStocks) {
						list.add(savedStock);
					}
					for (PortfolioV2 portfolio : portfolios) {
						List<PositionV2> positions = portfolio.getPositions();
						for (PositionV2 position : positions) {
							SN sn = new SN(position.getSymbol(), position.getName());
							if (!list.contains(sn)) {
								list.add(sn);
							}
						}
					}
					// Labels are index-aligned with list, so the dialog's "which" maps straight
					// back to the chosen SN; each reads "name (symbol)" with the market prefix
					// stripped.
					String[] items = new String[list.size()];
					for (int i = 0; i < list.size(); i++) {
						SN sn = list.get(i);
						items[i] = sn.getName() + " (" + MarketUtils.stripMarketPrefix(sn.getSymbol()) + ")";
					}
					builder.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// "which" indexes list in the same order as items.
							final SN sn = list.get(which);
							Bundle bundle = new Bundle();
							bundle.putString("symbol", sn.getSymbol());
							bundle.putString("name", sn.getName());
							// Marks the request as adding a new alarm for this symbol rather than
							// viewing existing ones.
							bundle.putBoolean("toAdd", true);
							Intent intent = new Intent(activity, AlarmActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		});
		// Needed for onCreateOptionsMenu to be called and the alarms menu shown.
		setHasOptionsMenu(true);
		return view;
	}
	
	/**
	 * Builds one SNAlarm per symbol whose alarm set is non-null and non-empty; null or empty sets
	 * produce no row. A row holds the set's size and is marked suspended if any alarm in it is
	 * suspended. For example, 3 alarms with one suspended give count 3 and suspended true.
	 */
	private synchronized void reloadAlarms() {
		if (activity == null) return;

		Application application = (Application) activity.getApplication();
		List<SNAlarm> data = new ArrayList<SNAlarm>();
		Alarms alarms = application.dataStore.getAlarms();
		Iterator<String> iter = alarms.keySet().iterator(); 
		while (iter.hasNext()) {
			String symbol = iter.next();
			HashSet<Alarm> alarmSet = alarms.get(symbol);
			if (alarmSet == null) continue;
			int alarmCount = alarmSet.size();
			if (alarmCount > 0) {
				boolean suspended = false;
				for (Alarm alarm : alarmSet) {
					// Acts as an OR over the set: once true it stays true.
					suspended = alarm.isSuspended() ? true : suspended;
				}
				SNAlarm snAlarm = new SNAlarm();
				snAlarm.setSuspended(suspended);
				snAlarm.setSymbol(symbol);
				snAlarm.setName(application.getSymbolName(symbol));
				snAlarm.setAlarms(alarmCount);
				data.add(snAlarm);
			}
		}
		adapter = new AlarmListAdapter(activity, data);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes edits made in AlarmActivity show when the user comes
		// back.
		reloadAlarms();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.alarms, menu);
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
						// Clears the store's alarm map in place, saves it, then reloads so the
						// list becomes empty.
						application.dataStore.getAlarms().clear();
						application.dataStore.saveAlarms();

						reloadAlarms();
					}
				}).setNegativeButton(R.string.cancel, null).show();
				break;
			case R.id.menu_suspend:
				new AlertDialog.Builder(activity)
				.setMessage(getString(R.string.yousure_suspend_all))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						Alarms alarms = application.dataStore.getAlarms();
						Iterator<String> iter = alarms.keySet().iterator(); 
						while (iter.hasNext()) {
							String symbol = iter.next();
							HashSet<Alarm> alarmSet = alarms.get(symbol);
							if (alarmSet != null) {
								for (Alarm alarm : alarmSet) {
									// Suspension is recorded by stamping the current time on every
									// alarm, including ones already suspended.
									alarm.setSuspendDate(System.currentTimeMillis());
								}
							}
						}
						application.dataStore.saveAlarms();

						reloadAlarms();
					}
				}).setNegativeButton(R.string.cancel, null).show();
				break;
				
			default:
				break;
		}
		
		// The dialogs only ask for confirmation; the store changes happen later in their OK
		// handlers, and the result here is always the superclass's.
		return super.onOptionsItemSelected(item);
	}
}
