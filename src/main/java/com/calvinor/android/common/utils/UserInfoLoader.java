package com.calvinor.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The user's identity on this install, kept in the "_userinfo" preferences and made on first use.
 */
public final class UserInfoLoader {
    private static UserInfoLoader instance;

    public String userId;
    /** When userId was given out, in ms. */
    public long userTime;
    /** When this install's user info was made, in ms. */
    public long createTime;
    /** When user info was last fetched from the server, in ms; 0 when never. */
    public long lastFetchTime;
    /** A random id of this install, stable until the app's data is cleared. */
    public String deviceId;

    private UserInfoLoader() {
    }

    public static synchronized UserInfoLoader getInstance(Context context) {
        if (instance == null) {
            load(context);
        }
        return instance;
    }

    /**
     * Reads the stored user info, making and saving a new one when there is none.
     */
    public static synchronized UserInfoLoader load(Context context) {
        SharedPreferences sp = context.getSharedPreferences("_userinfo", Context.MODE_PRIVATE);
        UserInfoLoader info = new UserInfoLoader();
        info.userId = sp.getString("userId", null);
        info.userTime = sp.getLong("userTime", 0);
        info.createTime = sp.getLong("createTime", 0);
        info.lastFetchTime = sp.getLong("lastFetchTime", 0);
        info.deviceId = sp.getString("deviceId", null);
        if (TextUtils.isEmpty(info.userId) || TextUtils.isEmpty(info.deviceId)) {
            long now = System.currentTimeMillis();
            if (TextUtils.isEmpty(info.userId)) {
                info.userId = UUID.randomUUID().toString().replace("-", "");
                info.userTime = now;
            }
            if (TextUtils.isEmpty(info.deviceId)) {
                info.deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            if (info.createTime == 0) {
                info.createTime = now;
            }
            sp.edit().putString("userId", info.userId)
                    .putLong("userTime", info.userTime)
                    .putLong("createTime", info.createTime)
                    .putString("deviceId", info.deviceId)
                    .commit();
        }
        instance = info;
        return info;
    }
}
