/*
 * Supplies a two-page pager for alerts: AlarmsFragment on the first page and AlarmsHistoryFragment
 * on the second. Tab titles are read from string resources in the constructor. Page count and
 * titles both come from the titles list, so the fragment choice in getItem must stay in step with
 * that list's order.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.fragment.AlarmsFragment;
import com.calvinor.android.smartstock.fragment.AlarmsHistoryFragment;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

public final class AlertsPagerAdapter extends FragmentPagerAdapter {

    final LayoutInflater inflater;
    final Application app;
    final Context context;
    List<String> titles = new ArrayList<String>();

    public AlertsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles.add(context.getString(R.string.alerts_tab_all));
        titles.add(context.getString(R.string.alerts_tab_history));
        
        this.context = context;
        
        this.app = (Application) context.getApplicationContext();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public Fragment getItem(int position) {
        
        // Any position other than 0 yields the history page; the pager only asks for positions
        // below getCount, which is 2 here.
        if(position == 0) {
            return BaseFragment.instantiate(context, AlarmsFragment.class.getName());
        } else {
            return BaseFragment.instantiate(context, AlarmsHistoryFragment.class.getName());
        }
        
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final int size = titles.size();
        // Positions outside the list, such as -1 or 2, get an empty title instead of an exception.
        return position >= 0 && position < size ? titles.get(position) : "";
    }
}
