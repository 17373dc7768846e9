/*
 * Shows each watched symbol as a row with its name, its code without the market prefix, price,
 * change, change percent, a colored dot and an alarm marker. Quote values are not in the item
 * list. Each bind looks the symbol up in the application's watchlist quote map, and reads the
 * alarm flag from the application's data store. Five small oval drawables are built once in the
 * constructor and shared by every row. Rows are recycled through a holder, and each branch of
 * getView resets the texts and colors it uses so a reused view does not show stale values.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class StockQuoteAdapter extends ArrayAdapter<SN> {

    private List<SN> items;
    private BaseActivity activity;

    /**
     * Each dot is a 4x4 oval painted with one activity color; grayDot is the fallback when the
     * chosen color matches none of the others.
     */
    ShapeDrawable grayDot, upDot, downDot, stoppedDot, neutralDot;
    LayoutInflater inflater;

    public StockQuoteAdapter(BaseActivity activity, List<SN> items) {
        super(activity, 0, items);
        this.items = items;
        this.activity = activity;
        PreferenceManager.getDefaultSharedPreferences(activity);
        activity.getApplicationContext();

        grayDot = new ShapeDrawable(new OvalShape());
        grayDot.setIntrinsicWidth(4);
        grayDot.setIntrinsicHeight(4);
        grayDot.getPaint().setColor(activity.getResources().getColor(R.color.gray));

        upDot = new ShapeDrawable(new OvalShape());
        upDot.setIntrinsicWidth(4);
        upDot.setIntrinsicHeight(4);
        upDot.getPaint().setColor(activity.upColor);

        downDot = new ShapeDrawable(new OvalShape());
        downDot.setIntrinsicWidth(4);
        downDot.setIntrinsicHeight(4);
        downDot.getPaint().setColor(activity.downColor);

        stoppedDot = new ShapeDrawable(new OvalShape());
        stoppedDot.setIntrinsicWidth(4);
        stoppedDot.setIntrinsicHeight(4);
        stoppedDot.getPaint().setColor(activity.plainColor);

        neutralDot = new ShapeDrawable(new OvalShape());
        neutralDot.setIntrinsicWidth(4);
        neutralDot.setIntrinsicHeight(4);
        neutralDot.getPaint().setColor(activity.neutralColor);

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        StockViewHolder viewHolder;

        // A new view is inflated and its views are cached in the holder; a recycled view reads its
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.position_item, null);
            viewHolder = new StockViewHolder();

            viewHolder.idText = (TextView) convertView.findViewById(R.id.symbolId);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.symbolName);
            viewHolder.priceText = (TextView) convertView.findViewById(R.id.symbolPrice);
            viewHolder.marginText = (TextView) convertView.findViewById(R.id.symbolMargin);
            viewHolder.marginPctText = (TextView) convertView.findViewById(R.id.symbolMarginPct);
            viewHolder.indicatorView2 = (ImageView) convertView.findViewById(R.id.symbolIndicator2);
            viewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.symbolIndicator);
            viewHolder.alarmView = convertView.findViewById(R.id.alarm);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (StockViewHolder) convertView.getTag();
        }

        // A null entry returns the view unchanged, so a recycled row keeps its old content.
        SN sn = items.get(position);
        if (sn != null) {
            Application app = (Application)activity.getApplicationContext();
            String symbol = sn.symbol;
            viewHolder.nameText.setText(sn.name);
            viewHolder.idText.setText(MarketUtils.stripMarketPrefix(symbol));
            int upcolor = activity.getRiseColor();
            int downcolor = activity.getFallColor();
            int plaincolor = activity.plainColor;

            // Made visible on every bind, since all three branches below only change its text and
            // color.
            viewHolder.marginPctText.setVisibility(View.VISIBLE);
            // The quote map is keyed by the full symbol including its market prefix, while idText
            // shows the stripped form.
            SimpleQuote sq = app.watchlist.getQuotes().getItems().get(symbol);
            if(sq != null) {
                // For a stopped quote, if getyPrice() is positive the margin field shows the
                // status string and the price field shows that price; otherwise both are blank.
                // The percent field is always blanked and the dot is stoppedDot.
                if(sq.stopped()) {
                    viewHolder.priceText.setText("");
                    if(sq.getyPrice() > 0) {
                        viewHolder.marginText.setText(activity.getString(R.string.status_tp));
                        viewHolder.priceText.setText(sq.getFormattedYPrice());
                    } else {
                        viewHolder.marginText.setText("");
                    }
                    viewHolder.marginPctText.setText("");
                    viewHolder.marginText.setTextColor(plaincolor);
                    viewHolder.marginPctText.setTextColor(plaincolor);
                    viewHolder.indicatorView.setImageDrawable(stoppedDot);
                } else {
                    viewHolder.priceText.setText(sq.getFormattedPrice());
                    viewHolder.marginText.setText(sq.getFormattedMargin());
                    viewHolder.marginPctText.setText("(" + sq.getFormattedMarginPct() + ")");

                    // color follows the same sign test as the text colors and then picks the dot.
                    // For example, a margin of 0.35 gives upcolor, and a margin of 0 stays
                    // plaincolor.
                    int color = plaincolor;
                    double margin = sq.getMargin();
                    if(margin > 0) {
                        color = upcolor;
                        viewHolder.marginText.setTextColor(upcolor);
                        viewHolder.marginPctText.setTextColor(upcolor);
                    } else if(margin < 0) {
                        color = downcolor;
                        viewHolder.marginText.setTextColor(downcolor);
                        viewHolder.marginPctText.setTextColor(downcolor);
                    } else {
                        viewHolder.marginText.setTextColor(plaincolor);
                        viewHolder.marginPctText.setTextColor(plaincolor);
                    }

                    // The dot is chosen by comparing the chosen rise/fall color against
                    // activity.upColor and downColor, so if getRiseColor differs from upColor the
                    // dot falls through to a later match or to grayDot.
                    viewHolder.indicatorView.setImageDrawable(
                            color == activity.upColor ? upDot :
                                    color == activity.downColor ? downDot :
                                            color == activity.plainColor ? stoppedDot :
                                                    color == activity.neutralColor ? neutralDot : grayDot);
                }
            } else {
                // With no quote for the symbol, the dot is cleared and all value texts are
                // blanked.
                viewHolder.indicatorView.setImageDrawable(null);
                viewHolder.priceText.setText("");
                viewHolder.marginText.setText("");
                viewHolder.marginPctText.setText("");
                viewHolder.marginText.setTextColor(plaincolor);
                viewHolder.marginPctText.setTextColor(plaincolor);
            }
            // Checked on every bind, even when there is no quote. GONE also removes the marker's
            // space from the layout.
            viewHolder.alarmView.setVisibility(app.dataStore.hasAlarm(sn.symbol) ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }
    /**
     * Caches the views found once per inflated row, so a recycled row needs no findViewById calls.
     */
    static final class StockViewHolder {
        TextView idText;
        TextView nameText;
        TextView marginText;
        TextView marginPctText;
        TextView priceText;
        ImageView indicatorView;
        ImageView indicatorView2;
        View alarmView;
    }

}
