/*
 * Lets the picker's up and down buttons report their release: touch, trackball and key-up handlers
 * all lead to clearPressState, which uses the button's view id to reset the owning picker's
 * incrementing or decrementing flag. Each handler then passes the event on to ImageButton
 * unchanged, so normal pressing and clicking still work.
 */
package com.calvinor.android.common.ui.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * A version of ImageButton for {@link com.calvinor.android.common.ui.numberpicker.NumberPicker} which tells
 * the owning picker when the increment or decrement button is released.
 * <p>
 * On touch or trackball release, cancel, or a center/enter key up, the
 * picker's matching pressed flag is cleared.
 */
class NumberPickerButton extends ImageButton {
    /**
     * Must be assigned before any release event arrives, because clearPressState dereferences it
     * whenever this button's id is increment or decrement.
     */
    NumberPicker picker;

    /**
     * @see android.widget.ImageButton#ImageButton(android.content.Context,
     *      android.util.AttributeSet, int)
     */
    public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see android.widget.ImageButton#ImageButton(android.content.Context,
     *      android.util.AttributeSet)
     */
    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see android.widget.ImageButton#ImageButton(android.content.Context)
     */
    public NumberPickerButton(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is cleared before delegating, and the superclass result is returned as is, so
        // click handling is unaffected.
        handleTouchRelease(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        handleTouchRelease(event);
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handle touch release in case that the button press is handled by
        // the dpad center key
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            clearPressState();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void handleTouchRelease(MotionEvent event) {
        // Both UP and CANCEL count as a release, so a finger sliding off the button also clears
        // the flag.
        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            clearPressState();
        }
    }

    private void clearPressState() {
        // A button whose id matches neither increment nor decrement leaves the picker untouched.
        if ( R.id.increment == this.getId() ) {
            picker.incrementing = false;
        } else if ( R.id.decrement == this.getId() ) {
            picker.decrementing = false;
        }
    }
}
