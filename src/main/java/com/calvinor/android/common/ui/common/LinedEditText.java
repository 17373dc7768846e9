/*
 * Draws a translucent blue rule one pixel below the baseline of every text line, then lets the
 * normal text rendering paint over it, so the field looks like lined paper.
 */
package com.calvinor.android.common.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class LinedEditText extends AppCompatEditText {

	private Rect bounds;
	private Paint linePaint;

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		bounds = new Rect();
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(0x800000FF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getLineCount();
		Rect r = bounds;
		Paint paint = linePaint;
		for (int i=0; i < count; i++) {
			// getLineBounds fills the shared Rect with line i's box and returns its baseline y;
			// the same Rect and Paint are reused on each draw, so no allocation happens per frame.
			int baseline = getLineBounds(i, r);
			canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
		}
		// Called last so the text is painted on top of the rules.
		super.onDraw(canvas);
	}
}
