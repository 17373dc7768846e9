/*
 * Shows a portfolio's positions in the editor, one row per position with its name and a remove
 * zone. Tapping the zone opens a confirmation dialog. On OK, the row's position is removed through
 * ArrayAdapter.remove, the hosting PortfolioEditorActivity is flagged as changed, and the symbol's
 * transactions are deleted from the store under the name of the public portfolio field. The
 * context must therefore be a PortfolioEditorActivity, and portfolio must be set before any
 * removal is confirmed.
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

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.PortfolioEditorActivity;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class PortfolioEditorPositionAdapter extends ArrayAdapter<PositionV2> {

    private List<PositionV2> positions;

    private Context context;

    /**
     * Read only when a removal is confirmed, to name the portfolio whose transactions for the
     * symbol are deleted; a null value here makes that step throw.
     */
    public PortfolioV2 portfolio;

    public PortfolioEditorPositionAdapter(Context context, List<PositionV2> positions) {
        super(context, 0, positions);
        this.positions = positions;
        this.context = context;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.position_editor_item, parent, false);
        }

        TextView label = (TextView)convertView.findViewById(R.id.label);
        // Final so the dialog listener captures the position bound at this moment, not whatever
        // the recycled row shows later.
        final PositionV2 item = positions.get(position);
        label.setText(item.getName());

        // remove
        LinearLayout removeZone = (LinearLayout)convertView.findViewById(R.id.removeZone);
        // The listener is replaced on every bind, so a reused row never deletes the position it
        // showed before.
        removeZone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // ArrayAdapter.remove takes the item out of the adapter's list,
                                // and the row disappears on the next redraw.
                                remove(item);

                                String symbol = item.getSymbol();

                                ((PortfolioEditorActivity)context).positionsChanged = true;

                                // The deletion in the store is keyed by portfolio name and symbol,
                                // so other portfolios holding the same symbol keep their
                                // transactions.
                                Application app = (Application)context.getApplicationContext();
                                app.dataStore.transactionStore.deleteSymbol(portfolio.getName(), symbol);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The confirmation text is the yousure_delete format string filled with the
                // position's display name.
                builder.setMessage(String.format(context.getString(R.string.yousure_delete),
                        item.getName()))
                        .setPositiveButton(R.string.ok, dcl)
                        .setNegativeButton(R.string.cancel, dcl).show();
            }
        });

        return convertView;
    }

}
