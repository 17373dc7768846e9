/*
 * Builds a fresh WebView each time the fragment's view is created, and destroys it when the
 * fragment is destroyed.
 */
package com.calvinor.android.common;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A fragment whose view is a WebView that follows links itself; subclasses load the page.
 */
public class WebViewFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is created again, for example on return from the back stack, the old
        // WebView is destroyed first.
        if (webView != null) {
            webView.destroy();
        }
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
