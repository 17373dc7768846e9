/*
 * Renders each row as seven text cells, filled from entries 2 through 8 of a string list, and
 * gives every cell the width stored in the fragment's headerWidth. setupHeader applies that same
 * width to the seven header cells, so header and body columns line up when both run after
 * headerWidth is set. The second cell is colored by the sign of its percentage text, using the
 * activity's rise, fall and plain colors. Views are recycled through a holder that caches the
 * seven TextViews.
 */
package com.calvinor.android.smartstock.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.fragment.MarketCenterCateFragment;
import com.calvinor.android.smartstock.utils.PinnedHeaderListView;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class MarketTableAdapter extends ArrayAdapter<List<String>>
        implements PinnedHeaderListView.HeaderConfigurer {

    private List<List<String>> rows;
    private MarketCenterCateFragment fragment;
    private BaseActivity activity;
    LayoutInflater inflater;

    public MarketTableAdapter(Activity activity, MarketCenterCateFragment fragment, List<List<String>> rows) {
        super(activity, 0, rows);
        this.fragment = fragment;
        this.rows = rows;
        // Rise, fall and plain colors come from BaseActivity, so any other Activity type passed in
        // throws ClassCastException here.
        this.activity = (BaseActivity) activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.two_list_2_item, null);
            TableViewHolder viewHolder = new TableViewHolder();
            viewHolder.cells = new TextView[] {
                    (TextView) convertView.findViewById(R.id.t1),
                    (TextView) convertView.findViewById(R.id.t2),
                    (TextView) convertView.findViewById(R.id.t3),
                    (TextView) convertView.findViewById(R.id.t4),
                    (TextView) convertView.findViewById(R.id.t5),
                    (TextView) convertView.findViewById(R.id.t6),
                    (TextView) convertView.findViewById(R.id.t7)
            };
            convertView.setTag(viewHolder);
        }

        final List<String> row = rows.get(position);
        TableViewHolder viewHolder = (TableViewHolder) convertView.getTag();

        // Cells read indices i+2 for i from 0 to 6, up to index 8, so a row needs at least 9
        // entries. A shorter or null row writes no text, so a recycled view keeps its old text;
        // only the width step below runs.
        if (row != null && 9 <= row.size()) {
            for (int i = 0; i < 7; i++) {
                // Cell 1 shows entry 3, read as a percentage with one trailing character. For
                // "1.25%", the last character is dropped, "1.25" parses to 1.25 and the cell turns
                // to the rise color. A negative value gives the fall color, and zero stays plain.
                if(i == 1) {
                    // Reset to plain first so a recycled cell does not keep the previous row's
                    // color, and so text that fails to parse stays plain.
                    viewHolder.cells[i].setTextColor(activity.plainColor);
                    try {
                        String pctText = row.get(i + 2);
                        float pct = Float.parseFloat(pctText.substring(0, pctText.length() - 1));
                        if (pct > 0) {
                            viewHolder.cells[i].setTextColor(activity.getRiseColor());
                        }
                        if (pct < 0) {
                            viewHolder.cells[i].setTextColor(activity.getFallColor());
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
                viewHolder.cells[i].setText(row.get(i + 2));
            }
        }

        // Apply width of each cell
        for (TextView t : viewHolder.cells) {
            // Each cell takes the same width the header cells get in setupHeader, which keeps the
            // columns aligned.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)t.getLayoutParams();
            p.width = fragment.headerWidth;
            t.setLayoutParams(p);
        }
        return convertView;
    }

    @Override
    public final void setupHeader(View header) {
        // The header's cells use the row IDs t1..t7 with an "h" suffix and are looked up on every
        // call.
        TextView[] headerCells = { (TextView) header.findViewById(R.id.t1h),
                (TextView) header.findViewById(R.id.t2h),
                (TextView) header.findViewById(R.id.t3h),
                (TextView) header.findViewById(R.id.t4h),
                (TextView) header.findViewById(R.id.t5h),
                (TextView) header.findViewById(R.id.t6h),
                (TextView) header.findViewById(R.id.t7h) };

        // Apply width of each cell
        for (TextView t : headerCells) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)t.getLayoutParams();
            p.width = fragment.headerWidth;
            t.setLayoutParams(p);
        }
    }

    private static final class TableViewHolder {
        TextView[] cells;
    }
}
