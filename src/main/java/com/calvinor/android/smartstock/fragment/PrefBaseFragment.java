/*
 * Base for the settings fragments: it fetches the preference manager's SharedPreferences on start
 * and listens for changes only between onStart and onStop, with an empty handler for subclasses to
 * override.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

public abstract class PrefBaseFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected SharedPreferences sharedPreferences;

    @Override
    public void onStart() {
        super.onStart();
        // Subclasses call super.onStart first so this field is set before they read it.
        sharedPreferences = getPreferenceManager().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
