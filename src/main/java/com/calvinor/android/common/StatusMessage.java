package com.calvinor.android.common;

import android.os.Bundle;

/**
 * The system message and newest version the app's server announces, as SystemMessageService
 * broadcasts them.
 */
public final class StatusMessage {
    public String message;
    public String updateMessage;
    public String pageURL;
    public int versionCode;

    public static StatusMessage fromBundle(Bundle extras) {
        StatusMessage status = new StatusMessage();
        if (extras != null) {
            status.message = extras.getString("message");
            status.updateMessage = extras.getString("updateMessage");
            status.pageURL = extras.getString("pageURL");
            status.versionCode = extras.getInt("versionCode");
        }
        return status;
    }
}
