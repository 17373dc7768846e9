/*
 * A preference that opens a colour dialog on click, starting from the stored colour or the
 * declared default. It stores the picked colour only when the change listener accepts it.
 */
package com.calvinor.android.smartstock.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A colour setting of a widget, stored as an int and chosen with ColorPickerDialog.
 */
public final class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorSelectedListener {

    /**
     * Used only while nothing has been persisted yet. It stays 0 when no default is declared.
     */
    int defaultColor;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the declared default as an int, giving 0 when the attribute holds none.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The cast runs only when a default was given. Otherwise defaultColor keeps 0.
        if (defaultValue != null) {
            defaultColor = (Integer) defaultValue;
        }
    }

    @Override
    protected void onClick() {
        // getPersistedInt returns the stored colour if there is one, else defaultColor.
        new ColorPickerDialog(getContext(), this, getPersistedInt(defaultColor)).show();
    }

    @Override
    public void onColorSelected(int color) {
        // A change listener can veto the colour by returning false, and then nothing is stored.
        if (callChangeListener(color)) {
            persistInt(color);
        }
    }
}
