/*
 * Supplies two pages of CurrencyListFragment for one base currency, told apart only by the type
 * argument. The constructor builds the titles from the base currency. getItem copies the public
 * base fields into each new fragment's arguments.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.fragment.CurrencyListFragment;

import java.util.ArrayList;
import java.util.List;

public final class CurrencyPagerAdapter extends FragmentPagerAdapter {

    final LayoutInflater inflater;
    final Application app;
    final Context context;
    public List<String> titles = new ArrayList<String>();
    public String baseCurrency;
    public int baseCurrencyIndex;

    public CurrencyPagerAdapter(FragmentManager fm, Context context, String baseCurrency, int baseCurrencyIndex) {
        super(fm);
        this.baseCurrency = baseCurrency;
        this.baseCurrencyIndex = baseCurrencyIndex;
        
        // With base currency EUR, the titles read "? / EUR" for position 0 and "EUR / ?" for
        // position 1; later changes to baseCurrency do not rewrite them.
        titles.add("? / " + baseCurrency);
        titles.add(baseCurrency + " / ?");
        
        this.context = context;
        
        this.app = (Application) context.getApplicationContext();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built on each call, so baseCurrency and baseCurrencyIndex are read
        // when the pager requests the page, not at construction.
        CurrencyListFragment f = (CurrencyListFragment) BaseFragment.instantiate(context, CurrencyListFragment.class.getName());
        Bundle bundle = new Bundle();
        // type equals the page position, 0 or 1, matching the order of the titles.
        bundle.putInt("type", position);
        bundle.putInt("baseCurrencyIndex", baseCurrencyIndex);
        bundle.putString("baseCurrency", baseCurrency);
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
        return position >= 0 && position < size ? titles.get(position) : "";
    }
}
