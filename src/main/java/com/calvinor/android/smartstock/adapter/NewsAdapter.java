/*
 * Shows news items as title-and-date rows from news_item. Each row's two text views are cached in
 * a NewsViewHolder stored as the view's tag, so recycled rows skip findViewById.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.smartstock.model.NewsItem;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class NewsAdapter extends ArrayAdapter<NewsItem> {

    List<NewsItem> items;
    Context context;
    LayoutInflater inflater;

    public NewsAdapter(final Context context, final List<NewsItem> items) {
        super(context, 0, items);

        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        NewsViewHolder holder;
        if (null == convertView) {
            // A holder is created only with a newly inflated view; a recycled view must carry one
            // as its tag, as set here.
            convertView = inflater.inflate(R.layout.news_item, null);
            holder = new NewsViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.title);
            holder.dateView = (TextView)convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (NewsViewHolder)convertView.getTag();
        }

        NewsItem item = items.get(position);
        
        if(item == null) {
            // A null item leaves the recycled row's old text in place.
            return convertView;
        }
        
        holder.titleView.setText(item.getTitle());
        
        String date = item.getDate();
        // Cleared first so that a null date does not leave the previous row's date.
        holder.dateView.setText("");
        
        if(date!= null) {
            holder.dateView.setText(date);
        }
        
        // Null or empty dates hide the view; the else branch restores it on a recycled row that
        // had hidden it.
        if(TextUtils.isEmpty(date)) {
            holder.dateView.setVisibility(View.GONE);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
    
    /**
     * One per row view; its fields are filled once, at inflation.
     */
    static final class NewsViewHolder {
        TextView titleView;
        TextView dateView;
    }

}
