package com.calvinor.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlRouter {

    private UrlRouter() {
    }

    /**
     * For a WebView's shouldOverrideUrlLoading: http and https links stay in the view (false);
     * mailto: opens a mail app, market: and any other scheme the app that views it (true).
     */
    public static boolean handleUrl(Context context, String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) {
            return false;
        }
        Intent intent;
        if (scheme.equals("mailto")) {
            intent = new Intent(Intent.ACTION_SENDTO, uri);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Nothing handles it; the link is still kept out of the view
        }
        return true;
    }
}
