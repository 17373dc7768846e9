/*
 * Looks up the portfolios holding the activity's symbol, stores them on the activity, then runs
 * refreshRunnable on the UI thread.
 */
package com.calvinor.android.smartstock.activity;

final class PositionDetailsLoader implements Runnable {

  final PositionDetailsActivity activity;

  PositionDetailsLoader(PositionDetailsActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.symbolPortfolios = activity.app.dataStore.findPortfoliosBySymbol(activity.symbol);
    activity.runOnUiThread(activity.refreshRunnable);
  }
}
