/*
 * Market overview screen with a four-entry list navigation in the action bar. Entries 0 and 1 show
 * an SNListFragment over one of two fixed code/name lists; entries 2 and 3 show a
 * MarketCenterCateFragment with type 0 or 1. The chosen entry is saved under
 * "MarketCenterNavIndex" in the default shared preferences in onStop and restored in onCreate.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.ArrayAdapter;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.fragment.MarketCenterCateFragment;
import com.calvinor.android.smartstock.fragment.SNListFragment;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;

public class MarketCenterActivity extends BaseActivity implements ActionBar.OnNavigationListener {

    /**
     * Fixed code/name pairs shown by navigation entry 0, built once by the static initializer and
     * passed to the fragment as a serializable argument.
     */
    private static ArrayList<SN> marketIndices = new ArrayList<SN>();
    static {
        marketIndices.add(new SN("SHA:000001", "上证指数"));
        marketIndices.add(new SN("SHE:399001", "深证成指"));
        marketIndices.add(new SN("SHE:399300", "沪深300"));
        marketIndices.add(new SN("SHE:399005", "中小板指"));
        marketIndices.add(new SN("SHE:399101", "中小板综"));
        marketIndices.add(new SN("SHE:399006", "创业板指"));
        marketIndices.add(new SN("SHE:399106", "深证综指"));
        marketIndices.add(new SN("SHA:000002", "A股指数"));
        marketIndices.add(new SN("SHA:000003", "B股指数"));
        marketIndices.add(new SN("SHE:399305", "基金指数"));
        marketIndices.add(new SN("SHA:000012", "国债指数"));
    }

    /**
     * Fixed code/name pairs shown by navigation entry 1, handled the same way as marketIndices.
     */
    private static ArrayList<SN> industryIndices = new ArrayList<SN>();
    static {
        industryIndices.add(new SN("SHE:399231", "农林指数"));
        industryIndices.add(new SN("SHE:399232", "采矿指数"));
        industryIndices.add(new SN("SHE:399233", "制造指数"));
        industryIndices.add(new SN("SHE:399234", "水电指数"));
        industryIndices.add(new SN("SHE:399235", "建筑指数"));
        industryIndices.add(new SN("SHE:399236", "批零指数"));
        industryIndices.add(new SN("SHE:399237", "运输指数"));
        industryIndices.add(new SN("SHE:399238", "餐饮指数"));
        industryIndices.add(new SN("SHE:399239", "IT指数"));
        industryIndices.add(new SN("SHE:399240", "金融指数"));
        industryIndices.add(new SN("SHE:399241", "地产指数"));
        industryIndices.add(new SN("SHE:399242", "商务指数"));
        industryIndices.add(new SN("SHE:399243", "科研指数"));
        industryIndices.add(new SN("SHE:399244", "公共指数"));
        industryIndices.add(new SN("SHE:399248", "文化指数"));
        industryIndices.add(new SN("SHE:399249", "综企指数"));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        // Kept in the inherited menu field before setupSearchView runs.
        this.menu = menu;
        setupSearchView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.market_center);

        ActionBar actionBar = getSupportActionBar();

        Context context = actionBar.getThemedContext();
        // Array order fixes the positions onNavigationItemSelected dispatches on: 0 and 1 are
        // fixed lists, 2 and 3 are categories.
        final String[] navItems = {"大盘指数", "行业指数", "行业板块", "概念板块"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                navItems);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to entry 0 when nothing was saved.
        int index = settings.getInt("MarketCenterNavIndex", 0);

        // Only indexes below 4 are restored; anything larger leaves the list at its default
        // selection.
        if (index < 4)
            actionBar.setSelectedNavigationItem(index);

    }


    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Any error while building or committing the fragment is swallowed, leaving the previous
        // fragment shown.
        try
        {
            Fragment fragment;

            // Position 0 uses marketIndices and 1 uses industryIndices; position 2 becomes type 0
            // and 3 becomes type 1.
            if (position < 2) {
                fragment = new SNListFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("sns", position == 0 ? marketIndices : industryIndices);
                fragment.setArguments(bundle);
            } else {
                fragment = new MarketCenterCateFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("type", position - 2);
                fragment.setArguments(bundle);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Replace removes the current fragment from the container so only the chosen one is
            // shown.
            transaction.replace(R.id.container, fragment);
            transaction.commit();

        }
        catch (Throwable th)
        {

        }

        // Returns false whether or not the fragment was swapped.
        return false;
    }


    @Override
    public void onStop() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MarketCenterActivity.this);
        SharedPreferences.Editor editor = settings.edit();
        // Saved before super.onStop so the next onCreate reopens the same entry.
        editor.putInt("MarketCenterNavIndex", getSupportActionBar().getSelectedNavigationIndex());
        PrefsEditorUtils.apply(editor);

        super.onStop();
    }

}
