package com.calvinor.android.common;

import android.os.AsyncTask;

/**
 * Runs an AsyncTask with its parameters.
 */
public interface TaskExecutor {
    @SuppressWarnings("rawtypes")
    void execute(AsyncTask task, Object... params);
}
