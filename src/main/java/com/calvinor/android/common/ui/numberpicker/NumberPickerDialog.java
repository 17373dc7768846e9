/*
 * Shows a number-choosing dialog with OK and Cancel buttons. At construction it chooses between
 * the platform picker on API 11 and above and the local non-wrapping picker below that, so exactly
 * one of the two picker fields is non-null. OK goes to onClick, which reads the value from
 * whichever picker exists and gives it to the listener. The value survives recreation because it
 * is stored under the "number" key when state is saved and written back to the same picker on
 * restore.
 */
package com.calvinor.android.common.ui.numberpicker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog that prompts the user for a number, using the platform
 * NumberPicker on API 11 and above and a {@link NonWrapNumberPicker} below.
 */
@TargetApi(11)
public final class NumberPickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener {

    /**
     * The listener interface used to indicate the number has been adjusted.
     */
    public interface OnNumberSetListener {

        /**
         * @param number The current number.
         */
        public void onNumberSet(int number);
    }

    public static class NonWrapNumberPicker extends NumberPicker {
        /**
         * Instantiates a new number picker.
         *
         * @param context The application environment.
         */
        public NonWrapNumberPicker(Context context) {
            this(context, null);
        }

        /**
         * Instantiates a new number picker.
         *
         * @param context The application environment.
         * @param attrs A collection of attributes.
         */
        public NonWrapNumberPicker(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        /**
         * Instantiates a new number picker.
         *
         * @param context The application environment.
         * @param attrs A collection of attributes.
         * @param defStyle Ignored; the picker is built from the context and
         *            attributes only.
         */
        public NonWrapNumberPicker(Context context, AttributeSet attrs,
                int defStyle) {
            super(context, attrs);
        }

        // Keeps the value within the range instead of wrapping around.
        @Override
        protected final void clampValue(int value) {
            // Out-of-range values are pinned to the nearest bound before the superclass sees them;
            // with start 1 and end 10, 11 becomes 10 and 0 becomes 1.
            if (value > this.end) {
                value = this.end;
            } else if (value < this.start) {
                value = this.start;
            }
            super.clampValue(value);
        }
    }

    // states
    private final OnNumberSetListener listener;
    private int currentValue;

    private NonWrapNumberPicker nonWrapPicker;
    private android.widget.NumberPicker nativePicker;

    /**
     * @param context The context the dialog is to run in.
     * @param listener How the parent is notified that the number is set.
     * @param value The initial number.
     * @param min The lowest selectable number.
     * @param max The highest selectable number.
     * @param title The dialog title.
     */
    public NumberPickerDialog(
        final Context context,
        final OnNumberSetListener listener,
        final int value,
        final int min,
        final int max,
        final String title
    ) {
        super(context);

        this.listener = listener;
        this.currentValue = value;

        setTitle(title);
        // The dialog is its own click listener, so OK is handled by onClick.
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        // The cast selects the OnClickListener overload of setButton, because a bare null would
        // also match the Message overload; Cancel therefore closes the dialog without notifying
        // anyone.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
            (OnClickListener) null);

        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // On Honeycomb and later the platform widget is used; both branches keep the value from
        // wrapping past its bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View view = inflater.inflate(R.layout.number_picker_dialog_native, null);
            setView(view);
            // The layout's number_picker view must be a platform NumberPicker, or this cast
            // throws.
            nativePicker = (android.widget.NumberPicker) view.findViewById(R.id.number_picker);
            nativePicker.setMinValue(min);
            nativePicker.setMaxValue(max);
            // The value is set after the range so that it is checked against the final bounds
            // rather than the defaults; with min 5, max 20 and value 10, the picker starts at 10.
            nativePicker.setValue(value);
            // The interval is in milliseconds between steps while a button is held down.
            nativePicker.setOnLongPressUpdateInterval(100L);
            nativePicker.setWrapSelectorWheel(false);
        } else {
            View view = inflater.inflate(R.layout.number_picker_dialog, null);
            setView(view);
            // The older layout must declare this id as a NonWrapNumberPicker, or this cast throws.
            nonWrapPicker = (NonWrapNumberPicker) view.findViewById(R.id.number_picker);
            // The range is set before the current value so that clampValue judges the value
            // against the requested bounds.
            nonWrapPicker.setRange(min, max);
            nonWrapPicker.setCurrent(value);
            nonWrapPicker.setSpeed(150L);
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.listener != null) {
            // Only one of the two branches can run, because the constructor creates only one
            // picker.
            if (nonWrapPicker != null) {
                nonWrapPicker.clearFocus();
                listener.onNumberSet(nonWrapPicker.current);
            } else if (nativePicker != null) {
                nativePicker.clearFocus();
                listener.onNumberSet(nativePicker.getValue());
            }
            dialog.dismiss();
        }
    }

    @Override
    public final Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        if (nonWrapPicker != null) {
            // Both pickers write to the same key; since only one exists, the value is never
            // overwritten.
            state.putInt("number", nonWrapPicker.current);
        }

        if (nativePicker != null) {
            state.putInt("number", nativePicker.getValue());
        }
        return state;
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent; the number is then handed to whichever picker
        // exists, for example a saved 7 becomes setCurrent(7) or setValue(7).
        int number = savedInstanceState.getInt("number");

        if (nonWrapPicker != null) {
            nonWrapPicker.setCurrent(number);
        }

        if (nativePicker != null) {
            nativePicker.setValue(number);
        }

    }
}
