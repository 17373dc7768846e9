/*
 * Lists alarm notifications, one row per AlarmNotify, inflated from alarm_notify_list_item. The
 * first line shows the name and the symbol after MarketUtils.stripMarketPrefix. The second joins
 * the notification time with the message AlertCenter builds from the notify's alert type and
 * value.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.AlertCenter;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.AlarmNotify;
import com.calvinor.android.smartstockcn.R;

import java.util.Date;
import java.util.List;

public final class AlarmNotifyListAdapter extends ArrayAdapter<AlarmNotify> {
    private List<AlarmNotify> notifies;
    private Context context;

    public AlarmNotifyListAdapter(final Context context, final List<AlarmNotify> notifies) {
        super(context, 0, notifies);

        this.notifies = notifies;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Rows are inflated only when none is recycled, and both text views are rewritten on every
        // call.
        if (null == convertView) {
            convertView = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alarm_notify_list_item,
                parent, false);
        }

        final TextView labelView = (TextView)convertView.findViewById(R.id.label);
        final TextView label2View = (TextView)convertView.findViewById(R.id.label2);

        AlarmNotify notify = notifies.get(position);
        // Shows the name, or the full symbol when the name is empty, followed by the id in
        // parentheses, as in "Name (id)".
        labelView.setText((StringUtils.isEmpty(notify.getName()) ? notify.getSymbol() : notify.getName()) +
                " (" + MarketUtils.stripMarketPrefix(notify.getSymbol()) + ")");
        // A throwaway Alarm carries the notify's type and value only so that
        // AlertCenter.buildAlarmMessage can word them.
        Alarm alarm = new Alarm();
        alarm.setType(notify.getAlertType());
        alarm.setValue(notify.getAlertValue());
        long notifyTimestamp = notify.getNotifyTime();
        
        // new Date reads the time as milliseconds since the epoch; the pattern shows month-day and
        // 24-hour time with seconds, then " : " and the message.
        label2View.setText(DateFormat.format("MM-dd HH:mm:ss", new Date(notifyTimestamp)) + " : " + 
                AlertCenter.buildAlarmMessage(context, alarm, false));

        return convertView;
    }

}
