/*
 * Widget provider that, on each refresh, gathers every symbol its widgets need and asks
 * SymbolUpdateService to fetch them in one comma-separated batch, then schedules the next refresh.
 * The set joins the saved stock list, the China and Hong Kong index symbols outside the
 * international edition, and the positions of each widget's chosen portfolio. That portfolio is
 * read from per-widget preferences named prefix plus widget id. The preference and URI prefixes
 * must match what PortfolioWidgetConfig writes and sends.
 */
package com.calvinor.android.smartstock.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.index.ChinaIndexSource;
import com.calvinor.android.smartstock.index.HongKongIndexSource;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.service.PortfolioWidgetUpdateService;
import com.calvinor.android.smartstock.service.SymbolUpdateService;

import java.util.HashSet;
import java.util.Set;

public class PortfolioWidget extends Widget {
	
	@Override
	protected final String getPreferencePrefix() {
		// Joined with the widget id to name each instance's preferences file; getPortfolioSymbols
		// uses the same literal.
		return "widget_preference_";
	}
	
	@Override
	protected final String getUriPrefix() {
		return "smartstockwidget://widget/id/#";
	}
	
	@Override
	protected Class getServiceClass() {
		return PortfolioWidgetUpdateService.class;
	}
	
	/**
	 * For each widget id, reads the stored "PORTFOLIO" name and adds the symbols of that
	 * portfolio's positions. A widget with no name, or a name matching no portfolio, adds nothing.
	 */
	private static Set<String> getPortfolioSymbols(Context context, int[] appWidgetIds) {
		final Set<String> symbols = new HashSet<String>();

		for (final int id : appWidgetIds) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("widget_preference_" + id, Context.MODE_PRIVATE);
			String name = sharedPreferences.getString("PORTFOLIO", null);
			if (!TextUtils.isEmpty(name)) {
				PortfolioV2 p = null;
				for (final PortfolioV2 portfolio : ((Application) context.getApplicationContext()).dataStore.getPortfolios()) {
					// There is no break, so if names repeat, the last matching portfolio wins.
					if (portfolio.getName().equals(name)) {
						p = portfolio;
					}
				}
				
				if (p != null) {
					// portfolio found
					for (final PositionV2 position : p.getPositions()) {
						symbols.add(position.getSymbol());
					}
				}
			}
		}

		return symbols;
	}
	
	@Override
	protected final void refreshData(final Context context) {
		int[] appWidgetIds = getWidgetIds(context);

		final Set<String> symbols = new HashSet<String>();

		// Stocks and indexes are collected only when at least one widget exists.
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			for (SN sn : MarketUtils.loadStocks(context)) {
				symbols.add(sn.symbol);
			}

			if (!Edition.isInterEdition(context)) {
				for (SN sn : new ChinaIndexSource(context).getIndexSymbols()) {
					symbols.add(sn.symbol);
				}
				
				for (SN sn : new HongKongIndexSource(context).getIndexSymbols()) {
					symbols.add(sn.symbol);
				}
			}
		}

		// The set merges symbols that appear in several sources into one entry.
		symbols.addAll(PortfolioWidget.getPortfolioSymbols(context, appWidgetIds));

		// With no symbols, no service is started.
		if (symbols.size() > 0) {
			String symbolString = SymbolUpdateService.join(symbols, ",");
			new StringBuilder("Fire SymbolUpdateService from [").append(this.getClass().getSimpleName()).append("] ")
					.append(symbolString);
			Intent i = new Intent(context, SymbolUpdateService.class);
			Bundle args = new Bundle();
			args.putString("symbols", symbolString);
			i.putExtras(args);
			context.startService(i);
		}

		// Scheduled whether or not a fetch started, so the refresh cycle continues.
		this.scheduleNextUpdate(context);
	}

	@Override
	protected int[] getWidgetIds(final Context context) {
		// Returns only the ids bound to the PortfolioWidget component itself.
		return AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context, PortfolioWidget.class));
	}
}
