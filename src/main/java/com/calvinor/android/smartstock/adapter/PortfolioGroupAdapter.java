/*
 * Lists the portfolios in the group editor, each labeled with its name and position count, with a
 * remove zone behind a confirmation dialog. On OK, a removal is refused with a toast while the
 * list holds one portfolio or fewer, so at least one always remains. Otherwise the portfolio
 * leaves the adapter through ArrayAdapter.remove, the PortfolioGroupEditorActivity is marked
 * modified, and its transactions are deleted from the store by portfolio name. The context must be
 * that activity, since both the cast and the flag depend on it.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.PortfolioGroupEditorActivity;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

public final class PortfolioGroupAdapter extends ArrayAdapter<PortfolioV2> {

    List<PortfolioV2> portfolios;

    Context context ;

    public PortfolioGroupAdapter(Context context, List<PortfolioV2> portfolios) {
        super(context, 0, portfolios);
        this.portfolios = portfolios;
        this.context = context ;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.portfolio_group_editor_item, parent, false);
        }

        TextView label = (TextView)convertView.findViewById(R.id.label);
        // Final so the confirm listener acts on the portfolio bound to this row at bind time, even
        // after the view is recycled.
        final PortfolioV2 portfolio = portfolios.get(position);
        List<PositionV2> positions = portfolio.getPositions();
        // A portfolio named Main with 3 positions reads "Main (3)", and one whose position list is
        // null reads "Main (0)".
        label.setText(portfolio.getName() + " (" + (positions != null ? positions.size() : 0) + ")");

        // remove
        LinearLayout removeZone = (LinearLayout)convertView.findViewById(R.id.removeZone);
        // A fresh listener is attached on every bind, so a reused row only ever removes the
        // portfolio it currently shows.
        removeZone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The size is checked when OK is pressed, not when the row is
                                // drawn, so it reflects removals made since. With a single
                                // portfolio left, only the toast appears and nothing changes.
                                if (portfolios.size() <= 1) {
                                    Toast.makeText(context,
                                            context.getString(R.string.can_not_remove_last_portfolio),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                else {
                                    List<String> invalidSymbols = new ArrayList<String>();
                                    // As in the label, a portfolio may have no position list.
                                    if (portfolio.getPositions() != null) {
                                        for(PositionV2 position : portfolio.getPositions()) {
                                            invalidSymbols.add(position.getSymbol());
                                        }
                                    }

                                    // The portfolio is removed from the adapter before its data is
                                    // deleted, and both steps use the object captured at bind
                                    // time.
                                    remove(portfolio);
                                    ((PortfolioGroupEditorActivity)context).modified = true;
                                    ((Application)context.getApplicationContext()).dataStore.transactionStore.deletePortfolio(portfolio.getName());

                                }

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                // Both buttons share one listener; Cancel hits the negative case, which does
                // nothing, and the dialog closes.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(String.format(context.getString(R.string.yousure_delete),
                        portfolio.getName()))
                        .setPositiveButton(R.string.ok, dcl)
                        .setNegativeButton(R.string.cancel, dcl).show();
            }
        });

        return convertView;
    }

}
