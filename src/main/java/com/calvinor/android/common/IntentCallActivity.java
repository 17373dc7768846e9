/*
 * Activity without an action bar that splits its launching URI into a module and a function,
 * passes them with the intent extras to onIntentCall, then finishes.
 */
package com.calvinor.android.common;

import android.os.Bundle;
import android.text.TextUtils;

public abstract class IntentCallActivity extends Activity {

    @Override
    public final boolean hasActionBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String url = getIntent().getData().toString();
            String path = url.substring(url.indexOf("://") + 3);
            int domainIndex = path.indexOf("/");
            String module = null;
            String func = null;
            if (domainIndex > 0) {
                module = path.substring(0, domainIndex);
                func = path.substring(domainIndex + 1, path.length());
            } else {
                module = path;
            }

            // A missing URI, an empty module or any exception skips onIntentCall, but finish still
            // runs.
            if (TextUtils.isEmpty(module)) {
                throw new Exception("");
            }

            onIntentCall(module, func, getIntent().getExtras());
        } catch (Exception e) {

        }
        finish();
    }

    protected abstract void onIntentCall(String module, String func, Bundle param);
}
