/*
 * Applies the app theme before the inherited onCreate runs, since a theme must be set before the
 * activity's views are created.
 */
package com.calvinor.android.smartstock.activity;

import android.os.Bundle;

import com.calvinor.android.smartstock.ThemeApplier;

public class WebViewActivity extends com.calvinor.android.common.WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);
    }
}
