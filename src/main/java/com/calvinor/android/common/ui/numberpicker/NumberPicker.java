package com.calvinor.android.common.ui.numberpicker;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A picker of a number in a range: an increment button, the number (which may be typed) and a
 * decrement button. A tap steps by one, holding a button steps every speed milliseconds until it
 * is released. Stepping past one end wraps to the other; subclasses may change that in
 * clampValue.
 */
public class NumberPicker extends LinearLayout {
    protected int start;
    protected int end;
    protected int current;
    boolean incrementing;
    boolean decrementing;
    private long speed = 300L;
    private final Handler handler = new Handler();
    private final EditText text;

    private final Runnable repeater = new Runnable() {
        public void run() {
            if (incrementing) {
                clampValue(current + 1);
                handler.postDelayed(this, speed);
            } else if (decrementing) {
                clampValue(current - 1);
                handler.postDelayed(this, speed);
            }
        }
    };

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        text = (EditText) findViewById(R.id.timepicker_input);
        text.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    readInput();
                }
            }
        });
        initButton((NumberPickerButton) findViewById(R.id.increment), 1);
        initButton((NumberPickerButton) findViewById(R.id.decrement), -1);
    }

    private void initButton(NumberPickerButton button, final int step) {
        button.picker = this;
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                readInput();
                clampValue(current + step);
            }
        });
        button.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                readInput();
                incrementing = step > 0;
                decrementing = step < 0;
                handler.post(repeater);
                return true;
            }
        });
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        current = start;
        updateView();
    }

    public void setCurrent(int current) {
        this.current = current;
        updateView();
    }

    /** Milliseconds between steps while a button is held. */
    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /** Sets the value, wrapping a value past one end of the range to the other end. */
    protected void clampValue(int value) {
        if (value > end) {
            value = start;
        } else if (value < start) {
            value = end;
        }
        current = value;
        updateView();
    }

    /** Takes a typed number that lies in the range; anything else shows the current value again. */
    private void readInput() {
        try {
            int value = Integer.parseInt(text.getText().toString().trim());
            if (value >= start && value <= end) {
                current = value;
            }
        } catch (NumberFormatException e) {
        }
        updateView();
    }

    private void updateView() {
        text.setText(String.valueOf(current));
        text.setSelection(text.getText().length());
    }
}
