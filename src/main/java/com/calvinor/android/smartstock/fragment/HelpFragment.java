/*
 * Shows the bundled FAQ page in the WebView created by WebViewFragment, optionally jumping to an
 * anchor. The arguments and their "anchor" key are both optional. With no usable anchor the page
 * loads plainly; otherwise "#" and the anchor are appended, so "install" loads faq.html#install.
 */
package com.calvinor.android.smartstock.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvinor.android.common.WebViewFragment;
import com.calvinor.android.common.utils.StringUtils;

public class HelpFragment extends WebViewFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast relies on WebViewFragment's view being the WebView itself.
		WebView webView = (WebView) super.onCreateView(inflater, container, savedInstanceState);
		String anchor = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			anchor = bundle.getString("anchor");
		}
        if (StringUtils.isEmpty(anchor)) {
		  webView.loadUrl("file:///android_asset/faq.html");
        } else {
		  webView.loadUrl("file:///android_asset/faq.html" + "#" + anchor);
        }
		return webView;
	}
}
