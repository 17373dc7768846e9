/*
 * Shows the news settings inflated from XML, with no handlers beyond the base fragment's.
 */
package com.calvinor.android.smartstock.fragment;

import android.os.Bundle;

import com.calvinor.android.smartstockcn.R;

public class PrefNewsFragment extends PrefBaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_news);
    }
}
