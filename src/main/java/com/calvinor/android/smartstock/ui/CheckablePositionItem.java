package com.calvinor.android.smartstock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.calvinor.android.smartstockcn.R;

/**
 * Row layout that shows its checked state through its background color, so a list in choice mode
 * can mark the row.
 */
public class CheckablePositionItem extends LinearLayout implements Checkable {

    private boolean checked;
    private int checkedColor;

    public CheckablePositionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Resolve the background color used for the checked state from the theme
        TypedValue typed_value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.checkedItemBgColor, typed_value, true);
        // The color is resolved after inflation and read by setChecked; the theme attribute must
        // point at a color resource.
        checkedColor = getResources().getColor(typed_value.resourceId);
        super.onFinishInflate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean newCheck) {
        checked = newCheck;
        if (checked) {
            // sets the background if the newCheck state is checked
            setBackgroundColor(checkedColor);
        } else {
            // removes the background if the newCheck state is unchecked
            setBackgroundDrawable(null);
        }
    }

    public void toggle() {
    }

}
