/*
 * Shows one web page with JavaScript enabled and links followed inside the view. The WebView is
 * built in code, and this activity destroys it itself.
 */
package com.calvinor.android.common;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra, titled by the "title" extra when there is one; the back key
 * goes back in the page history first.
 */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and an empty WebView is shown.
        String url = extras == null ? null : extras.getString("url");
        String title = extras == null ? null : extras.getString("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // Null when the theme has no action bar, so the up arrow is skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links open in this view instead of being handed to another
        // app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back while the page has history; otherwise the default handling closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Destroyed before super and cleared, so a late key event cannot reach a dead view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
