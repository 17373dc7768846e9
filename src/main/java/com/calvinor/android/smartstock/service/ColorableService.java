/*
 * Maps a quote's price change to a display color or an indicator drawable for services that render
 * quotes. loadColors must run first: it reads the color scheme from the default preferences and
 * caches resource colors in the public fields that the two lookup methods read. Until then
 * colorMode and every color field are 0.
 */
package com.calvinor.android.smartstock.service;

import android.preference.PreferenceManager;

import com.calvinor.android.common.AsyncService;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstockcn.R;

public abstract class ColorableService extends AsyncService {

    // / color related settings
    public int colorMode;
    public int upRedColor;
    public int upYellowColor;
    public int downGreenColor;
    public int blackColor;

    public int getBlackColor() {
        return blackColor;
    }

    public final void loadColors() {
        // "COLOR" is stored as a string, so a non-numeric value makes parseInt throw
        // NumberFormatException.
        colorMode = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(this).getString("COLOR", "0"));
        upRedColor = getResources().getColor(R.color.up_red);
        upYellowColor = getResources().getColor(R.color.up_yellow);
        downGreenColor = getResources().getColor(R.color.down_green);
        blackColor = getResources().getColor(R.color.black);
    }

    public final int getIndicatorResource(SimpleQuote simpleQuote){
        int resId = 0;
        if (simpleQuote == null) {
            resId = R.drawable.dot_gray;
        } else {
            simpleQuote.getId();
            // A halted quote gets the black dot even when its margin is non-zero.
            if (simpleQuote.getMargin() == 0 || simpleQuote.stopped()) {
                resId = R.drawable.dot_black;
            } else if (simpleQuote.getMargin() > 0) {
                // Mode 1 shows rises red and falls green; every other mode swaps them.
                resId = colorMode == 1 ? R.drawable.dot_red
                        : R.drawable.dot_green;
            } else if (simpleQuote.getMargin() < 0) {
                resId = colorMode == 1 ? R.drawable.dot_green
                        : R.drawable.dot_red;
            } else {
                resId = 0;
            }
        }
        return resId;
    }

    /**
     * Mode 1 gives upRedColor for rises and downGreenColor for falls. Mode 0 gives downGreenColor
     * for rises and upRedColor for falls. Any other mode gives downGreenColor for rises and
     * upYellowColor for falls. A null quote or a zero margin gives blackColor.
     */
    public final int getMarginColor(final SimpleQuote simpleQuote) {
        return (simpleQuote == null) ?
                getBlackColor() :
            (simpleQuote.getMargin() == 0) ? getBlackColor() : ((simpleQuote.getMargin() > 0) ? (colorMode == 1 ? upRedColor : downGreenColor)
                : ((simpleQuote.getMargin() < 0) ? (colorMode == 0 ? upRedColor : (colorMode == 1 ? downGreenColor : upYellowColor))
                        : getBlackColor()));
    }
}
