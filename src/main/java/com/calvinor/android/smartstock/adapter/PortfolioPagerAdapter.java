/*
 * Supplies the ViewPager with one leading group page followed by one page per portfolio in the
 * application's data store. Page 0 is a PortfolioGroupFragment. Page n is a PortfolioFragment
 * whose arguments carry "position" n-1 and "transaction" true. The count is read fresh from the
 * store on each call, and raising invalidated makes every page report POSITION_NONE, so the next
 * notifyDataSetChanged rebuilds all fragments.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.fragment.PortfolioFragment;
import com.calvinor.android.smartstock.fragment.PortfolioGroupFragment;

/**
 * A {@link android.support.v4.app.FragmentStatePagerAdapter} that returns
 * fragments corresponding to one of the sections/tabs/pages.
 *
 */
public final class PortfolioPagerAdapter extends FragmentStatePagerAdapter {

    // when set, getItemPosition returns POSITION_NONE so the pages get recreated
    public boolean invalidated = false;
    
    final Context context;

    final ViewPager viewPager;

    final Application app ;
    
    final LayoutInflater inflater ;    
    
    public PortfolioPagerAdapter(FragmentManager fm, Context context,
            ViewPager viewPager) {
        super(fm);
        this.context = context;
        this.viewPager = viewPager;
        
        app = (Application) context.getApplicationContext() ;
        inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) ;          
    }
    
    public final int getItemPosition(Object object) {
        // With invalidated false, the base class answer keeps existing fragments. The flag is
        // never cleared here, so pages keep being rebuilt on every change until a caller resets
        // it.
        return invalidated ? POSITION_NONE : super.getItemPosition(object);
    }    

    @Override
    public final int getCount() {
        // The extra page is the group page: three stored portfolios give four pages.
        return app.dataStore.getPortfolios().size() + 1;
    }

    @Override
    public final Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if (position == 0) {
            return Fragment.instantiate(context , PortfolioGroupFragment.class.getName()) ;
        }
        else {
            PortfolioFragment fragment = (PortfolioFragment) Fragment
                    .instantiate(context , PortfolioFragment.class.getName()) ;
            Bundle args = new Bundle();
            // Pages are shifted by the group page, so page 2 opens the portfolio at index 1.
            args.putInt("position", position - 1);
            args.putBoolean("transaction", true) ;

            fragment.setArguments(args);      
            return fragment ;
        }       
    }
}
