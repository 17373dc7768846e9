/*
 * Checks that PredicateLayout puts a child added with plain ViewGroup.LayoutParams on a new row
 * when the layout is only wide enough for one child.
 */
package com.calvinor.android.common.ui.common;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PredicateLayoutTest {

    @Test
    public void childrenWithPlainParamsWrapToANewRow() {
        PredicateLayout layout = new PredicateLayout(RuntimeEnvironment.getApplication());
        // The two children have the same text, so they have the same size.
        for (int i = 0; i < 2; i++) {
            TextView child = new TextView(RuntimeEnvironment.getApplication());
            child.setText("a word");
            layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        View first = layout.getChildAt(0);
        // Measuring with no limit gives the first child its natural width and height.
        first.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // room for one child a row: the second wraps one row (its height and the 1 px gap) down
        int width = first.getMeasuredWidth() + 1;
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Laying out with the measured height gives the children their final positions.
        layout.layout(0, 0, width, layout.getMeasuredHeight());
        assertEquals(0, first.getTop());
        // With a child 20 px high, the second child's top is 20 + 1 = 21.
        assertEquals(first.getMeasuredHeight() + 1, layout.getChildAt(1).getTop());
    }
}
