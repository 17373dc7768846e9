/*
 * Base Application that gathers device and user identity at startup and serves it to the rest of
 * the app. onCreate loads the stored user id and time, derives a hashed device id, reads the
 * channel from manifest metadata, and restores cached JSON configs from shared preferences. It
 * then creates the AppHelper and registers a handler with a connectivity listener, so messages
 * from that listener refresh the helper. The identity fields feed getDeviceParams for query
 * strings and getDeviceInfo for the feedback email, while subclasses supply the app name,
 * notification icon and analytics tracker. onTerminate undoes the listener registration.
 */
package com.calvinor.android.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.AnalyticsTracker;
import com.calvinor.android.common.utils.AppHelper;
import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.common.utils.AppRaterConfig;
import com.calvinor.android.common.utils.EmailSender;
import com.calvinor.android.common.utils.NetworkConnectivityListener;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.common.utils.UserInfoLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class AbsApplication extends Application {
    private Map<String, Object> attributes = new HashMap<String, Object>();
    private Handler updateHandler;
    public UpdateState updateState;
    /**
     * Created in onCreate and null before it; Activity.onCreate and MessageHandler both call
     * refresh on it, so both depend on onCreate having run.
     */
    public AppHelper appHelper;
    private NetworkConnectivityListener connectivityListener;
    public boolean isHighDensity;
    public boolean isLowDensity;
    private boolean isMidDensity;
    public String userId;
    /**
     * Holds the "configs" object from the cached JSON in shared preferences; it stays null when
     * nothing is cached or parsing fails, and getConfig then returns defaults.
     */
    JSONObject configs;
    public String deviceId;
    public long userTime;
    long startTime;
    /**
     * Static, and set in onCreate from a manifest metadata entry; it falls back to an empty
     * string, so it is not null after startup.
     */
    public static String channel;
    StatusMessage statusMessage;
    AppRaterConfig appRaterConfig;
    Handler handler = new Handler();

    /**
     * Calls createAnalytics on every call, so a subclass that builds a new tracker each time gives
     * each caller its own object; the result is never null.
     */
    public final AnalyticsTracker getAnalytics() {
        AnalyticsTracker analytics = createAnalytics();
        if (analytics == null) {
            // No-op tracker when the subclass provides none
            analytics = new AnalyticsTracker() {
                @Override
                public final void onResume(Context context) {
                }

                @Override
                public final void onPause(Context context) {
                }

                @Override
                public final void trackEvent(Context context, String name) {
                }

                @Override
                public final void trackEvent(Context context, String name, Map<String, String> value) {
                }
            };
        }
        return analytics;
    }

    public HttpClient getHttpClient() {
        return HttpClient.getInstance(this);
    }

    /**
     * optString returns the value's string form, so a stored number 30 comes back as "30".
     */
    public final String getConfig(String key, String defaultValue) {
        if (configs != null && configs.has(key)) {
            return configs.optString(key);
        }
        return defaultValue;
    }

    /**
     * Null and empty both map to ""; any other value is form-encoded as UTF-8, so "a b&c" becomes
     * "a+b%26c".
     */
    public static String urlEncode(String field) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(field)) {
            return "";
        }
        return URLEncoder.encode(field, "utf-8");
    }

    private String getMetadataPath() {
        return appHelper.getBaseUrl() + "/app_metadata";
    }

    /**
     * Every field is URL-encoded except versionCode, which is an int. If anything throws, the
     * empty string assigned before the try is returned, so callers get either the full query
     * string or "". A null userId or deviceId becomes an empty value such as "&deviceId=".
     */
    public final String getDeviceParams() {
        int sdk = Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        String packageName = getPackageName();
        int versionCode = AppInfoUtils.getVersionCode(this);
        String versionName = AppInfoUtils.getVersionName(this);
        String lang = AppInfoUtils.getLanguage(this);
        String countryCode = AppInfoUtils.getCountry(this);
        String deviceParams = "";
        try {
            deviceParams = new StringBuilder("sdk=").append(urlEncode(String.valueOf(sdk)))
            .append("&model=").append(urlEncode(model))
            .append("&appName=").append(urlEncode(packageName))
            .append("&versionCode=").append(versionCode)
            .append("&versionName=").append(urlEncode(versionName))
            .append("&lang=").append(urlEncode(lang))
            .append("&country=").append(urlEncode(countryCode))
            .append("&channel=").append(urlEncode(channel))
            .append("&userId=").append(urlEncode(userId))
            .append("&userTime=").append(urlEncode("" + userTime))
            .append("&deviceId=").append(urlEncode(deviceId)).toString();
        } catch (Exception e) {

        }
        return deviceParams;
    }

    /**
     * Network type is "WIFI" on Wi-Fi, the mobile subtype name otherwise, and the text "null" when
     * there is no active network. The zone uses the pattern Z, e.g. "+0100". Zone, SIM country and
     * operator fall back to "N/A" only when their lookups throw. Null identity fields print as
     * "null".
     */
    private String getDeviceInfo() {
        int sdk = Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        int versionCode = AppInfoUtils.getVersionCode(this);
        String lang = AppInfoUtils.getLanguage(this);
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String networkType = "null";
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
            } else {
                networkType = networkInfo.getSubtypeName();
            }
        }

        String zone = "N/A";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("Z");
            zone = sdf.format(new Date());
        } catch (Exception e) {

        }

        String simCountryIso = "N/A";
        String networkOperatorName = "N/A";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            simCountryIso = telephonyManager.getSimCountryIso();
            networkOperatorName = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {

        }

        return new StringBuilder("S:").append(sdk)
        .append("|M:").append(model)
        .append("|V:").append(versionCode)
        .append("|N:").append(networkType)
        .append("|L:").append(lang)
        .append("|C:").append(simCountryIso)
        .append("|O:").append(networkOperatorName)
        .append("|T:").append(zone)
        .append("|CH:").append(channel)
        .append("|UID:").append(userId)
        .append("|UT:").append(userTime)
        .append("|DID:").append(deviceId)
        .toString();
    }

    public static String getSupportEmail() {
        return "feedback@mail.example";
    }

    public abstract String getAppName();

    /**
     * Subject reads "Name (versionName, package)", e.g. "Notes (1.2, com.x.notes)". The body
     * starts with blank lines for the user, then a separator, the getDeviceInfo string and a
     * notice string.
     */
    public final void sendFeedback(Context context) {
        String subjectFormat = getAppName() + " (" + AppInfoUtils.getVersionName(this) + ", " + getPackageName() + ")";
        EmailSender.send(context, 
                getAppName(), 
                subjectFormat, 
                getSupportEmail(), 
                "\n\n\n\n-----------\n" + getDeviceInfo() + "\n" + getString(R.string.kit_feedback_notice));
    }
    
    /**
     * Returns false both when there is no active network and when the active one is not connected.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onTerminate() {
        // Reverses the end of onCreate: the handler is taken out of the listener's map, then the
        // listener stops.
        if (connectivityListener != null) {
            connectivityListener.handlers.remove(updateHandler);
            connectivityListener.stopListening();
        }
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        // Relax the thread policy through reflection so platforms without StrictMode still run
        try {
            Class<?> strictMode = Class.forName("android.os.StrictMode");
            Class<?> threadPolicy = Class.forName("android.os.StrictMode$ThreadPolicy");
            // LAX is a static field, so it is read with a null receiver. A missing class, field or
            // method lands in the catch, and startup continues with the default policy.
            Object lax = threadPolicy.getField("LAX").get(null);
            strictMode.getMethod("setThreadPolicy", threadPolicy).invoke(null, lax);
        } catch (Throwable t) {

        }
        super.onCreate();
        // A density of 1.5 and above counts as high, below 1.0 as low, and anything in between as
        // mid; for example 0.75 is low, 1.0 is mid and 2.0 is high.
        float density = getResources().getDisplayMetrics().density;
        isHighDensity = density >= 1.5f;
        isLowDensity = density < 1.0f;
        isMidDensity = density < 1.5f && density >= 1.0f;

        UserInfoLoader userInfoLoader = UserInfoLoader.load(this);
        userId = userInfoLoader.userId;
        userTime = userInfoLoader.userTime;

        // A secondary id is used when the primary one is empty; if both are empty, deviceId stays
        // null.
        String did = AppInfoUtils.getDeviceId(this);
        if (TextUtils.isEmpty(did)) {
            did = AppInfoUtils.getSecondaryDeviceId(this);
        }
        if (!TextUtils.isEmpty(did)) {
            try {
                // The raw id is turned into a name-based UUID with the dashes removed, giving 32
                // hex characters, so the field holds the hash rather than the raw id.
                deviceId = UUID.nameUUIDFromBytes(did.getBytes("UTF-8")).toString().replace("-", "");
            } catch (Exception e) {

            }
        }

        channel = AppInfoUtils.getMetaData(this, "UMENG_CHANNEL");
        if (channel == null) {
            channel = "";
        }

        // Configs are loaded only while still null, and the cached JSON must wrap the values under
        // a "configs" key.
        if (configs == null) {
            SharedPreferences sp = getSharedPreferences("_appconfigs", Context.MODE_PRIVATE);
            if (sp != null) {
                String jsonString = sp.getString("_appconfigs_key", null);
                if (!TextUtils.isEmpty(jsonString)) {
                    try {
                        configs = new JSONObject(jsonString).optJSONObject("configs");
                    } catch (Exception e) {

                    }
                }
            }
        }

        // appHelper is created before the handler is registered with the listener, because
        // MessageHandler dereferences it for every message it handles.
        updateState = new UpdateState();
        appHelper = new AppHelper(this);
        updateHandler = new MessageHandler(this);
        connectivityListener = new NetworkConnectivityListener();
        connectivityListener.startListening(this);
        connectivityListener.handlers.put(updateHandler, 1);
    }
    
    public abstract int getNotificationIcon();

    /**
     * Starts SystemMessageService with extras under the service's keys: the metadata URL, the
     * update text formatted with the app name, a secondary line and the subclass's icon.
     */
    public final void showUpdateNotification() {
        if (!StringUtils.isEmpty(getMetadataPath())) {
            Intent intent = new Intent(this, SystemMessageService.class);
            Bundle bundle = new Bundle();
            String updateText = String.format(getResources().getString(R.string.kit_update_avalaible), new Object[] {
                getAppName()
            });
            bundle.putString(SystemMessageService.BASE_URL_KEY, getMetadataPath());
            bundle.putString(SystemMessageService.UPDATE_NOTIFY_TEXT_KEY, updateText);
            bundle.putString(SystemMessageService.SECONDARY_UPDATE_NOTIFY_TEXT_KEY, getString(R.string.kit_click_to_view));
            bundle.putInt(SystemMessageService.UPDATE_NOTIFY_ICON_KEY, getNotificationIcon());
            intent.putExtras(bundle);
            startService(intent);
        }
    }

    public abstract AnalyticsTracker createAnalytics();

    /**
     * Static nested class that reaches the application only through dataIn; it casts dataIn to
     * AbsApplication and refreshes its appHelper, so dataIn must be the application.
     */
    private static final class MessageHandler extends ActivityHandler {
        public MessageHandler(AbsApplication application) {
            super(application);
        }

        @Override
        public final void handleMessage(Message msg, Object dataIn) {
            AbsApplication application = (AbsApplication)dataIn;
            application.appHelper.refresh();
        }
    }
}
