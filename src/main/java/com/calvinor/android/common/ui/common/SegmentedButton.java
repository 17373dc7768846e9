/*
 * Horizontal row of buttons used as a single-choice toggle. The XML constructor reads up to two
 * labels plus colors, stroke, corner radius, text style and padding from styled attributes, then
 * builds six StateListDrawables before addButtons creates one Button per label. Each button's tag
 * holds its index. clickListener compares that tag with selectedIndex and calls updateSelection,
 * which swaps the backgrounds of the previous and new buttons and records the new index. The
 * drawables must exist before addButtons runs, since it assigns them as backgrounds.
 */
package com.calvinor.android.common.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import com.calvinor.android.common.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedButton extends LinearLayout {

	private int cornerRadius;
	private int gradientOffEndColor;
	private int gradientOffStartColor;
	private int gradientOnEndColor;
	private int gradientOnStartColor;

	private int gradientSelectedEndColor;
	private int gradientSelectedStartColor;
	/**
	 * Segment variants, used for unchosen buttons, show the gradientOn colors when merely enabled.
	 * Checked variants, used for the chosen button, show the gradientOff colors. Both show the
	 * gradientSelected colors when focused or pressed.
	 */
	private StateListDrawable firstSegmentBackground;
	private StateListDrawable firstCheckedBackground;
	private StateListDrawable lastSegmentBackground;
	private StateListDrawable lastCheckedBackground;
	private StateListDrawable middleSegmentBackground;
	private StateListDrawable middleCheckedBackground;
	private List<String> labels;
	private OnSelectListener selectListener;
	/**
	 * Starts at 0 to match addButtons, which gives the first button a Checked background.
	 */
	private int selectedIndex = 0;
	private int strokeColor;
	private int textStyleRes;
	private int strokeWidth;
	private int paddingTop;
	private int paddingBottom;
	private int paddingLeft;
	private int paddingRight;


	/**
	 * Creates no buttons and leaves every background drawable null; only the XML constructor
	 * builds them.
	 */
	public SegmentedButton(Context context) {
		super(context);
		labels = new ArrayList<>();
	}

	public SegmentedButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		labels = new ArrayList<>();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedButton, 0, 0);

		//Button 1 Text
		CharSequence text1 = a.getString(R.styleable.SegmentedButton_btnText1);

		//Button 2 Text
		CharSequence text2 = a.getString(R.styleable.SegmentedButton_btnText2);

		// A missing attribute reads as null and is skipped, so if only btnText2 is set its label
		// lands at index 0.
		if(text1 != null)
		{
			labels.add(text1.toString());
		}

		if(text2 != null)
		{
			labels.add(text2.toString());
		}

		//Custom Gradient
		gradientOnStartColor = a.getColor(R.styleable.SegmentedButton_gradientColorOnStart, 0xFFFF0000);

		//Custom Gradient
		gradientOnEndColor = a.getColor(R.styleable.SegmentedButton_gradientColorOnEnd, 0xFFFF0000);

		//Custom Gradient
		gradientOffStartColor = a.getColor(R.styleable.SegmentedButton_gradientColorOffStart, 0xFFFF0000);

		//Custom Gradient
		gradientOffEndColor = a.getColor(R.styleable.SegmentedButton_gradientColorOffEnd, 0xFFFF0000);

		//Custom Stroke Color
		strokeColor = a.getColor(R.styleable.SegmentedButton_strokeColor, 0xFFFF0000);

		//Custom Gradient Selected End
		gradientSelectedEndColor = a.getColor(R.styleable.SegmentedButton_gradientColorSelectedEnd, 0xFFFF0000);

		//Custom Gradient Selected Start
		gradientSelectedStartColor = a.getColor(R.styleable.SegmentedButton_gradientColorSelectedStart, 0xFFFF0000);

		//Custom Stroke Width
		strokeWidth = a.getDimensionPixelSize(R.styleable.SegmentedButton_strokeWidth, 1);

		//Corner Radius
		cornerRadius = a.getDimensionPixelSize(R.styleable.SegmentedButton_cornerRadius, 4);

		// Custom text style
		textStyleRes = a.getResourceId(R.styleable.SegmentedButton_textStyle, -1);

		// Custom text padding style
		paddingTop = a.getDimensionPixelSize(R.styleable.SegmentedButton_btnPaddingTop, 0);
		paddingBottom = a.getDimensionPixelSize(R.styleable.SegmentedButton_btnPaddingBottom, 0);
		paddingLeft = a.getDimensionPixelSize(R.styleable.SegmentedButton_btnPaddingLeft, 0);
		paddingRight = a.getDimensionPixelSize(R.styleable.SegmentedButton_btnPaddingRight, 0);

		// Every attribute has been copied into a field by now, so the TypedArray can be returned
		// to the pool.
		a.recycle();

		// Must come before addButtons, which reads the drawable fields filled here.
		buildStateDrawables(gradientOnStartColor, gradientOnEndColor,
		                    gradientOffStartColor, gradientOffEndColor,
		                    gradientSelectedStartColor, gradientSelectedEndColor,
		                    cornerRadius, strokeColor, strokeWidth);

		if(labels.size() > 0)
		{
			addButtons(labels.toArray(new String[labels.size()]));
		}
	}

	/**
	 * Creates one Button per label, tagging it with its index for clickListener and picking a
	 * background by position. Index 0 gets the first Checked shape, the last index gets the last
	 * Segment shape, and any index between gets the middle Segment shape.
	 */
	private void addButtons(String[] btnLabels) {
		for (int index = 0; index < btnLabels.length; index++) {
			Button btn = new Button(getContext());
			LinearLayout.LayoutParams params;
			btn.setText(btnLabels[index]);
			btn.setTag(index);
			btn.setOnClickListener(clickListener);
			if( textStyleRes != -1) {
				btn.setTextAppearance(getContext(), textStyleRes);
			}

			if (btnLabels.length == 1) {
				break;
			} else if (btnLabels.length == 2) {
				if(index == 0)
				{
					btn.setBackgroundDrawable(firstCheckedBackground);
				}
				else
				{
					btn.setBackgroundDrawable(lastSegmentBackground);
				}
			} else {
				if(index == 0)
				{
					btn.setBackgroundDrawable(firstCheckedBackground);
				}
				else if(index == btnLabels.length - 1)
				{
					btn.setBackgroundDrawable(lastSegmentBackground);
				}
				else
				{
					btn.setBackgroundDrawable(middleSegmentBackground);
				}
			}
			// Weight 1.0 on every button splits leftover row width evenly among them.
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 1.0f);
			addView(btn, params);
			// Applied after the background, because assigning a background drawable may reset a
			// view's padding.
			btn.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	/**
	 * For each of the three segment shapes it builds one gradient per color pair (toggle-on,
	 * toggle-off, selected), then combines them into the six state lists.
	 */
	private void buildStateDrawables(int startToggleOnColor, int endToggleOnColor,
			int startToggleOffColor, int endToggleOffColor, int startSelectedColor,
			int endSelectedColor, float radius, int strokeColor, int strokeWidth) {
		// Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left. The first
		// segment rounds its left corners, the last its right corners, and the middle none. With
		// radius 4, firstRadii is 4,4,0,0,0,0,4,4.
		float[] firstRadii =
			{ radius, radius, 0, 0, 0, 0, radius, radius };
		float[] lastRadii =
			{ 0, 0, radius, radius, radius, radius, 0, 0 };
		float[] middleRadii =
			{ 0, 0, 0, 0, 0, 0, 0, 0 };

		GradientDrawable firstOff = createGradientDrawable(startToggleOnColor, endToggleOnColor,
				strokeWidth, strokeColor);
		firstOff.setCornerRadii(firstRadii);
		GradientDrawable first = createGradientDrawable(startToggleOffColor, endToggleOffColor,
				strokeWidth, strokeColor);
		first.setCornerRadii(firstRadii);
		GradientDrawable firstSelected = createGradientDrawable(startSelectedColor, endSelectedColor,
				strokeWidth, strokeColor);
		firstSelected.setCornerRadii(firstRadii);

		GradientDrawable lastOff = createGradientDrawable(startToggleOnColor, endToggleOnColor,
				strokeWidth, strokeColor);
		lastOff.setCornerRadii(lastRadii);
		GradientDrawable last = createGradientDrawable(startToggleOffColor, endToggleOffColor,
				strokeWidth, strokeColor);
		last.setCornerRadii(lastRadii);
		GradientDrawable lastSelected = createGradientDrawable(startSelectedColor, endSelectedColor,
				strokeWidth, strokeColor);
		lastSelected.setCornerRadii(lastRadii);

		GradientDrawable middleOff = createGradientDrawable(startToggleOnColor, endToggleOnColor,
				strokeWidth, strokeColor);
		middleOff.setCornerRadii(middleRadii);
		GradientDrawable middle = createGradientDrawable(startToggleOffColor, endToggleOffColor,
				strokeWidth, strokeColor);
		middle.setCornerRadii(middleRadii);
		GradientDrawable middleSelected = createGradientDrawable(startSelectedColor, endSelectedColor,
				strokeWidth, strokeColor);
		middleSelected.setCornerRadii(middleRadii);

		// StateListDrawable uses the first entry whose states all match. These focused and pressed
		// entries are therefore added before the plain enabled entries; otherwise an enabled,
		// focused button would match the broader enabled entry first.
		List<int[]> enabledstates = new ArrayList<int[]>();
		enabledstates.add(new int[]
		    { android.R.attr.state_focused, android.R.attr.state_enabled });
		enabledstates.add(new int[]
		    { android.R.attr.state_focused, android.R.attr.state_selected,
		    	android.R.attr.state_enabled });
		enabledstates.add(new int[]
		    { android.R.attr.state_pressed });

		List<int[]> selectedstates = new ArrayList<int[]>();
		selectedstates.add(new int[]
		    { android.R.attr.state_enabled });
		selectedstates.add(new int[]
		    { android.R.attr.state_selected, android.R.attr.state_enabled });

		firstSegmentBackground = new StateListDrawable();
		lastSegmentBackground = new StateListDrawable();
		middleSegmentBackground = new StateListDrawable();
		firstCheckedBackground = new StateListDrawable();
		lastCheckedBackground = new StateListDrawable();
		middleCheckedBackground = new StateListDrawable();

		for (int[] enabledstate : enabledstates)
		{
			firstSegmentBackground.addState(enabledstate, firstSelected);
			lastSegmentBackground.addState(enabledstate, lastSelected);
			middleSegmentBackground.addState(enabledstate, middleSelected);
			firstCheckedBackground.addState(enabledstate, firstSelected);
			lastCheckedBackground.addState(enabledstate, lastSelected);
			middleCheckedBackground.addState(enabledstate, middleSelected);
		}

		for (int[] selectedstate : selectedstates)
		{
			firstSegmentBackground.addState(selectedstate, firstOff);
			lastSegmentBackground.addState(selectedstate, lastOff);
			middleSegmentBackground.addState(selectedstate, middleOff);
			firstCheckedBackground.addState(selectedstate, first);
			lastCheckedBackground.addState(selectedstate, last);
			middleCheckedBackground.addState(selectedstate, middle);
		}
	}

	/**
	 * Returns a rectangle shaded top to bottom from startColor to endColor with a
	 * strokeWidth-pixel border; the caller sets the corner radii.
	 */
	private static GradientDrawable createGradientDrawable(int startColor, int endColor,
			int strokeWidth, int strokeColor) {
		GradientDrawable gradientDrawable =
			new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
			    { startColor, endColor });

		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setStroke(strokeWidth, strokeColor);

		return (gradientDrawable);
	}

	/**
	 * Restyles only two buttons. The one at originalIndex gets its position's Segment background
	 * and the one at currentIndex its Checked background, then currentIndex is stored. Both
	 * indices must name existing Button children, since the results of getChildAt are cast and
	 * used without checks.
	 */
	private void updateSelection(int originalIndex, int currentIndex) {
		int total = getChildCount();
		Button back = (Button) getChildAt(originalIndex);
		Button front = (Button) getChildAt(currentIndex);

		// With fewer than three buttons, index 0 takes the first shape and any other index the
		// last shape.
		if (total < 3) {
			if(originalIndex == 0)
			{
				back.setBackgroundDrawable(firstSegmentBackground);
			}
			else
			{
				back.setBackgroundDrawable(lastSegmentBackground);
			}
			if(currentIndex == 0)
			{
				front.setBackgroundDrawable(firstCheckedBackground);
			}
			else
			{
				front.setBackgroundDrawable(lastCheckedBackground);
			}
		} else {
			if(originalIndex == 0)
			{
				back.setBackgroundDrawable(firstSegmentBackground);
			}
			else if(originalIndex == total - 1)
			{
				back.setBackgroundDrawable(lastSegmentBackground);
			}
			else
			{
				back.setBackgroundDrawable(middleSegmentBackground);
			}
			if(currentIndex == 0)
			{
				front.setBackgroundDrawable(firstCheckedBackground);
			}
			else if(currentIndex == --total)
			{
				front.setBackgroundDrawable(lastCheckedBackground);
			}
			else
			{
				front.setBackgroundDrawable(middleCheckedBackground);
			}
		}

		// Reapplied because swapping the background drawable may reset padding.
		back.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		front.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		// Stored only after restyling, so the next call treats this button as the one to turn
		// back.
		this.selectedIndex = currentIndex;
	}

	/**
	 * Selects a button from code without going through clickListener. Passing the current index
	 * sets that button to Segment and then to Checked, so it ends up Checked.
	 */
	public void setPushedButtonIndex(int index)
	{
		updateSelection(this.selectedIndex, index);
	}

	/**
	 * Takes an OnSelectListener, so this overloads rather than replaces View's setOnClickListener;
	 * it only stores the listener for clickListener to see.
	 */
	public void setOnClickListener(OnSelectListener listener) {
		this.selectListener = listener;
	}

	/**
	 * One instance is shared by every button; the tag set in addButtons tells which button was
	 * clicked.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View btn) {
			int tag = (Integer) ((Button) btn).getTag();
			// Clicking the button that is already chosen changes nothing.
			if (tag != selectedIndex) {
				updateSelection(selectedIndex, tag);
				if (selectListener != null) {
					// OnSelectListener declares no callback, so nothing is notified here
				}
			}
		}
	};

	public interface OnSelectListener {
	}
}
