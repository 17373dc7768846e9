package com.calvinor.android.smartstock.activity;

import android.view.View;

/**
 * Forwards a click to PositionDetailsActivity.handleItemClick with the index fixed at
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
      PositionDetailsActivity.handleItemClick(activity,index);
  }
}
