/*
 * Provider variant of PortfolioWidget whose widget id lookup covers only the instances placed with
 * this class, so refreshes and updates started through it reach only those widgets.
 */
package com.calvinor.android.smartstock.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class PortfolioWidget_4_4 extends PortfolioWidget {

    @Override
    protected final int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context.getApplicationContext())
                .getAppWidgetIds(new ComponentName(context, PortfolioWidget_4_4.class));
    }

}
