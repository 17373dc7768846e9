/*
 * Routes a content type and content string: type "0" opens the activity whose class name is given
 * (or Launcher when content is empty), type "1" opens WebViewActivity with the content as its
 * "url" extra; any other type does nothing.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class IntentCallActivity extends com.calvinor.android.common.IntentCallActivity {

	@Override
	protected final void onIntentCall(String contentType, String content, Bundle extras) {
		if (contentType.equals("0")) {
			// Application
			if (TextUtils.isEmpty(content)) {
				Intent i = new Intent(this, Launcher.class);
				startActivity(i);
			} else {
				// Content is "className/data"; for "a.b.C/42/x" the class is a.b.C, "__data" is
				// "42" and later segments are dropped.
				String[] parts = content.split("/");
				Class<?> clazz = null;
				try {
					// An unknown class name is swallowed, leaving clazz null so nothing starts.
					clazz = Class.forName(parts[0]);
				} catch (Exception e) {
				}
				if (clazz != null) {
					Intent appIntent = new Intent(this, clazz);
					// The caller's extras bundle is reused as is when present, with "__data" added
					// to it.
					Bundle bundle = extras != null ? extras : new Bundle();
					if (parts.length > 1) {
						bundle.putString("__data", parts[1]);
					}
					appIntent.putExtras(bundle);
					startActivity(appIntent);
				}
			}
		} else if (contentType.equals("1")) {
			// Web Page
			Intent intent = new Intent(this, WebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", content);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}


}
