/*
 * Static helpers that read the context's resources to convert dip to pixels, classify screen size
 * and density, and parse HTML with inline drawables. Each call reads the current configuration or
 * display metrics again, so results follow configuration changes.
 */
package com.calvinor.android.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Converts density-independent pixels to whole pixels, rounded.
     */
    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive values: at density 1.5, 3dp gives 4.5 +
        // 0.5 = 5.0, so 5 px, and 1dp gives 2.0, so 2 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int getScreenSize(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // the same int.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isSmallScreen(Context context) {
        return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Large or extra large screens.
     */
    public static boolean isLargeScreen(Context context) {
        // The size constants rise from small to xlarge, so this covers both large and xlarge; an
        // undefined size (0) falls below.
        return getScreenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Screens at least 600 dp wide in both orientations.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * ldpi screens (below 160 dpi).
     */
    public static boolean isLowDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_MEDIUM;
    }

    /**
     * Parses HTML text; an <img src="name"> shows the app's drawable of that name, imageSize
     * pixels square, tinted with color.
     */
    @SuppressWarnings("deprecation")
    public static Spanned toSpanned(final Context context, String html, final int imageSize, final int color) {
        return Html.fromHtml(html, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // getIdentifier gives 0 for an unknown name, and returning null leaves that image
                // to Html's own fallback.
                int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
                if (id == 0) {
                    return null;
                }
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other users of the same resource.
                Drawable drawable = context.getResources().getDrawable(id).mutate();
                drawable.setBounds(0, 0, imageSize, imageSize);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return drawable;
            }
        }, null);
    }
}
