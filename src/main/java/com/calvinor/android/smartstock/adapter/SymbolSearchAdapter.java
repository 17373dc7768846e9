/*
 * Lists search results as "name (code)", choosing one of four row layouts from two flags: the
 * edition reported by Edition.isInterEdition and whether rows are selectable. In selectable mode,
 * a row's CheckedTextView is checked when its position equals the hosting
 * PortfolioEditorActivity's selectedIndex. That means the context must be that activity. Outside
 * the inter edition, the code drops its market prefix and a flag image is chosen from the symbol
 * prefix.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.activity.PortfolioEditorActivity;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class SymbolSearchAdapter extends ArrayAdapter<SN> {

    private List<SN> items;
    private Context context;
    boolean selectable;

    public SymbolSearchAdapter(Context context, List<SN> items, boolean selectable) {
        super(context, 0, items);
        this.items = items;
        this.context = context;
        this.selectable = selectable;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The edition is checked on every call, but the layout is chosen only at inflation, so a
        // recycled view keeps the layout it was created with.
        boolean interEdition = Edition.isInterEdition(context);
        if(convertView == null){
            LayoutInflater vi =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(interEdition) {
                convertView = vi.inflate(
                        selectable ? R.layout.stock_search_item_with_check : R.layout.stock_search_item,
                        null);
            } else {
                convertView = vi.inflate(
                        selectable ? R.layout.symbol_item : R.layout.symbol_item2,
                        null);
            }
        }

        SN sn = items.get(position);
        // In the inter edition the full symbol is shown; otherwise MarketUtils strips the market
        // prefix before it goes in the parentheses.
        String suffixCode = (interEdition ? sn.symbol : MarketUtils.stripMarketPrefix(sn.symbol));
        if (sn != null) {
            if(selectable) {
                CheckedTextView title =
                        (CheckedTextView)convertView.findViewById(R.id.title);
                // The checked state is recomputed for each bind, so a recycled row does not keep a
                // stale check.
                title.setChecked(((PortfolioEditorActivity)this.context).selectedIndex == position);
                title.setText(sn.name + " (" + suffixCode + ")");
            } else {
                TextView title = (TextView) convertView.findViewById(R.id.title);
                title.setText(sn.name + " (" + suffixCode + ")");
            }
            boolean hk = sn.symbol.startsWith("HKG:") || sn.symbol.startsWith("INDEXHANGSENG:");
            if(!interEdition) {
                ImageView iv = (ImageView) convertView.findViewById(R.id.flag);
                // Cleared first so a recycled row does not keep another market's flag. A symbol
                // with none of the prefixes below shows no flag.
                iv.setImageBitmap(null);
                if (hk) {
                    iv.setImageDrawable(context.getResources().getDrawable(R.drawable.flag_hk));
                } else if (sn.symbol.startsWith("SHA:")) {
                    iv.setImageDrawable(context.getResources().getDrawable(R.drawable.flag_shanghai));
                } else if (sn.symbol.startsWith("SHE:")) {
                    iv.setImageDrawable(context.getResources().getDrawable(R.drawable.flag_shenzhen));
                }
            }
        }
        return convertView;
    }

}
