/*
 * Renders a portfolio's positions as rows with symbol, name, price, daily change and, when a
 * holding exists, earnings, each colored by sign. Rows look up the symbol's quote in the
 * application's watchlist. A halted quote shows yesterday's price with a status label, and a
 * missing quote blanks the row. Both notify methods also refresh a summary bar attached through
 * bindSummaryViews. In the international edition it shows one cost and earnings pair; otherwise it
 * shows Hong Kong dollar and yuan totals split by symbol prefix. The "today" check box switches
 * todayMode, which feeds PositionHold.calculate and hides percentages.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionHold;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstockcn.R;

import java.text.DecimalFormat;
import java.util.List;

public class PositionListAdapter extends ArrayAdapter<PositionV2> {

    /**
     * Grouped, at most two decimals: 12345.678 formats as "12,345.68" and 50.0 as "50".
     */
    static transient DecimalFormat priceFormat = new DecimalFormat("###,###.##");

    /**
     * Grouped, at most one decimal: 1234.56 formats as "1,234.6".
     */
    static transient DecimalFormat summaryFormat = new DecimalFormat("###,###.#");

    private List<PositionV2> positions;

    private BaseActivity activity;

    /**
     * Small oval dots in gray, rise, neutral, fall and plain colors, built once in the constructor
     * and reused as the row's indicator image.
     */
    ShapeDrawable grayDot;

    ShapeDrawable upDot;

    ShapeDrawable neutralDot;

    ShapeDrawable downDot;

    ShapeDrawable zeroDot;

    LayoutInflater inflater;

    String earnLabel;

    String lossLabel;

    public PortfolioV2 portfolio;

    public PositionListAdapter(BaseActivity activity, List<PositionV2> positions) {
        super(activity, 0, positions);
        this.positions = positions;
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

        neutralDot = new ShapeDrawable(new OvalShape());
        neutralDot.setIntrinsicWidth(4);
        neutralDot.setIntrinsicHeight(4);
        neutralDot.getPaint().setColor(activity.neutralColor);

        downDot = new ShapeDrawable(new OvalShape());
        downDot.setIntrinsicWidth(4);
        downDot.setIntrinsicHeight(4);
        downDot.getPaint().setColor(activity.downColor);

        zeroDot = new ShapeDrawable(new OvalShape());
        zeroDot.setIntrinsicWidth(4);
        zeroDot.setIntrinsicHeight(4);
        zeroDot.getPaint().setColor(activity.plainColor);

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        earnLabel = activity.getString(R.string.earn);
        lossLabel = activity.getString(R.string.loss);
    }

    /**
     * Caches a row's child views in the view's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static final class ViewHolder {
        TextView earnText;
        TextView symbolIdText;
        TextView symbolNameText;
        TextView priceText;
        TextView marginText;
        TextView marginPctText;
        ImageView indicatorImage;
        ImageView indicator2Image ;
        View alarmView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.position_item, null);

            holder = new ViewHolder();
            holder.earnText = (TextView) convertView.findViewById(R.id.earn);

            holder.symbolIdText = (TextView) convertView
                    .findViewById(R.id.symbolId);
            holder.symbolNameText = (TextView) convertView
                    .findViewById(R.id.symbolName);
            holder.priceText = (TextView) convertView
                    .findViewById(R.id.symbolPrice);
            holder.marginText = (TextView) convertView
                    .findViewById(R.id.symbolMargin);
            holder.marginPctText = (TextView) convertView
                    .findViewById(R.id.symbolMarginPct);
            holder.indicator2Image = (ImageView) convertView
                    .findViewById(R.id.symbolIndicator2);
            holder.indicatorImage = (ImageView) convertView
                    .findViewById(R.id.symbolIndicator);
            holder.alarmView = convertView.findViewById(R.id.alarm);

            convertView.setTag(holder);
        } else {
            // A recycled row still carries the holder set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        final PositionV2 e = positions.get(position);
        if (e != null) {
            Application app = (Application) activity.getApplicationContext();

            final String symbol = e.getSymbol();
            // Symbols prefixed "HKG:" or "INDEXHANGSENG:" count as Hong Kong. The second indicator
            // shows for them only in the international edition, and INVISIBLE keeps its space in
            // the layout.
            boolean isHk = symbol.startsWith("HKG:") || symbol.startsWith("INDEXHANGSENG:");
            holder.indicator2Image.setVisibility(isHk && Edition.isInterEdition(activity) ? View.VISIBLE : View.INVISIBLE);

            holder.symbolNameText.setText(e.getName());
            holder.symbolIdText.setText(MarketUtils.stripMarketPrefix(symbol));
            // Cleared up front so a recycled row never shows the previous position's earnings.
            holder.earnText.setText("");

            int upColor = activity.getRiseColor();
            int downColor = activity.getFallColor();
            int zero = activity.plainColor;
            // The change color starts as plain and only becomes the rise or fall color when the
            // quote's margin is nonzero.
            int color = zero;

            holder.marginPctText.setVisibility(View.VISIBLE);

            // Quotes are keyed by the full symbol including its market prefix.
            SimpleQuote quote = app.watchlist.getQuotes().getItems().get(symbol);

            if (quote != null) {
                // A halted quote has no live change. Price and status label appear only when
                // yesterday's price is positive, and the change fields stay blank.
                if (quote.stopped()) {
                    holder.priceText.setText("");

                    if (quote.getyPrice() > 0) {
                        holder.marginText.setText(activity.getString(R.string.status_tp));
                        holder.priceText.setText(quote.getFormattedYPrice());
                    }
                    else {
                        holder.marginText.setText("");
                    }

                    holder.marginPctText.setText("");

                    if (quote.getyPrice() > 0) {
                        PositionHold hold = e.getPositionHold() ;
                        // In today mode a halted position shows no earnings at all, while outside
                        // it the holding's result is computed from the halted quote.
                        if (hold != null && !todayMode) {
                            holder.earnText.setVisibility(View.VISIBLE);

                            double earnings = hold.calculate(quote, todayMode);
                            String earnText = buildEarningText(quote, symbol, hold, earnings);
                            holder.earnText.setText(earnText);

                            // Earnings above zero take the rise color, below zero the fall color,
                            // and exactly zero the plain color.
                            if (earnings > 0)
                                holder.earnText.setTextColor(upColor);
                            else if (earnings < 0)
                                holder.earnText.setTextColor(downColor);
                            else
                                holder.earnText.setTextColor(activity.plainColor);
                        }
                        else {
                            holder.earnText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        holder.earnText.setVisibility(View.GONE);
                    }
                    holder.marginText.setTextColor(zero);
                    holder.marginPctText.setTextColor(zero);

                    // Halted rows always get the plain dot, whatever their last change.
                    holder.indicatorImage.setImageDrawable(zeroDot);
                }
                else {
                    holder.priceText.setText(quote.getFormattedPrice());
                    holder.marginText.setText(quote.getFormattedMargin());
                    holder.marginPctText.setText("(" + quote.getFormattedMarginPct() + ")");

                    // Live quote: earnings show whenever a holding exists, in both modes, since
                    // calculate receives todayMode.
                    PositionHold hold = e.getPositionHold() ;
                    if (hold != null) {
                        holder.earnText.setVisibility(View.VISIBLE);
                        double earnings = hold.calculate(quote, todayMode);
                        String earnText = buildEarningText(quote, symbol, hold, earnings);
                        holder.earnText.setText(earnText);

                        if (earnings > 0)
                            holder.earnText.setTextColor(upColor);
                        else if (earnings < 0)
                            holder.earnText.setTextColor(downColor);
                        else
                            holder.earnText.setTextColor(activity.plainColor);
                    } else {
                        holder.earnText.setVisibility(View.GONE);
                    }

                    double margin = quote.getMargin();

                    // The sign of the day's margin colors both change fields and picks the dot
                    // below; a margin of 0 keeps them plain.
                    if (margin > 0) {
                        color = upColor;
                        holder.marginText.setTextColor(upColor);
                        holder.marginPctText.setTextColor(upColor);
                    } else if (margin < 0) {
                        color = downColor;
                        holder.marginText.setTextColor(downColor);
                        holder.marginPctText.setTextColor(downColor);
                    } else {
                        holder.marginText.setTextColor(zero);
                        holder.marginPctText.setTextColor(zero);
                    }

                    // color is compared with activity.upColor and downColor, while it was set from
                    // getRiseColor and getFallColor; only when they match does the row get the
                    // colored dot, otherwise it falls to the later branches.
                    if (color == activity.upColor)
                        holder.indicatorImage.setImageDrawable(upDot);
                    else if (color == activity.downColor)
                        holder.indicatorImage.setImageDrawable(downDot);
                    else if (color == activity.plainColor)
                        holder.indicatorImage.setImageDrawable(zeroDot);
                    else if (color == activity.neutralColor)
                        holder.indicatorImage.setImageDrawable(neutralDot);
                    else
                        holder.indicatorImage.setImageDrawable(grayDot);
                }
            } else {

                // No quote yet: every quote-driven field is cleared and the indicator removed, so
                // stale values from a recycled row never show.
                holder.indicatorImage.setImageDrawable(null);
                holder.priceText.setText("");
                holder.marginText.setText("");
                holder.marginPctText.setText("");
                holder.marginText.setTextColor(zero);
                holder.marginPctText.setTextColor(zero);
                holder.earnText.setVisibility(View.GONE);
            }

            // The alarm marker follows the data store for this symbol and is re-evaluated on every
            // bind.
            holder.alarmView.setVisibility(app.dataStore.hasAlarm(e.getSymbol()) ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    /**
     * Set by the check box wired in bindSummaryViews; passed to every PositionHold.calculate call
     * and used to hide the percentage.
     */
    boolean todayMode;

    /**
     * Formats a row's earnings as label, currency sign, amount and optional percentage. With cost
     * 1000, earnings 50, a positive average price, today mode off and symbol "SHA:600000", the
     * result is the earn label, then "¥50 (5%)". Earnings that are not above zero take the loss
     * label.
     */
    private String buildEarningText(SimpleQuote q, String symbol, PositionHold hold, double earnings) {
        double basis = hold.getCost();

        // Cost and earnings are both divided by 100 for gbx quotes, so the amount shrinks while
        // the percentage stays the same.
        if (q != null && q.gbx()) {
            basis /= 100;
            earnings /= 100;
        }

        // no percentage in today mode or without an average price
        boolean hidePercent = todayMode || hold.getAvgPrice() <= 0;

        // The absolute value is taken because the sign is already carried by the earn or loss
        // label.
        double pct = Math.abs(earnings / basis * 100);

        String currencySymbol = "" ;
        // "SHA:" and "SHE:" symbols get the yuan sign, Hong Kong symbols get "$", and any other
        // prefix gets none.
        if (symbol != null) {
            if (symbol.startsWith("SHA:") || symbol.startsWith("SHE:")) {
                currencySymbol = "\u00a5" ;
            }
            else if (symbol.startsWith("HKG:") || symbol.startsWith("INDEXHANGSENG:")) {
                currencySymbol = "$" ;
            }
        }

        return (earnings > 0 ? earnLabel : lossLabel) + " "
                + currencySymbol + priceFormat.format(Math.abs(earnings))
                + (hidePercent ? "" : (" (" + priceFormat.format(pct) + "%)"));
    }

    /**
     * The summary views are assigned only by bindSummaryViews; until then they are null and both
     * summary updates do nothing.
     */
    TextView hkdView;

    TextView cnyView;

    CheckBox todayCheck;

    /**
     * Sums earnings per currency over holdings that have a quote. Halted quotes count only when
     * yesterday's price is positive, matching what the rows show. Every symbol that is not a Hong
     * Kong one goes to the yuan total. For example, a Hong Kong holding earning 120.5 and a
     * Shanghai one losing 30 show "$120.5" in the rise color and "¥-30" in the fall color.
     */
    private void updateTotals() {
        if (hkdView != null) {
            double hkdTotal = 0;
            double cnyTotal = 0;

            Application app = (Application) activity.getApplicationContext();

            boolean hasHkd = false;
            boolean hasCny = false;

            for(PositionV2 e : positions) {
                PositionHold hold = e.getPositionHold() ;
                String symbol = e.getSymbol();

                if (hold != null) {
                    SimpleQuote quote = app.watchlist.getQuotes()
                            .getItems().get(symbol);
                    if (quote != null) {
                        if (quote.stopped()) {
                            if (quote.getyPrice() > 0) {
                                double earning = hold.calculate(quote, todayMode) ;

                                boolean isHk = symbol.startsWith("HKG:") || symbol.startsWith("INDEXHANGSENG:");
                                if (isHk) {
                                    hkdTotal += earning;
                                    hasHkd = true;
                                } else {
                                    cnyTotal += earning;
                                    hasCny = true;
                                }
                            }
                        }
                        else {
                            double earning = hold.calculate(quote, todayMode) ;

                            boolean isHk = symbol.startsWith("HKG:") || symbol.startsWith("INDEXHANGSENG:");
                            if (isHk) {
                                hkdTotal += earning;
                                hasHkd = true;
                            } else {
                                cnyTotal += earning;
                                hasCny = true;
                            }
                        }
                    }
                }
            }

            int upColor = activity.getRiseColor();
            int downColor = activity.getFallColor();
            int zero = activity.plainColor;

            // The summary container, the parent of hkdView, is hidden when no holding has a usable
            // quote.
            if (hasHkd || hasCny) {
                ((View) hkdView.getParent()).setVisibility(View.VISIBLE);

                // Each currency line shows only if at least one holding contributed to it, so a
                // yuan-only portfolio hides the dollar line.
                if (hasHkd) {
                    hkdView.setText("$" + summaryFormat.format(hkdTotal));
                    hkdView.setVisibility(View.VISIBLE);

                    if (hkdTotal > 0)
                        hkdView.setTextColor(upColor);

                    if (hkdTotal < 0)
                        hkdView.setTextColor(downColor);

                    if (hkdTotal == 0)
                        hkdView.setTextColor(zero);
                } else {
                    hkdView.setVisibility(View.GONE);
                }

                if (hasCny) {
                    cnyView.setText("\u00a5" + summaryFormat.format(cnyTotal));
                    cnyView.setVisibility(View.VISIBLE);

                    if (cnyTotal > 0)
                        cnyView.setTextColor(upColor);

                    if (cnyTotal < 0)
                        cnyView.setTextColor(downColor);

                    if (cnyTotal == 0)
                        cnyView.setTextColor(zero);
                } else {
                    cnyView.setVisibility(View.GONE);
                }
            } else {
                ((View) hkdView.getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * In the international edition the two summary views are reused for one combined line: hkdView
     * shows the cost label with total cost, and cnyView shows total earnings colored by sign, with
     * no currency sign. Costs 1000 and 50000 from a gbx quote (so 500), with earnings 30 and -10,
     * give the cost label with "1,500" and a rising "20". Other editions use the per-currency
     * totals instead.
     */
    private void updateCostSummary() {
        boolean inter = Edition.isInterEdition(activity) ;

        if (inter) {
            if (hkdView != null && cnyView != null) {
                int upColor = activity.getRiseColor();
                int downColor = activity.getFallColor();
                int zero = activity.plainColor;

                Application app = (Application)activity.getApplicationContext();

                double cost = 0;
                double earn = 0;

                boolean hasCost = false;

                for(PositionV2 e : positions) {
                    PositionHold hold = e.getPositionHold() ;
                    String symbol = e.getSymbol();

                    if (hold != null) {
                        SimpleQuote quote = app.watchlist.getQuotes()
                                .getItems().get(symbol);
                        if (quote != null) {
                            if (quote.stopped()) {
                                if (quote.getyPrice() > 0) {
                                    double holdCost = hold.getCost();
                                    double earning = hold.calculate(quote, todayMode) ;

                                    if (quote != null && quote.gbx()) {
                                        earning /= 100;
                                        holdCost /= 100;
                                    }

                                    hasCost = true;
                                    cost += holdCost;
                                    earn += earning;
                                }
                            }
                            else {
                                double holdCost = hold.getCost();
                                double earning = hold.calculate(quote, todayMode) ;

                                if (quote != null && quote.gbx()) {
                                    earning /= 100;
                                    holdCost /= 100;
                                }

                                hasCost = true;
                                cost += holdCost;
                                earn += earning;
                            }
                        }
                    }
                }

                // Without any counted holding the whole summary container is hidden, rather than
                // showing a zero cost.
                if (hasCost) {
                    ((View) hkdView.getParent()).setVisibility(View.VISIBLE);
                    cnyView.setText(summaryFormat.format(earn));
                    cnyView.setVisibility(View.VISIBLE);
                    hkdView.setVisibility(View.VISIBLE);
                    hkdView.setText(activity.getString(R.string.cost) + " " + summaryFormat.format(cost));

                    if (earn > 0)
                        cnyView.setTextColor(upColor);
                    if (earn < 0)
                        cnyView.setTextColor(downColor);
                    if (earn == 0)
                        cnyView.setTextColor(zero);
                }
                else {
                    ((View) hkdView.getParent()).setVisibility(View.GONE);
                }
            }
        }
        else {
            updateTotals();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The base class notifies the list first, then the summary is recomputed from the same
        // positions list, so rows and totals reflect one state.
        super.notifyDataSetChanged();
        updateCostSummary();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        updateCostSummary();
    }

    /**
     * The given view must contain R.id.hkd, R.id.cny and R.id.today, and hkd's parent serves as
     * the summary container that is shown or hidden. Checking the box sets todayMode, then
     * notifyDataSetChanged redraws the rows and the summary. todayMode stays false until the box
     * is first toggled.
     */
    public final void bindSummaryViews(View portfolioView) {
        hkdView = (TextView)portfolioView.findViewById(R.id.hkd);
        cnyView = (TextView)portfolioView.findViewById(R.id.cny);

        todayCheck = (CheckBox)portfolioView.findViewById(R.id.today);
        todayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                todayMode = isChecked;
                notifyDataSetChanged();
            }
        });
    }

}
