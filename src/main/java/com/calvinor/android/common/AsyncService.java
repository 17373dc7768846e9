/*
 * IntentService base whose no-argument constructor names the worker after the current time in
 * milliseconds.
 */
package com.calvinor.android.common;

import android.app.IntentService;

public abstract class AsyncService extends IntentService {

    public AsyncService() {
        super("" + System.currentTimeMillis());
    }

    public AsyncService(String name) {
        super(name);
    }
}
