/*
 * Configuration screen for the enhanced portfolio widget. It reuses PortfolioWidgetConfig with a
 * PortfolioWidgetEnhanced instance, created on first request and then reused, and supplies its own
 * list help text.
 */
package com.calvinor.android.smartstock.widget;

import com.calvinor.android.smartstockcn.R;

public class PortfolioWidgetEnhancedConfig extends PortfolioWidgetConfig {
       
    Widget widget;

    @Override
    protected final Widget getWidget(){
        if (this.widget != null){
            return this.widget;
        } else{
            this.widget = new PortfolioWidgetEnhanced();
            return this.widget;
        }
    }
   
    @Override
    protected final int getHelpTextResId(){
        return R.string.portfolio_widget_list_help_2;
    }

}
