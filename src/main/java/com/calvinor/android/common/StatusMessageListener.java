package com.calvinor.android.common;

/**
 * A screen that shows the system message and update notice.
 */
public interface StatusMessageListener {
    void showStatus(StatusMessage status);
}
