package com.calvinor.android.common;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so they run in parallel instead of one after another on
 * the serial default executor.
 */
public final class TaskUtils implements TaskExecutor {

    @SuppressWarnings({
        "rawtypes", "unchecked"
    })
    @Override
    public void execute(AsyncTask task, Object... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isFinished(AsyncTask task) {
        return task.getStatus() == AsyncTask.Status.FINISHED;
    }
}
