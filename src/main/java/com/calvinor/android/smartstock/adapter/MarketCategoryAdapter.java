/*
 * Binds a list of strings to list rows, each row a single text label inflated from one layout.
 * Views are recycled through a holder kept in the view tag. The pinned-header hook is empty, so
 * this adapter does no header setup. The activity supplies the layout inflater.
 */
package com.calvinor.android.smartstock.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.smartstock.fragment.MarketCenterCateFragment;
import com.calvinor.android.smartstock.utils.PinnedHeaderListView;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class MarketCategoryAdapter extends ArrayAdapter<String>
        implements PinnedHeaderListView.HeaderConfigurer {

    private List<String> items;
    private Activity activity;
    private MarketCenterCateFragment fragment;

    LayoutInflater inflater;

    public MarketCategoryAdapter(Activity activity, MarketCenterCateFragment fragment, List<String> items) {
        super(activity, 0, items);
        this.fragment = fragment;
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh view is inflated and given a holder; a recycled view already carries one in
        // its tag, which is read back below.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.two_list_1_item, null);
            CategoryViewHolder viewHolder = new CategoryViewHolder();
            viewHolder.labelText = (TextView)convertView.findViewById(R.id.item_text);
            convertView.setTag(viewHolder);
        }

        String label = items.get(position);
        CategoryViewHolder viewHolder = (CategoryViewHolder)convertView.getTag();
        // A null label sets no text, so a recycled row keeps the text it last showed.
        if(label != null) {
            viewHolder.labelText.setText(label);
        }
        return convertView;
    }

    /**
     * Nothing to configure: the header keeps whatever it was inflated with.
     */
    @Override
    public final void setupHeader(View header) {
    }

    static final class CategoryViewHolder {
        public TextView labelText;
    }

}
