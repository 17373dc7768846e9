/*
 * Renders a flat list that mixes group headers and market index rows, both carried by
 * GlobalMarketIndexWrapper. Header rows show the group name in list_header. Index rows show name,
 * value, margin and margin percentage. The margin texts are colored by the sign of the percentage,
 * using the rise, fall and plain colors of the hosting BaseActivity.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.model.GlobalMarketIndexWrapper;
import com.calvinor.android.smartstockcn.R;

import java.text.NumberFormat;
import java.util.List;

public final class GlobalMarketIndexAdapter extends ArrayAdapter<GlobalMarketIndexWrapper> {

    private List<GlobalMarketIndexWrapper> indexes;
    private BaseActivity activity;
    LayoutInflater inflater;

    public GlobalMarketIndexAdapter(final Context context, List<GlobalMarketIndexWrapper> indexes) {
        super(context, R.layout.global_market_index_item, indexes);

        this.indexes = indexes;
        // The cast requires the context to be a BaseActivity, since getView reads its colors.
        this.activity = (BaseActivity) context;
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        GlobalMarketIndexWrapper wrapper = indexes.get(position);
        if (wrapper == null) {
            // A null entry returns whatever view was passed in, unchanged.
            return convertView;
        }

        // list header
        if (wrapper.isGroup()) {
            // Each call inflates a new view and ignores convertView, so a recycled header can
            // never be reused as an index row, or the reverse.
            convertView = inflater.inflate(R.layout.list_header, null);
            TextView headerTitle = (TextView) convertView.findViewById(R.id.headerTitle);
            headerTitle.setText(wrapper.getGroup());
        }

        // list item
        else {
            convertView = inflater.inflate(R.layout.global_market_index_item, null);

            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            TextView valueView = (TextView) convertView.findViewById(R.id.value);
            TextView marginView = (TextView) convertView.findViewById(R.id.margin);
            TextView marginPctView = (TextView) convertView.findViewById(R.id.marginPct);

            // formatting
            NumberFormat valueFormat = NumberFormat.getNumberInstance();
            valueFormat.setMaximumFractionDigits(2);
            valueFormat.setGroupingUsed(false);
            
            NumberFormat marginFormat = NumberFormat.getNumberInstance();
            // Exactly two fraction digits: a margin of 1.5 formats as "1.50", and a percentage of
            // -0.237 as "-0.24", shown as "-0.24%".
            marginFormat.setMinimumFractionDigits(2);
            marginFormat.setMaximumFractionDigits(2);
            
            
            float value = wrapper.getIndex().getValue();
            float margin = wrapper.getIndex().getMargin();
            float marginPct = wrapper.getIndex().getMarginPercentage();

            // String.valueOf prints the float in Java's default form, so 1234.5f becomes "1234.5".
            String valueText = String.valueOf(value);
            String marginPctText = marginFormat.format(marginPct);
            String marginValue = marginFormat.format(margin);

            nameView.setText(wrapper.getIndex().getName().trim());
            valueView.setText(valueText.trim());
            marginView.setText(marginValue);
            marginPctView.setText(marginPctText + "%");

            // The color follows the sign of the percentage, not of the margin, and both margin
            // views always share it; zero uses plainColor.
            if (marginPct > 0) {
                marginView.setTextColor(activity.getRiseColor());
                marginPctView.setTextColor(activity.getRiseColor());
            } else if (marginPct < 0) {
                marginView.setTextColor(activity.getFallColor());
                marginPctView.setTextColor(activity.getFallColor());
            } else {
                marginView.setTextColor(activity.plainColor);
                marginPctView.setTextColor(activity.plainColor);
            }
        }

        return convertView;
    }
}
