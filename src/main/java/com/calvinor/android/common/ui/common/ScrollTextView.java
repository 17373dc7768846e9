/*
 * TextView that shows one line of text scrolling as an endlessly repeating marquee. All three
 * constructors apply the same setup, and isSelected always reports true because TextView animates
 * a marquee only for a selected or focused view.
 */
package com.calvinor.android.common.ui.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollTextView extends TextView {

	public ScrollTextView(Context context) {
		super(context);
		initMarquee();
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMarquee();
	}

	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMarquee();
	}

	private void initMarquee() {
		setMaxLines(1);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 makes the marquee repeat forever.
		setMarqueeRepeatLimit(-1);
		setSelected(true);
	}

	@Override
	public boolean isSelected() {
		return true;
	}

}
