/*
 * A TextView that always draws its text in a typeface loaded from the app's assets; every
 * constructor calls applyCustomTypeface after the superclass constructor has run.
 */
package com.calvinor.android.common.ui.numberpicker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class NumberTextView extends TextView {
    public NumberTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomTypeface();
    }

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomTypeface();

    }

    public NumberTextView(Context context) {
        super(context);
        applyCustomTypeface();
    }

    private void applyCustomTypeface() {
        // The font is loaded again for each new view, and createFromAsset fails if the asset path
        // is absent.
        Typeface medium = Typeface.createFromAsset(this.getContext().getAssets(),
                "fonts/DINPRO-MEDIUM.ttf");
        this.setTypeface(medium);
    }
}
