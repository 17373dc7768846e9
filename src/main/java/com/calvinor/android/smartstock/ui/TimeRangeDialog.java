/*
 * Dialog for editing a weekly time window: seven day check boxes ordered Monday to Sunday, plus
 * start and end times shown as HH:mm text that opens a 24-hour time picker when tapped. The text
 * views are the only place the times are held, so buildRange parses them back, and applyRange
 * writes a TimeRange into the boxes and text views. OK hands the built range to the listener, the
 * neutral button hands it null, and cancel only closes the dialog. The current range is saved and
 * restored as text across instance-state changes.
 */
package com.calvinor.android.smartstock.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvinor.android.smartstock.model.TimeRange;
import com.calvinor.android.smartstockcn.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public final class TimeRangeDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private List<CheckBox> weekDayBoxes = new ArrayList<CheckBox>();
    private TextView startTimeView, endTimeView;

    /**
     * Receives the result of OK and of the neutral remove button.
     */
    private final TimeRangeDialog.TimeRangeListener listener;

    /**
     * The range the dialog opens with, and the fallback buildRange returns when the edited range
     * is invalid; it must be non-null because the constructor passes it straight to applyRange.
     */
    private TimeRange initialRange;

    public TimeRangeDialog(Context context, final TimeRangeListener listener, TimeRange initialTimeRange, String title) {
        super(context);
        this.listener = listener;
        this.initialRange = initialTimeRange;

        this.setTitle(title);
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        this.setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(R.string.remove), this);
        // A null listener lets this button close the dialog with no callback.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.time_range_picker_dialog, null);
        this.setView(view);

        // Use a white background on old platforms when no custom background is set
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // BACKGROUND holds a number as text; a value above zero means a custom background is
            // set, so the white fill is applied only when it is zero or below.
            boolean hasBg = Integer.parseInt(prefs.getString("BACKGROUND", "0")) > 0;
            if (!hasBg) {
                view.setBackgroundColor(context.getResources().getColor(android.R.color.white));
            }
        }

        CheckBox monday = (CheckBox) view.findViewById(R.id.filter_1);
        CheckBox tuesday = (CheckBox) view.findViewById(R.id.filter_2);
        CheckBox wednesday = (CheckBox) view.findViewById(R.id.filter_3);
        CheckBox thusday = (CheckBox) view.findViewById(R.id.filter_4);
        CheckBox friday = (CheckBox) view.findViewById(R.id.filter_5);
        CheckBox saturday = (CheckBox) view.findViewById(R.id.filter_6);
        CheckBox sunday = (CheckBox) view.findViewById(R.id.filter_7);

        final DateFormatSymbols symb = new DateFormatSymbols();
        // getWeekdays returns eight names with index 0 unused and index 1 being Sunday, so Monday
        // takes index 2 and Sunday goes to the last box; if the count differs, the layout's own
        // labels stay.
        String[] names = symb.getWeekdays();
        if (names.length == 8) {
            monday.setText(names[2]);
            tuesday.setText(names[3]);
            wednesday.setText(names[4]);
            thusday.setText(names[5]);
            friday.setText(names[6]);
            saturday.setText(names[7]);
            sunday.setText(names[1]);
        }

        startTimeView = (TextView) view.findViewById(R.id.start);
        endTimeView = (TextView) view.findViewById(R.id.end);

        // The list order sets the weekDays order in TimeRange: index 0 is Monday and index 6 is
        // Sunday, both when building and when applying a range.
        weekDayBoxes.add(monday);
        weekDayBoxes.add(tuesday);
        weekDayBoxes.add(wednesday);
        weekDayBoxes.add(thusday);
        weekDayBoxes.add(friday);
        weekDayBoxes.add(saturday);
        weekDayBoxes.add(sunday);

        // Defaults only; applyRange at the end of the constructor overwrites them.
        startTimeView.setText("09:00");
        endTimeView.setText("16:00");
        startTimeView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The picker opens at the time currently shown and writes the chosen time back as
                // zero-padded text.
                int[] startTime = getStartTime();
                int hour = startTime[0];
                int minute = startTime[1];

                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        startTimeView.setText(formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minute));
                    }
                }, hour, minute, true).show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                int[] endTime = getEndTime();
                int hour = endTime[0];
                int minute = endTime[1];

                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endTimeView.setText(formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minute));
                    }
                }, hour, minute, true).show();
            }
        });

        applyRange(initialRange);
    }

    private int[] getStartTime() {
        int hour;
        int minute;
        // Depends on the text always having the hour:minute form written by formatTwoDigits, so
        // "09:30" gives {9, 30}.
        String[] startTime = startTimeView.getText().toString().split(":");
        hour = Integer.parseInt(startTime[0]);
        minute = Integer.parseInt(startTime[1]);
        return new int[] { hour, minute };
    }

    private int[] getEndTime() {
        int hour;
        int minute;
        String[] endTime = endTimeView.getText().toString().split(":");
        hour = Integer.parseInt(endTime[0]);
        minute = Integer.parseInt(endTime[1]);
        return new int[] { hour, minute };
    }

    private static String formatTwoDigits(int number) {
        // Pads single digits: 7 becomes "07", while 15 stays "15".
        return (number < 10 ? "0" + number : String.valueOf(number));
    }

    private TimeRange buildRange() {
        TimeRange range = new TimeRange();

        // One flag per box, in Monday-to-Sunday order.
        for (int i = 0; i < weekDayBoxes.size(); ++i) {
            range.weekDays.add(weekDayBoxes.get(i).isChecked());
        }

        int[] startTime = getStartTime();
        int[] endTime = getEndTime();

        range.startHour = startTime[0];
        range.startMins = startTime[1];

        range.endHour = endTime[0];
        range.endMins = endTime[1];

        // An invalid edit is not reported; the dialog returns the range it opened with instead.
        if (!range.isValid()) {
            range = this.initialRange;
        }

        return range;
    }

    private void applyRange(TimeRange range) {
        // Checks boxes by position; a range with fewer than seven day flags leaves the remaining
        // boxes as they were.
        for (int i = 0; i < range.weekDays.size(); ++i) {
            weekDayBoxes.get(i).setChecked(range.weekDays.get(i));
        }

        startTimeView.setText(formatTwoDigits(range.startHour) + ":" + formatTwoDigits(range.startMins));
        endTimeView.setText(formatTwoDigits(range.endHour) + ":" + formatTwoDigits(range.endMins));
    }

    public final void onClick(DialogInterface dialog, int which) {
        // OK reports the built range, and the neutral button reports null to mean the range is
        // removed; in either case the dialog is then dismissed.
        if (listener != null && which == BUTTON_POSITIVE) {
            listener.onRangeChanged(buildRange());
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // remove
            listener.onRangeChanged(null);
        }
        dialog.dismiss();
    }

    @Override
    public final Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();

        // Saves the range built from the current controls, which is the initial range when the
        // edits are invalid.
        TimeRange range = buildRange();
        state.putString("number", range.toString());
        return state;
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If parsing gives null, the controls are left as they are.
        TimeRange range = TimeRange.parseStringRange(savedInstanceState.getString("number"));
        if (range != null) {
            applyRange(range);
        }
    }

    public interface TimeRangeListener {
        void onRangeChanged(TimeRange range);
    }
}
