/*
 * Builds the launcher list from LauncherItem entries, drawing three kinds of row from the single
 * launcher_item layout. Each row shows one of the layout's header, symbol or menu sub-layouts and
 * hides the other two. Symbol rows take price and change from the application's watchlist quotes
 * and their alarm flag from the data store, and the first rows get a small colored dot. Menu rows
 * pick their icon by fixed list positions 3 to 10, so item order and these positions must match.
 * The background preference and the loaded stocks are read once, in the constructor.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import com.calvinor.android.smartstock.activity.Launcher;
import com.calvinor.android.smartstock.model.LauncherItem;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class LauncherAdapter extends ArrayAdapter<LauncherItem> {

    private List<LauncherItem> items;
    private BaseActivity activity;
    LayoutInflater inflater;
    /**
     * Background theme from preferences; 0 selects the colored dots, and any other value selects
     * the dark-theme dot colors.
     */
    private int background;
    /**
     * Loaded once by the constructor; only its size is used, to decide whether position 2 gets a
     * dot.
     */
    List<SN> symbols;

    public LauncherAdapter(final BaseActivity activity, final List<LauncherItem> items) {
        super(activity, 0, items);

        this.items = items;
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference is stored as a string; Integer.parseInt throws NumberFormatException if
        // it is not a whole number, and the default "0" applies when it is absent.
        this.background = Integer.parseInt(prefs.getString("BACKGROUND", "0"));
        
        this.symbols = MarketUtils.loadStocks(activity);
    }

    @Override
    public void notifyDataSetChanged() {
        // Delegates unchanged to ArrayAdapter; the symbols and background fields are not reloaded.
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (null == convertView) {
            // A recycled row may have shown another kind of item, so every branch below sets the
            // visibility of all three sub-layouts.
            convertView = inflater.inflate(R.layout.launcher_item, null);
        }

        LauncherItem item = items.get(position);
        if(item == null) {
            // A null item leaves the row as it was.
            return convertView;
        }
        
        if(item.isHeader()) {
            convertView.findViewById(R.id.itemLayout).setVisibility(View.GONE);
            convertView.findViewById(R.id.symbolLayout).setVisibility(View.GONE);
            convertView.findViewById(R.id.headerLayout).setVisibility(View.VISIBLE);
            TextView headerTitle = (TextView)convertView.findViewById(R.id.headerTitle);
            TextView headerSubTitle = (TextView)convertView.findViewById(R.id.headerSubTitle);
            headerTitle.setText(item.getTitle());
            headerSubTitle.setText(item.getSubTitle());
        }
        
        else if(item.isSymbol()) {
            convertView.findViewById(R.id.symbolLayout).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.itemLayout).setVisibility(View.GONE);
            convertView.findViewById(R.id.headerLayout).setVisibility(View.GONE);
            
            TextView symbolNameView = (TextView)convertView.findViewById(R.id.symbolName);
            TextView symbolPriceView = (TextView)convertView.findViewById(R.id.symbolPrice);
            TextView symbolMarginView = (TextView)convertView.findViewById(R.id.symbolMargin);
            TextView symbolMarginPctView = (TextView)convertView.findViewById(R.id.symbolMarginPct);
            final ImageView indicator = (ImageView)convertView.findViewById(R.id.symbolIndicator);
            
            // Both the alarm lookup and the quote lookup key on this id.
            String symbolId = item.getSymbolId();
            String symbolName = item.getSymbolName();
            
            
            symbolNameView.setText(symbolName);
            
            // These casts require the activity to be a Launcher whose application is this app's
            // Application.
            Application app = (Application)((Launcher)activity).getApplication();
            boolean hasAlarm = app.dataStore.hasAlarm(symbolId);
            final View alarmView = convertView.findViewById(R.id.alarm);
            // INVISIBLE rather than GONE keeps the space the alarm icon takes in the layout.
            alarmView.setVisibility(hasAlarm ? View.VISIBLE : View.INVISIBLE);
            
            
            // Cleared first so that a recycled row at a position without a dot does not keep an
            // old one.
            indicator.setImageDrawable(null);
            
            // Dots go by list position, not by item: 4x4 ovals in blue, red and orange on
            // background 0, or dot1_black, dot2_black and dot3_black otherwise.
            if(position == 0) {
                ShapeDrawable sd = new ShapeDrawable(new OvalShape());
                sd.setIntrinsicWidth(4);
                sd.setIntrinsicHeight(4);
                if(background == 0) {
                    sd.getPaint().setColor(activity.getResources().getColor(R.color.blue));
                } else {
                    sd.getPaint().setColor(activity.getResources().getColor(R.color.dot1_black));
                }
                indicator.setImageDrawable(sd);
            } else if(position == 1) {
                ShapeDrawable sd = new ShapeDrawable(new OvalShape());
                sd.setIntrinsicWidth(4);
                sd.setIntrinsicHeight(4);
                if(background == 0) {
                    sd.getPaint().setColor(activity.getResources().getColor(R.color.red));
                } else {
                    sd.getPaint().setColor(activity.getResources().getColor(R.color.dot2_black));
                }
                indicator.setImageDrawable(sd);
            } else if(position == 2 && symbols.size() < 4) {
                ShapeDrawable sd = new ShapeDrawable(new OvalShape());
                sd.setIntrinsicWidth(4);
                sd.setIntrinsicHeight(4);
                if(background == 0) {
                    sd.getPaint().setColor(activity.getResources().getColor(R.color.orange));
                } else {
                    sd.getPaint().setColor(activity.getResources().getColor(R.color.dot3_black));
                }
                indicator.setImageDrawable(sd);
            }
            
            // get colors for price and percentage changes
            final int riseColor = activity.getRiseColor();
            final int fallColor = activity.getFallColor();
            final int plainColor = activity.plainColor;

            // The quote is looked up by the item's symbol id in the watchlist held by the
            // application.
            SimpleQuote quote = ((Application) ((Launcher) this.activity).getApplication()).watchlist
                    .getQuotes().getItems().get(symbolId);

            if (quote != null) {
                symbolPriceView.setText(quote.getFormattedPrice());
                symbolMarginView.setText(quote.getFormattedMargin());
                // The percentage is wrapped in parentheses, so if getFormattedMarginPct returns
                // "1.20%", the row shows "(1.20%)".
                symbolMarginPctView.setText("(" + quote.getFormattedMarginPct() + ")");

                // Color follows the sign of the raw margin: rise above zero, fall below, plain at
                // zero.
                if (quote.getMargin() > 0) {
                    symbolMarginView.setTextColor(riseColor);
                    symbolMarginPctView.setTextColor(riseColor);
                } else if (quote.getMargin() < 0) {
                    symbolMarginView.setTextColor(fallColor);
                    symbolMarginPctView.setTextColor(fallColor);
                } else {
                    symbolMarginView.setTextColor(plainColor);
                    symbolMarginPctView.setTextColor(plainColor);
                }
            } else {
                // Without a quote, all three texts are cleared and the colors reset, so a recycled
                // row does not show another symbol's figures.
                symbolPriceView.setText("");
                symbolMarginView.setText("");
                symbolMarginPctView.setText("");
                symbolMarginView.setTextColor(plainColor);
                symbolMarginPctView.setTextColor(plainColor);
            }
            
            

        } else {
            convertView.findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.symbolLayout).setVisibility(View.GONE);
            convertView.findViewById(R.id.headerLayout).setVisibility(View.GONE);
            
            TextView titleTextView = (TextView) convertView
                    .findViewById(R.id.title);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.itemIcon);
            // Positions other than 3 through 10 keep a null icon, which also clears any icon left
            // on a recycled row.
            Drawable icon = null;

            if (position == 3) {
                icon = activity.getResources().getDrawable(R.drawable.ic_list_portfolio);
            }

            if (position == 4) {
                icon = activity.getResources().getDrawable(R.drawable.ic_list_market);
            }
            
            if (position == 5) {
                icon = activity.getResources().getDrawable(R.drawable.ic_list_news);
            }
            
            if (position == 6) {
                icon = activity.getResources().getDrawable(R.drawable.ic_list_top10);
            }
            
            if (position == 7) {
                icon = activity.getResources().getDrawable(R.drawable.ic_list_fund);
            }
            
            if (position == 8) {
                icon = activity.getResources().getDrawable(R.drawable.ic_list_world);
            }
            
            if (position == 9) {
                icon = activity.getResources().getDrawable(R.drawable.ic_list_currency);
            }
            
            if (position == 10) {
                icon = activity.getResources().getDrawable(R.drawable.ic_list_preferences);
            }
            
            iconView.setImageDrawable(icon);
            String title = item.getTitle();
            item.getSubTitle();
            // A null title is shown as an empty string.
            String titleString = title == null ? "" : title;
            titleTextView.setText(titleString);
        }
        
        return convertView;
    }
}
