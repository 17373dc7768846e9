/*
 * Shows market news as numbered rows from market_news_item, with a view holder per row view. Each
 * row gets a 1-based index badge whose background alternates between two drawables loaded once in
 * the constructor. The date is hidden when empty, and so is the HTML description.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.smartstock.model.NewsItem;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class NewsListAdapter extends ArrayAdapter<NewsItem> {

    private List<NewsItem> items;
    private Context context;
    LayoutInflater inflater;
    Drawable oddBackground;
    Drawable evenBackground;

    public NewsListAdapter(final Context context, final List<NewsItem> items) {
        super(context, 0, items);

        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both drawables are loaded once, and the same instances are set on every badge of their
        // parity.
        this.oddBackground = context.getResources().getDrawable(R.drawable.newsitemicon);
        this.evenBackground = context.getResources().getDrawable(R.drawable.newsitemicon2);
        
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        NewsListViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.market_news_item, null);
            holder = new NewsListViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.title);
            holder.indexView = (TextView)convertView.findViewById(R.id.index);
            holder.dateView = (TextView)convertView.findViewById(R.id.date);
            holder.descView = (TextView)convertView.findViewById(R.id.desc);
            convertView.setTag(holder);
        } else {
            holder = (NewsListViewHolder)convertView.getTag();
        }

        NewsItem item = items.get(position);
        // A null item returns the row showing whatever it showed before.
        if(item == null) {
            return convertView;
        }
        
        holder.titleView.setText(item.getTitle());
        // The badge shows the 1-based position: position 0 reads "1".
        holder.indexView.setText("" + (position+1));
        String date = item.getDate();
        // Null becomes an empty string, so the emptiness check below hides the date.
        date = date == null ? "" : date;
        
        holder.dateView.setText("");
        
        if(date!= null) {
            holder.dateView.setText(date);
        }
        
        if(TextUtils.isEmpty(date)) {
            holder.dateView.setVisibility(View.GONE);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
        }
        
        // odd even background
        if(position % 2 == 1) {
            holder.indexView.setBackgroundDrawable(oddBackground);
        } else {
            holder.indexView.setBackgroundDrawable(evenBackground);
        }
        
        if(!TextUtils.isEmpty(item.getDescription())) {
            // Html.fromHtml turns the description's markup into styled text instead of showing the
            // tags.
            holder.descView.setText(Html.fromHtml(item.getDescription()));
            holder.descView.setVisibility(View.VISIBLE);
        } else {
            // A recycled row keeps its old description text, but it is not visible while GONE.
            holder.descView.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    static final class NewsListViewHolder {
        TextView titleView;
        TextView indexView;
        TextView dateView;
        TextView descView;
    }

}
