/*
 * Preference whose dialog lists every position of every portfolio, grouped under one header per
 * portfolio, and lets the user pick one. The constructor reads the portfolios once from the
 * application's data store. From them it builds both the grouped adapter and a flat items list in
 * which each portfolio is followed by its positions. A dialog click only stores the picked row
 * index, and getValue turns that index into "name (symbol)" text.
 */
package com.calvinor.android.smartstock.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;

import java.util.ArrayList;
import java.util.List;

public class SymbolPickerPreference extends ListPreference {

    /**
     * Row of the pick; -1 means nothing is picked, which also opens the dialog with no row
     * checked.
     */
    int selectedIndex = -1;

    List<String> names = new ArrayList<String>();
    /**
     * Flat list: portfolio A with positions x and y, then portfolio B with z, gives [A, x, y, B,
     * z], while names holds only x, y, z.
     */
    List<Object> items = new ArrayList<Object>();

    LayoutInflater inflater;

    CompositeAdapter adapter;

    Context context;

    public SymbolPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);
        adapter = new CompositeAdapter(this.context);

        Application application = (Application) this.context.getApplicationContext();

        List<PortfolioV2> ps = application.dataStore.getPortfolios();
        for (PortfolioV2 p : ps) {

            items.add(p);

            List<String> pos = new ArrayList<String>();
            for (PositionV2 sp : p.getPositions()) {
                items.add(sp);
                names.add(sp.getName());
                pos.add(sp.getName());
            }

            ArrayAdapter<String> positionAdapter = new ArrayAdapter<String>(this.context,
                    android.R.layout.select_dialog_singlechoice, pos);
            String name = p.getName();
            // Each portfolio name becomes a section header, mapped to an adapter of its position
            // names shown as single-choice rows.
            adapter.headerAdapter.add(name);
            adapter.sections.put(name, positionAdapter);
        }
    }

    @Override
    public String getValue() {
        String value = "";
        if (null != items) {
            // The item id the adapter reports for the picked row is used as an index into items;
            // if that slot holds a portfolio rather than a position, the value stays empty.
            Object obj = items.get((int) adapter.getItemId(selectedIndex));
            if (obj != null && obj instanceof PositionV2) {
                // Any exception while reading the name or symbol is swallowed and leaves an empty
                // value.
                try {
                    value = ((PositionV2) obj).getName() + " (" + ((PositionV2) obj).getSymbol() + ")";
                } catch (Exception e) {

                }
            }

            return value;
        } else {
            value = super.getValue();
        }
        return value;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // Only remembers the row; getValue derives the value from it later.
                selectedIndex = which;
            }
        });
    }

}
