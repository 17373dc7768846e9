/*
 * Shows one portfolio's positions as a list page inside PortfolioActivity. The header carries the
 * portfolio title and the last quote update time, and the footer has add-stock and edit-portfolio
 * buttons. The arguments give the portfolio's index; the fragment takes that PortfolioV2 from the
 * shared DataManager and hands its positions list to a PositionListAdapter, whose
 * notifyDataSetChanged re-sorts the list and refreshes the subtitle. A long press opens a context
 * menu to trade, set an alarm, remove or move a stock; removing and moving edit the in-memory
 * lists, save through the DataManager and send local broadcasts named update-list-N so other pages
 * refresh. loadTransactions reads holdings on a background thread and attaches them to the
 * positions on the UI thread.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.DataManager;
import com.calvinor.android.smartstock.adapter.PositionListAdapter;
import com.calvinor.android.smartstock.activity.AlarmActivity;
import com.calvinor.android.smartstock.activity.PortfolioActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.TransactionsActivity;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionHold;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstockcn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PortfolioFragment extends BaseFragment {

	/**
	 * Base receiver type with an empty handler; onResume supplies the working handler as an
	 * anonymous subclass.
	 */
	static class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Set in onCreateView; the listeners and dialogs below check it for null before acting.
	 */
	PortfolioActivity activity;

	Application application;
	DataManager portfolioStore;
	/**
	 * Index of this fragment's portfolio in DataManager.getPortfolios(); its broadcast suffix and
	 * list tag use position + 1, because suffix 0 and tag position0 belong to
	 * PortfolioGroupFragment.
	 */
	int position;
	UpdateReceiver receiver;
	/**
	 * Header subtitle, written by the adapter's notifyDataSetChanged override with the last quote
	 * update time.
	 */
	TextView subtitleView;
	/**
	 * A row tap opens PositionDetailsActivity with the current portfolio's name and the tapped
	 * position's symbol and name; clearChoices first drops any checked state the list kept.
	 */
	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((ListView) parent).clearChoices();
			PositionV2 item = (PositionV2) parent.getItemAtPosition(position);
			if (item != null && activity != null) {
				PortfolioV2 pf = activity.getCurrentPortfolio();
				if (pf != null) {
					Intent i = new Intent(activity, PositionDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("portfolio", pf.getName());
					bundle.putString("symbol", item.getSymbol());
					bundle.putString("name", item.getName());
					i.putExtras(bundle);
					activity.startActivity(i);
				}
			}
		}
	};
	/**
	 * Context-menu action that lets the user pick another portfolio, then moves the long-pressed
	 * position there together with its transactions.
	 */
	private MenuItem.OnMenuItemClickListener moveStockListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			if (activity != null) {
				ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
				try {
					AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
					// The row id from the context-menu info is used directly as the index into
					// this portfolio's positions.
					int pos = (int) aMenuInfo.id;
					final PositionV2 selected = portfolio.getPositions().get(pos);
					final String symbol = selected.getSymbol();

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					List<String> names = new ArrayList<String>();
					// Dialog entries follow the store's portfolio order, so the chosen index which
					// is also the target's index, and which + 1 is the target page's broadcast
					// suffix.
					final List<PortfolioV2> portfolios = portfolioStore.getPortfolios();
					for(PortfolioV2 pf : portfolios) {
						names.add(pf.getName());
					}
					String[] items = new String[names.size()];
					names.toArray(items);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (activity == null) {
								return;
							}
							final PortfolioV2 pf = portfolios.get(which);
							// Choosing the portfolio the stock already belongs to does nothing.
							if (portfolio == pf) {
								return;
							}
							List<PositionV2> ps = pf.getPositions();
							final int positionCount = ps.size();
							boolean exists = false;
							// The move is refused with a toast if the target already holds the
							// same symbol.
							for(final PositionV2 position : ps) {
								if (position.getSymbol().equals(symbol)) {
									exists = true;
									break;
								}
							}
							if (exists) {
								Toast.makeText(activity, getString(R.string.position_exist), Toast.LENGTH_SHORT).show();
								return;

							}
							// Refuse the move when the target portfolio is full
							if (positionCount >= 40 || application.isPositionLimitReached()) {
								Toast.makeText(activity, getString(R.string.too_many_positions_when_add), Toast.LENGTH_SHORT).show();
								return;
							}
							// Both lists are sorted with type 0 and no quotes before being edited
							// and are reordered afterwards; the moved position is inserted at the
							// top of the target.
							PortfolioFragment.this.portfolio.sort(0, null);
							PortfolioFragment.this.portfolio.getPositions().remove(selected);
							PortfolioFragment.this.portfolio.reorder();
							pf.sort(0, null);
							pf.getPositions().add(0, selected);
							pf.reorder();
							String format = getString(R.string.move_stock_ok);
							String msg = String.format(format, PortfolioFragment.this.portfolio.getName());
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
							// Transactions for the symbol are moved to the target portfolio's name
							// before both portfolios are saved.
							application.dataStore.transactionStore.moveSymbolTransactions(PortfolioFragment.this.portfolio.getName(), pf.getName(), symbol);

							portfolioStore.savePortfolios();
							// The adapter override re-sorts this page by the saved sort preference
							// before redrawing.
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

							// update-list-0 refreshes the counts on the group list; the target
							// page's broadcast carries the transaction extra, so its receiver also
							// reloads holdings.
							LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(activity);
							broadcaster.sendBroadcast(new Intent("update-list-0"));
							Intent intent = new Intent("update-list-" + (which + 1));
							intent.putExtra("transaction", true);

							broadcaster.sendBroadcast(intent);
						}
					});
					builder.setTitle(R.string.move_stock);
					builder.show();
				} catch (Exception e) {}
			}
			return true;
		}
	};
	/**
	 * Opens AlarmActivity for the long-pressed position's symbol and name; if the row can't be
	 * resolved, the exception is swallowed and nothing opens.
	 */
	private MenuItem.OnMenuItemClickListener alarmListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			if (activity != null) {
				ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
				try {
					AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
					int pos = (int) aMenuInfo.id;
					PositionV2 selected = portfolio.getPositions().get(pos);
					Intent i = new Intent(activity, AlarmActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("symbol", selected.getSymbol());
					bundle.putString("name", selected.getName());
					i.putExtras(bundle);
					startActivity(i);
				} catch (Exception e) {}
			}
			return true;
		}
	};
	/**
	 * Asks for confirmation, then removes the long-pressed position from this portfolio and
	 * deletes its transactions.
	 */
	private MenuItem.OnMenuItemClickListener deleteListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			if (activity != null) {
				ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
				try {
					AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
					int pos = (int) aMenuInfo.id;
					final PositionV2 selected = portfolio.getPositions().get(pos);
					final String symbol = selected.getSymbol();
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (activity == null) {
								return;
							}
							// Only the positive button acts; the negative button leaves everything
							// unchanged.
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									try {
										portfolio.getPositions().remove(selected);
										portfolio.sort(0, null);
										portfolio.reorder();
										// Transactions are deleted by portfolio name and symbol,
										// then the whole portfolio list is saved.
										application.dataStore.transactionStore.deleteSymbolTransactions(portfolio.getName(), symbol);
										portfolioStore.savePortfolios();
										LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(activity);
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
										// Holdings are reloaded for the remaining positions, and
										// update-list-0 lets the group list show the new count.
										loadTransactions();

										broadcaster.sendBroadcast(new Intent("update-list-0"));
									} catch (Exception e) {}
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					String format = getString(R.string.yousure_delete);
					String msg = String.format(format, selected.getName());
					builder.setMessage(msg).setPositiveButton(R.string.ok, dialogClickListener)
						.setNegativeButton(R.string.cancel, dialogClickListener).show();
				} catch (Exception e) {}
			}
			return true;
		}
	};
	/**
	 * Opens TransactionsActivity for the selected symbol in this portfolio; the lookup sits in its
	 * own try block, so a failed lookup leaves selected null and nothing opens.
	 */
	private MenuItem.OnMenuItemClickListener tradeListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			if (activity != null) {
				ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
				PositionV2 selected = null;
				try {
					AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
					int pos = (int) aMenuInfo.id;
					selected = portfolio.getPositions().get(pos);
				} catch (Exception e) {}

				if (selected != null) {
					Intent i = new Intent(activity, TransactionsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("portfolio", PortfolioFragment.this.portfolio.getName());
					bundle.putString("symbol", selected.getSymbol());
					i.putExtras(bundle);
					startActivity(i);

				}
			}
			return true;
		}
	};
	PortfolioV2 portfolio;
	PositionListAdapter adapter;

	/**
	 * Attaches per-symbol holdings to this fragment's positions. It returns at once when position
	 * is negative or not below the portfolio count, or when activity or application is not yet
	 * set. The store query runs on a new thread, and the results are applied on the UI thread
	 * through runOnUiThread, which is skipped if activity is null by then.
	 */
	public void loadTransactions() {
		if (position < 0 || activity == null || application == null) return;
		DataManager ds = application.dataStore;
		List<PortfolioV2> pfs = ds.getPortfolios();
		if (position >= pfs.size()) {
			return;
		}
		final PortfolioV2 pf = pfs.get(position);
		if (pf == null) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				DataManager ds = application.dataStore;
				// The map is keyed by symbol, so a position with no entry receives null from the
				// lookup.
				final Map<String, PositionHold> transactions = ds.transactionStore.getHoldingsByPortfolio(pf.getName());
				final Runnable task = new Runnable() {
					@Override
					public void run() {
						if (transactions == null) {
							return;
						}
						for (PositionV2 position : pf.getPositions()) {
							position.setPositionHold(transactions.get(position.getSymbol()));
						}
						Log.v("MyApp", "loaded transaction " + position);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				};

				if (activity != null) {
					activity.runOnUiThread(task);
				}
			}
		});
		t.start();
	}

	/**
	 * When the pager shows this page, the adapter is refreshed so that the sort order and update
	 * time are current.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Log.v("MyApp", "PortfolioFragment become visible");
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			// The receiver is built once and reused; onPause unregisters it and each onResume
			// registers it again.
			if (receiver == null) {
				receiver = new UpdateReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.v("MyApp", "received msg");
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

						Bundle bundle = intent.getExtras();
						// Only broadcasts that carry the transaction extra, such as the one sent
						// to a move's target, reload holdings; all others just refresh the list.
						if (bundle != null && bundle.containsKey("transaction")) {
							loadTransactions();
						}
					}
				};
			}
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(activity);

			// The same receiver listens to the global update-list-all and to this page's
			// update-list-(position + 1); for position 2 that is update-list-3.
			IntentFilter intentFilter = new IntentFilter("update-list-all");
			broadcaster.registerReceiver(receiver, intentFilter);

			intentFilter = new IntentFilter("update-list-" + (1+position));
			broadcaster.registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (activity != null && receiver != null) {
			// unregisterReceiver removes the receiver from both of its filters at once.
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		}
	}

	/**
	 * Arguments must hold a valid position index, because get() on the portfolio list throws
	 * otherwise; the optional transaction flag loads holdings right away.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (PortfolioActivity) getActivity();
		application = (Application) activity.getApplication();
		portfolioStore = application.dataStore;
		Bundle bundle = getArguments();
		position = bundle.getInt("position");
		boolean needLoadTransactions = bundle.getBoolean("transaction");
		final int portfolioSize = portfolioStore.getPortfolios().size();
		portfolio = portfolioStore.getPortfolios().get(position);
		ListView list = (ListView) inflater.inflate(R.layout.portfolio_list, container, false);
		list.setOnItemClickListener(itemClickListener);

		// The tag follows the same position + 1 numbering as the broadcasts; for example,
		// position1 is the first portfolio.
		list.setTag("position" + (1+position));

		View footerView = inflater.inflate(R.layout.portfolio_footer, null, false);
		Button footerButton1 = (Button) footerView.findViewById(R.id.footerButton1);
		footerButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.addStock();
				}
			}
		});

		Button footerButton2 = (Button) footerView.findViewById(R.id.footerButton2);
		String portfolioName = portfolio.getName();
		// A portfolio without a name shows the unknown-group label on both the edit button and the
		// header.
		if (portfolioName == null) {
			portfolioName = application.getString(R.string.unknown_group);
		}
		String format = application.getString(R.string.edit_portfolio);
		footerButton2.setText(String.format(format, portfolioName));
		footerButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.openPortfolioEditor();
				}
			}
		});

		list.addFooterView(footerView);

		View headerView = inflater.inflate(R.layout.portfolio_title_header, null, false);
		TextView headerTitle = (TextView) headerView.findViewById(R.id.headerTitle);
		subtitleView = (TextView) headerView.findViewById(R.id.headerSubTitle);

		// Example: index 1 of 3 portfolios, named Tech, gives Tech (2/3).
		headerTitle.setText(portfolioName + " ("+(1+position) +"/"+portfolioSize+")");

		list.addHeaderView(headerView);

		// The adapter shares the portfolio's own positions list, so edits to that list appear on
		// the next notifyDataSetChanged. The override first sorts the portfolio by the saved
		// portfolio_sort_type (default 0) using the current quotes. It then writes the combined
		// update time for all the portfolio's symbols into the subtitle.
		adapter = new PositionListAdapter(activity, portfolio.getPositions()) {
			public void notifyDataSetChanged() {
				if (activity != null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					int sortType = prefs.getInt("portfolio_sort_type", 0);
					Application application = (Application) activity.getApplication();
					SimpleQuotes quotes = application.watchlist.getQuotes();
					portfolio.sort(sortType, quotes);
					if (PortfolioFragment.this.application != null) {
						List<String> allSymbols = new ArrayList<String>();
						if (PortfolioFragment.this.portfolio != null) {
							List<PositionV2> positions = PortfolioFragment.this.portfolio.getPositions();
							for(PositionV2 position : positions) {
								allSymbols.add(position.getSymbol());
							}
						}
						SimpleQuotes simpleQuotes = PortfolioFragment.this.application.watchlist.getQuotes();
						long updateDate = simpleQuotes.getTotalUpdateDate(allSymbols);
						// A zero time leaves the subtitle as it was; otherwise the subtitle shows
						// the updatedAt label followed by month-day hour:minute.
						if (updateDate != 0) {
							try {
								Date date = new Date(updateDate);
								SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
								String updatedAt = getString(R.string.updatedAt);
								updatedAt = updatedAt + " " + sdf.format(date);
								subtitleView.setText(updatedAt);
							} catch (Exception e) {
							}
						}
					}
				}
				// The base notify runs whether or not the sort and subtitle steps ran.
				super.notifyDataSetChanged();
			}
		};
		// Long presses on the list rows are handled by onCreateContextMenu.
		registerForContextMenu(list);
		adapter.portfolio = portfolio;
		adapter.bindSummaryViews(headerView);
		list.setAdapter(adapter);
		if (needLoadTransactions) {
			loadTransactions();
		}
		return list;
	}

	/**
	 * The header shows the position's name when the row resolves and the generic label otherwise;
	 * if the row doesn't resolve, no items are added. Move is offered only when more than one
	 * portfolio exists, and every handler returns true to consume the click.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.opt));
		PositionV2 selected = null;
		try {
			AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int pos = (int) aMenuInfo.id;

			if (portfolio != null) {
				selected = portfolio.getPositions().get(pos);
				menu.setHeaderTitle(selected.getName());
			}
		} catch (Exception e) {}
		if(selected != null) {
			menu.add(Menu.NONE, 0x71, 0, getString(R.string.trade)).setOnMenuItemClickListener(tradeListener);
			menu.add(Menu.NONE, 0x72, 0, getString(R.string.set_alarm)).setOnMenuItemClickListener(alarmListener);
			menu.add(Menu.NONE, 0x6F, 0, getString(R.string.remove_stock)).setOnMenuItemClickListener(deleteListener);
			if (portfolioStore.getPortfolios().size() > 1) {
				menu.add(Menu.NONE, 0x70, 0, getString(R.string.move_stock)).setOnMenuItemClickListener(moveStockListener);
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
}
