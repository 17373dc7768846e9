package com.calvinor.android.smartstock.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Recolours chart images: on a dark background the colours are inverted so the white chart
 * background turns dark and the lines stay visible.
 */
public final class DrawableUtils {

    private static final float[] INVERT = {
        -1, 0, 0, 0, 255,
        0, -1, 0, 0, 255,
        0, 0, -1, 0, 255,
        0, 0, 0, 1, 0
    };

    public static void adjustColors(Drawable drawable, boolean dark) {
        if (drawable == null) {
            return;
        }
        if (dark) {
            drawable.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(INVERT)));
        } else {
            drawable.clearColorFilter();
        }
    }

    public static void applyStyle(Drawable drawable, boolean dark) {
        adjustColors(drawable, dark);
    }
}
