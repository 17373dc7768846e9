package com.calvinor.android.smartstock.activity;

import android.view.View;

/**
 * Forwards a click to PositionDetailsActivity.showChartRange with the index fixed at
 * construction.
 */
final class PositionDetailsClickListener implements View.OnClickListener{
  final PositionDetailsActivity activity;
  final int index;
  PositionDetailsClickListener(PositionDetailsActivity activity,int index) {
    this.activity = activity;
    this.index = index;
  }

  @Override
  public final void onClick(View v) {
      PositionDetailsActivity.showChartRange(activity,index);
  }
}
