/*
 * Suspends an alarm from its banner by stamping the current time in milliseconds as the suspend
 * date, saving all alarms through dataManager and hiding the activity's suspend banner.
 */
package com.calvinor.android.smartstock.activity;

import android.view.View;

import com.calvinor.android.smartstock.model.Alarm;

final class PositionDetailsSuspendClickListener implements View.OnClickListener {
  final PositionDetailsActivity activity;
  final Alarm alarm;

  PositionDetailsSuspendClickListener(PositionDetailsActivity activity, Alarm alarm) {
    this.activity = activity;
    this.alarm = alarm;
  }

  @Override
  public final void onClick(View v) {
    alarm.setSuspendDate(System.currentTimeMillis());
    activity.dataManager.saveAlarms();
    activity.suspendBanner.setVisibility(View.GONE);
  }
}
