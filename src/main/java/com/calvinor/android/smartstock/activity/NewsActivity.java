package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.calvinor.android.smartstock.adapter.MarketNewsPagerAdapter;
import com.calvinor.android.smartstockcn.R;

/**
 * News of the markets as tabbed pages of MarketNewsListFragment. Refresh reloads the page shown
 * through its "update-news-" + position broadcast.
 */
public class NewsActivity extends BaseActivity {
    ViewPager pager;
    PagerSlidingTabStrip tabs;
    MarketNewsPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MarketNewsPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(adapter);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update-news-" + pager.getCurrentItem()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
