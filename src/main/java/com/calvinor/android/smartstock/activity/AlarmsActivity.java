/*
 * Shows the alerts as swipeable tabbed pages. An AlertsPagerAdapter on the support fragment
 * manager fills the ViewPager. The PagerSlidingTabStrip is bound last because it reads its tabs
 * from the pager's adapter and needs that adapter already set.
 */
package com.calvinor.android.smartstock.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.calvinor.android.smartstock.adapter.AlertsPagerAdapter;
import com.calvinor.android.smartstockcn.R;

public class AlarmsActivity extends BaseActivity {
    ViewPager pager;
    PagerSlidingTabStrip tabs;
    AlertsPagerAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.alarms);
        setRefreshPending(false);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new AlertsPagerAdapter(getSupportFragmentManager(), this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
    }

}
