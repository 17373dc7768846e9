/*
 * Flow layout: visible children are placed left to right and wrap to a new row when the next one
 * would pass the available width. onMeasure runs the wrapping pass to size itself and stores the
 * row step in lineHeight. onLayout repeats the same wrap rule and advances rows by that stored
 * value, so it depends on onMeasure having run first. Every child must carry SpacingLayoutParams,
 * which all three generate methods supply and checkLayoutParams enforces.
 */
package com.calvinor.android.common.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PredicateLayout extends ViewGroup {

	private int lineHeight;

	public PredicateLayout(Context context) {
		super(context);
	}

	public PredicateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width must be bounded for wrapping to mean anything; this is only checked when Java
		// assertions are enabled.
		assert (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

		final int count = getChildCount();
		int lineHeight = 0;
		int xPos = getPaddingLeft();
		int yPos = getPaddingTop();

		int childHeightMeasureSpec;
		// Under AT_MOST children are capped at the remaining height; under EXACTLY or UNSPECIFIED
		// they may be as tall as they like.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final SpacingLayoutParams lp =
						(SpacingLayoutParams) child.getLayoutParams();

				child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
						childHeightMeasureSpec);
				final int childWidth = child.getMeasuredWidth();
				// A running maximum over every child so far, not reset per row, so each row
				// advances by the tallest child-plus-spacing seen up to that point.
				lineHeight = Math.max(lineHeight,
						child.getMeasuredHeight() + lp.verticalSpacing);

				// Example: widthSize 100, xPos 70 and a child 40 wide gives 110 > 100, so the
				// child starts a new row at the left padding.
				if (xPos + childWidth > widthSize) {
					xPos = getPaddingLeft();
					yPos += lineHeight;
				}

				xPos += childWidth + lp.horizontalSpacing;
			}
		}
		// Kept for onLayout, which must step rows by the same amount used here.
		this.lineHeight = lineHeight;

		int width = widthSize + getPaddingLeft() + getPaddingRight();
		int height;
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		// UNSPECIFIED gives the bottom of the last row; AT_MOST gives the same but capped at
		// heightSize; EXACTLY gives the requested size plus padding.
		if (modeHeight == MeasureSpec.UNSPECIFIED) {
			height = yPos + lineHeight;
		} else if (modeHeight == MeasureSpec.AT_MOST) {
			if (yPos + lineHeight < heightSize) {
				height = yPos + lineHeight;
			} else {
				height = heightSize;
			}
		} else {
			height = heightSize + getPaddingTop() + getPaddingBottom();
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new SpacingLayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new SpacingLayoutParams();
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new SpacingLayoutParams();
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof SpacingLayoutParams;
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		// This width is the whole box including padding, unlike widthSize in onMeasure.
		final int width = r - l;
		int xPos = getPaddingLeft();
		int yPos = getPaddingTop();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();

				final SpacingLayoutParams lp =
						(SpacingLayoutParams) child.getLayoutParams();

				if (xPos + childWidth > width) {
					xPos = getPaddingLeft();
					yPos += lineHeight;
				}

				child.layout(xPos, yPos, xPos + childWidth, yPos + childHeight);
				xPos += childWidth + lp.horizontalSpacing;
			}
		}
	}

	public static final class SpacingLayoutParams extends ViewGroup.LayoutParams {

		public final int horizontalSpacing;
		public final int verticalSpacing;

		/**
		 * Every child gets 1 pixel of spacing to its right and below; the 0 by 0 size passed to
		 * super is not read by this layout, which measures children with its own specs.
		 */
		public SpacingLayoutParams() {
			super(0, 0);
			horizontalSpacing = 1;
			verticalSpacing = 1;
		}
	}
}
