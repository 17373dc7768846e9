/*
 * Runs on the IntentService worker thread, handling one intent at a time. It requires a base_url
 * extra, fetches base_url + "?" + the device parameters, parses the reply as JSON, saves the raw
 * reply and installs its "configs" object in the application. If the announced versionCode is
 * higher than the installed one, it posts an update notification from the text and icon extras. It
 * then broadcasts the message fields to the app's own package, keyed as StatusMessage.fromBundle
 * reads them.
 */
package com.calvinor.android.common;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.calvinor.android.common.utils.AppInfoUtils;

import org.json.JSONObject;

/**
 * Fetches the app metadata from the URL it is given: stores it for AbsApplication.getConfig,
 * posts an update notification when a newer version than the installed one is announced, and
 * broadcasts the system message and update state to the open launcher.
 */
public class SystemMessageService extends IntentService {
    /**
     * Required: an intent without it, or with an empty value, does nothing.
     */
    public static final String BASE_URL_KEY = "base_url";
    public static final String UPDATE_NOTIFY_TEXT_KEY = "update_notify_text";
    public static final String SECONDARY_UPDATE_NOTIFY_TEXT_KEY = "secondary_update_notify_text";
    /** Carries the notification's icon. */
    public static final String UPDATE_NOTIFY_ICON_KEY = "update_notify_icon";

    public SystemMessageService() {
        super("SystemMessageService");
    }

    /**
     * Includes the package name, so the action differs for every app that uses this service.
     */
    public static String getAction(Context context) {
        return context.getPackageName() + ".SYSTEM_MESSAGE";
    }

    /**
     * A fixed id per package, so a newer announcement replaces the earlier notification instead of
     * adding a second one.
     */
    public static int getNotificationId(Context context) {
        return context.getPackageName().hashCode();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Tolerates a null intent; TextUtils.isEmpty below also covers a missing key.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || TextUtils.isEmpty(extras.getString(BASE_URL_KEY))) {
            return;
        }
        AbsApplication application = (AbsApplication) getApplication();
        String response = application.getHttpClient().get(extras.getString(BASE_URL_KEY) + "?" + application.getDeviceParams(), null);
        // A null or empty reply stops here, leaving the stored config and the application's
        // configs unchanged.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        JSONObject json;
        // A reply that is not a JSON object is dropped the same way; nothing is saved or
        // broadcast.
        try {
            json = new JSONObject(response);
        } catch (Exception e) {
            return;
        }
        // Read back by AbsApplication on its next start, and in use from now on.
        getSharedPreferences("_appconfigs", Context.MODE_PRIVATE).edit().putString("_appconfigs_key", response).apply();
        // optJSONObject yields null when "configs" is absent, so a reply without it clears the
        // live configs.
        application.configs = json.optJSONObject("configs");

        Bundle status = new Bundle();
        status.putString("message", json.optString("message"));
        status.putString("updateMessage", json.optString("updateMessage"));
        status.putString("pageURL", json.optString("pageURL"));
        status.putInt("versionCode", json.optInt("versionCode"));
        // Installed 41 and announced 42 posts the notification; an equal or missing versionCode
        // (optInt gives 0) does not.
        if (json.optInt("versionCode") > AppInfoUtils.getVersionCode(this)) {
            notifyUpdate(extras.getString(UPDATE_NOTIFY_TEXT_KEY), extras.getString(SECONDARY_UPDATE_NOTIFY_TEXT_KEY),
                    json.optString("pageURL"), extras.getInt(UPDATE_NOTIFY_ICON_KEY));
        }
        // Sent whether or not an update was announced; setPackage keeps delivery to this app's
        // receivers.
        sendBroadcast(new Intent(getAction(this)).setPackage(getPackageName()).putExtras(status));
    }

    private void notifyUpdate(String text, String secondaryText, String pageURL, int icon) {
        // Without a page the notification opens the app's market page.
        Uri uri = Uri.parse(TextUtils.isEmpty(pageURL) ? "market://details?id=" + getPackageName() : pageURL);
        // FLAG_UPDATE_CURRENT makes a repeated notification reuse the pending intent with the new
        // URL.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, uri),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "system_message";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O on, and the channel takes the notification text
            // as its name.
            manager.createNotificationChannel(new NotificationChannel(channelId, text, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setContentTitle(text)
                .setContentText(secondaryText)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(getNotificationId(this), builder.build());
    }
}
