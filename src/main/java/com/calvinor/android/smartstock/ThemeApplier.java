/*
 * Sets the activity theme from the BACKGROUND preference, which is stored as a string defaulting
 * to "0": 0 selects the light style and 1 the dark one.
 */
package com.calvinor.android.smartstock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvinor.android.smartstockcn.R;

public final class ThemeApplier {

    public static void applyTheme(Activity activity) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(activity);
        String background = preference.getString("BACKGROUND", "0");

        // A non-numeric value is caught and any other number matches no case, so the activity
        // keeps its current theme.
        try {
            switch (Integer.parseInt(background)) {
            case 0:
                activity.setTheme(R.style.Theme_Stock_Light);
                break;
            case 1:
                activity.setTheme(R.style.Theme_Stock_Dark);
                break;
            }
        } catch (Exception e) {
        }
    }
}
