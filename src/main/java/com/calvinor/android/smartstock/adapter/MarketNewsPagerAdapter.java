/*
 * Supplies one MarketNewsListFragment per news-region tab, choosing the tabs from the app edition
 * and the locale. The international edition lists up to six fixed regions, with the user's region
 * first, and passes each page a country. Other editions show two Chinese market tabs and pass each
 * page an index symbol. getItem checks the same edition and locale again, so it relies on them
 * being unchanged since construction.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.fragment.MarketNewsListFragment;
import com.calvinor.android.smartstock.utils.LocaleUtils;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

public final class MarketNewsPagerAdapter extends FragmentPagerAdapter {

    final Context context;
    private List<String> titles = new ArrayList<String>();

    public MarketNewsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

        if (Edition.isInterEdition(context)) {
            // regionCode must not be null, since equalsIgnoreCase is called on it.
            String regionCode = MarketUtils.getRegionCode(context);
            
            // Each of the six fixed regions is added unless it matches the region code, ignoring
            // case.
            if(!regionCode.equalsIgnoreCase("USA")) {
                this.titles.add("USA");
            }
            
            if(!regionCode.equalsIgnoreCase("UK")) {
                this.titles.add("UK");
            }
            
            if(!regionCode.equalsIgnoreCase("HK")) {
                this.titles.add("HK");
            }
            
            if(!regionCode.equalsIgnoreCase("India")) {
                this.titles.add("India");
            }
            
            if(!regionCode.equalsIgnoreCase("China")) {
                this.titles.add("China");
            }
            
            if(!regionCode.equalsIgnoreCase("Canada")) {
                this.titles.add("Canada");
            }
            
            // Fewer than six tabs means one region matched and was skipped, so the region code
            // takes the first tab in its own spelling: "uk" gives uk, USA, HK, India, China,
            // Canada. An unlisted code such as "Japan" adds no tab of its own.
            if(this.titles.size() < 6) {
                this.titles.add(0, regionCode);
            }
            
        } else if (LocaleUtils.isTraditionalChinese(context)) {
            this.titles.add(context.getString(R.string.market_hk));
            this.titles.add(context.getString(R.string.market_cn));
        } else {
            this.titles.add(context.getString(R.string.market_cn));
            this.titles.add(context.getString(R.string.market_hk));
        }

    }

    @Override
    public Fragment getItem(int position) {
        MarketNewsListFragment f = (MarketNewsListFragment) BaseFragment.instantiate(context,
                MarketNewsListFragment.class.getName());
        Bundle bundle = new Bundle();
        // Throws for a position at or beyond getCount; the pager asks only within that range.
        String title = titles.get(position);

        if (Edition.isInterEdition(context)) {
            // The match is case-sensitive, so only the exact title HK becomes "Hong Kong"; any
            // other title is passed as the country as written.
            if (title.equals("HK")) {
                bundle.putString("country", "Hong Kong");
            } else {
                bundle.putString("country", title);
            }
        } else {
            
            // In traditional Chinese, position 0 maps to the Hang Seng index; otherwise position 1
            // does, as the titles above are ordered.
            if (LocaleUtils.isTraditionalChinese(context)) {
                if (position == 0) {
                    bundle.putString("symbol", "INDEXHANGSENG:HSI");
                } else {
                    bundle.putString("symbol", "SHA:000001");
                }
            }

            else {
                if (position == 1) {
                    bundle.putString("symbol", "INDEXHANGSENG:HSI");
                } else {
                    bundle.putString("symbol", "SHA:000001");
                }
            }
        }

        // Every page also gets its position, in both branches.
        bundle.putInt("position", position);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final int size = titles.size();
        // Out-of-range positions get an empty title.
        return position >= 0 && position < size ? titles.get(position) : "";
    }
}
