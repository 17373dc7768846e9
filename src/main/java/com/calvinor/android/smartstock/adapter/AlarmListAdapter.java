/*
 * Binds each SNAlarm in the list to a row inflated from alarm_list_item. Each row shows the symbol
 * after MarketUtils.stripMarketPrefix, a label, the alarm text, and a marker zone for suspended
 * alarms. The list recycles rows, so every field is set on each call.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.model.SNAlarm;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class AlarmListAdapter extends ArrayAdapter<SNAlarm> {

    private List<SNAlarm> alarms;
    private Context context;

    public AlarmListAdapter(final Context context, final List<SNAlarm> alarms) {
        super(context, 0, alarms);

        this.alarms = alarms;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A row is inflated only when the list has no recycled one; passing parent with false uses
        // its layout params without attaching the row.
        if (null == convertView) {
            convertView = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alarm_list_item, parent,
                    false);
        }

        View beforeZone = convertView.findViewById(R.id.beforeZone);
        final TextView labelView = (TextView)convertView.findViewById(R.id.label);
        final TextView label2View = (TextView)convertView.findViewById(R.id.label2);
        final TextView symbolIdView = (TextView)convertView.findViewById(R.id.symbolId);

        SNAlarm alarm = alarms.get(position);

        String symbolId = MarketUtils.stripMarketPrefix(alarm.getSymbol());
        symbolIdView.setText(symbolId);
        // Falls back to the full symbol when the name is empty.
        labelView.setText(StringUtils.isEmpty(alarm.getName()) ? alarm.getSymbol() : alarm.getName());
        // Concatenating with an empty string turns whatever getAlarms returns into text.
        label2View.setText("" + alarm.getAlarms());

        boolean showDelimiter = alarm.isSuspended();
        // GONE is set explicitly so that a row recycled from a suspended alarm does not keep its
        // marker.
        beforeZone.setVisibility(showDelimiter ? View.VISIBLE : View.GONE);

        return convertView;
    }

}
