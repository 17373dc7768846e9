package com.calvinor.android.smartstock.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvinor.android.smartstockcn.R;

/**
 * A color picker dialog.
 */
public final class ColorPickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener, TextWatcher, SeekBar.OnSeekBarChangeListener {
	ImageView colorPreview;
	public interface OnColorSelectedListener {

		/**
		 * Called when the OK button of {@link ColorPickerDialog} is pressed.
		 * 
		 * @param color
		 *            The selected color.
		 */
		void onColorSelected(int color);
	}

	/**
	 * Listener notified when a color is selected.
	 */
	private OnColorSelectedListener listener;

	boolean showAlpha;


	/**
	 * The dialog context.
	 */
	Context context;

	/**
	 * Instantiates a new {@link ColorPickerDialog}.
	 * 
	 * @param context
	 *            The dialog context.
	 * @param listener
	 *            Listener notified when a color is selected.
	 * @param initialColor
	 *            The color to show when the dialog is started.
	 */
	public ColorPickerDialog(Context context,
			OnColorSelectedListener listener, int initialColor) {
		super(context);

		this.context = context;
		this.listener = listener;
		this.initialColor = initialColor;

		// Show the OK/Cancel buttons.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		// A null listener lets the negative button close the dialog without calling
		// onColorSelected.
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
				(OnClickListener) null);

		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Do not let the dialog be cancelled with the back key.
		setCancelable(false);

		// Get the custom layout.
		View v = inflater.inflate(R.layout.color, null);
		setView(v);

		// Older platforms with the default background get a white view background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("BACKGROUND", "0")) <= 0) {
			v.setBackgroundColor(context.getResources().getColor(android.R.color.white));
		}
		setTitle(context.getString(R.string.color_picker));

		// Get references to the various controls.
		redBar = (SeekBar) v.findViewById(R.id.red_bar);
		greenBar = (SeekBar) v.findViewById(R.id.green_bar);
		blueBar = (SeekBar) v.findViewById(R.id.blue_bar);
		alphaBar = (SeekBar) v.findViewById(R.id.alpha_bar);
		colorPreview = (ImageView) v.findViewById(R.id.color_preview);
		alphaLabel = (TextView) v.findViewById(R.id.alpha_label);
		hexText = (TextView) v.findViewById(R.id.rgb);

		// Set the bars to their initial values.
		int alpha = Color.alpha(initialColor);
		int r = Color.red(initialColor);
		int g = Color.green(initialColor);
		int b = Color.blue(initialColor);

		// The preview uses all four channels, so a transparent initial color shows no fill.
		colorPreview.setBackgroundColor(Color.argb(alpha, r, g, b));

		redBar.setProgress(r);
		greenBar.setProgress(g);
		blueBar.setProgress(b);
		alphaBar.setProgress(alpha);

		// showAlpha is never assigned in this class, so it is still false when the constructor
		// reads it; the alpha bar and label therefore start hidden, while the alpha bar still
		// holds the initial alpha.
		alphaBar.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
		alphaLabel.setVisibility(showAlpha ? View.VISIBLE : View.GONE);

		// Set the initial HexDecimal value
		int hexValue = Color.argb(alphaBar.getProgress(),
				redBar.getProgress(), greenBar.getProgress(),
				blueBar.getProgress());
		// toHexString drops leading zeros, so a low alpha gives fewer than eight digits, e.g.
		// argb(0x0A,0xFF,0,0) shows "#AFF0000".
		String hex = Integer.toHexString(hexValue);
		hexText.setText("#" + hex.toUpperCase());

		// Assign listeners.
		redBar.setOnSeekBarChangeListener(this);
		greenBar.setOnSeekBarChangeListener(this);
		blueBar.setOnSeekBarChangeListener(this);
		alphaBar.setOnSeekBarChangeListener(this);

	}

    Handler handler = new Handler();

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags refresh the hex text; the preview below updates for every change,
		// including programmatic setProgress calls.
		if(fromUser){
            // Each user move posts its own delayed update, so a fast drag queues several; each one
            // reads the bars when it runs, so the last one leaves the current value.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int hexValue = Color.argb(alphaBar.getProgress(),
                            redBar.getProgress(), greenBar.getProgress(),
                            blueBar.getProgress());
                    String hex = Integer.toHexString(hexValue);
                    hexText.setText("#" + hex.toUpperCase());
                }
            }, 100);

		}
		// Update the preview value.
		colorPreview.setBackgroundColor(Color.argb(alphaBar.getProgress(),
				redBar.getProgress(), greenBar.getProgress(),
				blueBar.getProgress()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing to do here.
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Nothing to do here.
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Nothing to do here.
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Nothing to do here.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case BUTTON_POSITIVE:
			int hexValue = Color.argb(alphaBar.getProgress(),
					redBar.getProgress(), greenBar.getProgress(),
					blueBar.getProgress());
			// Notify the listener.
			this.listener.onColorSelected(hexValue);
			break;
		default:
			break;
		}

		// Both buttons end here; only the positive one reaches the listener.
		this.dismiss();
	}

	SeekBar redBar, greenBar, blueBar, alphaBar;

	/** The initial color for this dialog. */
	int initialColor;

	/** Text views for the hex value and the alpha label. */
	TextView hexText, alphaLabel;

}
