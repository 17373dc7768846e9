/*
 * Lets the user reorder, rename and add portfolios in a drag-enabled list, and saves the changes
 * when the screen pauses. onCreate takes the portfolio list from dataManager and hands it to the
 * adapter. Each edit changes portfolios or the adapter, then calls notifyDataSetChanged where
 * needed. Every edit path sets the public modified flag, which onPause checks before calling
 * savePortfolios. Rename and add both reject an empty name or a name that matches an existing one
 * ignoring case, showing a toast instead.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.common.ui.touchlist.TouchListView;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.adapter.PortfolioGroupAdapter;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;

public class PortfolioGroupEditorActivity extends BaseActivity {
    TouchListView listView;
    Button searchButton;
    EditText searchEditText;
    PortfolioGroupAdapter adapter;
    public boolean modified;
    ArrayList<PortfolioV2> portfolios;

    @Override
    protected void onPause() {
        super.onPause();
        // Saving is skipped when nothing was dragged, renamed or added, so just viewing the list
        // writes nothing.
        if (modified) dataManager.savePortfolios();
    }

    // 5dp in pixels
    private int dialogPadding() {
        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.0 this gives
        // 5*2+0.5=10.5, so 10 px. At density 1.5 it gives 7.5+0.5=8.0, so 8 px.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (5 * scale + 0.5f);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header starts with a generic title and is replaced by the portfolio name only if the
        // lookup below succeeds.
        PortfolioV2 portfolio = null;
        menu.setHeaderTitle(getString(R.string.opt));
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // The menu info's item id is used directly as the index into portfolios.
            int position = (int)info.id;
            portfolio = portfolios.get(position);
            menu.setHeaderTitle(portfolio.getName());
        } catch (Exception ignore) {
        }
        // A failed cast or an out-of-range index leaves portfolio null, so the menu shows only the
        // header and has no rename entry.
        if (portfolio != null) menu.add(0, 0, 0, getString(R.string.rename)).setOnMenuItemClickListener(contextMenuItemListener);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Opens a rename dialog for the long-pressed portfolio, found through the same id-to-index
     * lookup used when the menu was built. Any exception while building the dialog is swallowed,
     * and the item is still reported as handled.
     */
    private MenuItem.OnMenuItemClickListener contextMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                int position = (int)info.id;
                final PortfolioV2 portfolio = portfolios.get(position);
                final PortfolioGroupEditorActivity activity = PortfolioGroupEditorActivity.this;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.rename_message));
                final EditText text = new EditText(activity);
                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                text.setText(portfolio.getName());
                builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean ok = false;
                        String portfolioName = text.getText().toString();
                        if (!StringUtils.isEmpty(portfolioName)) {
                            boolean dupe = false;
                            for (int i = 0; i < activity.portfolios.size(); i++) {
                                // Skips the portfolio being renamed, so changing only its case
                                // passes. For example, "Tech" can become "TECH", but another
                                // portfolio cannot be renamed to "tech".
                                if (portfolio != null && activity.portfolios.get(i).equals(portfolio)) continue;
                                String name = activity.portfolios.get(i).getName();
                                if (!portfolioName.equalsIgnoreCase(name)) continue;
                                dupe = true;
                                break;
                            }
                            if (!dupe) {
                                ok = true;
                            } else {
                                // After a rejected name the toast is shown and the dialog still
                                // closes through the positive button, leaving the old name
                                // unchanged.
                                Toast.makeText(activity, activity.getString(R.string.portfolio_name_duplicate), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.portfolio_name_needed), Toast.LENGTH_SHORT).show();
                        }
                        if (ok) {
                            activity.modified = true;
                            // The old name is captured before setName because renamePortfolio uses
                            // it to find the transactions to move to the new name.
                            String oldName = portfolio.getName();
                            portfolio.setName(portfolioName);
                            activity.app.dataStore.transactionStore.renamePortfolio(oldName, portfolioName);
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog dialog = builder.create();
                // The EditText is given 5dp of padding on every side inside the dialog.
                dialog.setView(text, dialogPadding(), dialogPadding(), dialogPadding(), dialogPadding());
                dialog.show();
            } catch (Exception ignore) {
            }
            return true;
        }
    };

    /**
     * Moves the dragged portfolio by removing it at from and inserting it at to. For example, a
     * drop from 0 to 2 in A,B,C gives B,C,A. The new order is saved on pause.
     */
    private TouchListView.DropListener dropListener =
        new TouchListView.DropListener() {
            @Override
            public void onDrop(int from, int to) {
                PortfolioV2 portfolio = adapter.getItem(from);
                adapter.remove(portfolio);
                adapter.insert(portfolio, to);
                modified = true;
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portfolio_group_editor);
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setText(getString(R.string.edit_portfolio_group_title));
        setRefreshPending(false);
        listView = (TouchListView) findViewById(R.id.list);
        portfolios = dataManager.getPortfolios();
        adapter = new PortfolioGroupAdapter(this, portfolios);
        listView.setAdapter(adapter);
        listView.setDropListener(dropListener);
        registerForContextMenu(listView);
        searchButton = (Button) findViewById(R.id.searchButton);
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        // The button adds a new portfolio named by the search field's text.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard first. If nothing has focus, the failure is ignored
                    // and the add still proceeds.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception ignore) {
                }
                boolean ok = false;
                String portfolioName = searchEditText.getText().toString();
                if (!StringUtils.isEmpty(portfolioName)) {
                    boolean dupe = false;
                    // Unlike rename, this loop skips no entry, so a new name must differ, ignoring
                    // case, from every existing portfolio.
                    for (int i = 0; i < portfolios.size(); i++) {
                        String name = portfolios.get(i).getName();
                        if (!portfolioName.equalsIgnoreCase(name)) continue;
                        dupe = true;
                        break;
                    }
                    if (!dupe) {
                        ok = true;
                    } else {
                        Toast.makeText(PortfolioGroupEditorActivity.this, getString(R.string.portfolio_name_duplicate), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PortfolioGroupEditorActivity.this, getString(R.string.portfolio_name_needed), Toast.LENGTH_SHORT).show();
                }
                if (ok) {
                    PortfolioV2 portfolio = new PortfolioV2();
                    // The new portfolio is created with version 1 and appended at the end of the
                    // list.
                    portfolio.setVersion(1);
                    portfolio.setName(portfolioName);
                    portfolios.add(portfolio);
                    modified = true;
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
