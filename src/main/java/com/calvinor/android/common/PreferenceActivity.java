/*
 * Routes this platform preference activity's content, menu, title and lifecycle calls through an
 * AppCompatDelegate, so its screens get an AppCompat action bar and widgets. The delegate's view
 * factory and onCreate must run before super.onCreate. The later lifecycle callbacks are forwarded
 * after the superclass has run. Header mode is widened to cover a single fragment page, and
 * fragment names from intents are checked by package prefix.
 */
package com.calvinor.android.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A platform PreferenceActivity (preference headers and screens) that shows an AppCompat action
 * bar through an AppCompatDelegate.
 */
public abstract class PreferenceActivity extends android.preference.PreferenceActivity {
    /**
     * Created lazily by getDelegate; always read through that method, never directly.
     */
    private AppCompatDelegate delegate;

    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // No delegate callback is passed.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate so views inflated from then on get AppCompat widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The delegate places the content under its own action bar instead of in the platform
        // window.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwarded so the action bar shows the same title as the window.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * A page opened from a header shows its fragment alone: that is still the header mode, not the
     * single list of preferences.
     */
    @Override
    public boolean hasHeaders() {
        // EXTRA_SHOW_FRAGMENT names the fragment that a header launched, so an intent carrying it
        // counts as header mode even without a header list.
        return super.hasHeaders() || getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) != null;
    }

    /** Header fragments may be the app's own classes only. */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // A plain prefix test on the class name: "com.calvinor.android.settings.X" passes, and a
        // name in any other package is refused.
        return fragmentName.startsWith("com.calvinor.android.");
    }
}
