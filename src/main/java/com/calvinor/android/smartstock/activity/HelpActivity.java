/*
 * Shows the bundled FAQ page in a WebView, scrolled to an optional "anchor" extra, with buttons
 * for sending feedback and viewing more apps. Links with a file scheme stay in the WebView, and
 * any other link is handed to a VIEW intent.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstockcn.R;

public class HelpActivity extends BaseActivity {
	
    private WebView webView;
    
    private final View.OnClickListener contactClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
        	app.sendFeedback(HelpActivity.this);
        }
    };

    private final View.OnClickListener moreAppsClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
        	Application.openPublisherPage(HelpActivity.this);
        }
    };
    
    /** Keeps local asset pages in the WebView and opens other links externally. */
    private final class ExternalLinkWebViewClient extends WebViewClient {
        private ExternalLinkWebViewClient() {
        }

        /**
         * Returning false lets the WebView load asset pages itself; true means the link was passed
         * to the activity started here.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file"))
                return false;
            HelpActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            return true;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Application application = (Application) getApplication();
        // Title is the app name followed by its version name.
        setTitle(application.getString(R.string.app_name) + " " + AppInfoUtils.getVersionName(application));
        setContentView(R.layout.help);
        webView = (WebView)findViewById(R.id.help_contents);
        webView.setWebViewClient(new ExternalLinkWebViewClient());
        Bundle bundle = getIntent().getExtras();
        String anchor = null;
        if (bundle != null)
            anchor = bundle.getString("anchor");
        String url = "file:///android_asset/faq.html";
        if (!StringUtils.isEmpty(anchor))
            url += "#" + anchor;
        // Restores the saved WebView state when the saved bundle carries the flag; otherwise it
        // loads the url fresh.
        if (savedInstanceState != null && savedInstanceState.getBoolean("webview_state_present", false))
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(url);
        findViewById(R.id.contact_button).setOnClickListener(contactClickListener);
        findViewById(R.id.moreapp_button).setOnClickListener(moreAppsClickListener);
    }
}
