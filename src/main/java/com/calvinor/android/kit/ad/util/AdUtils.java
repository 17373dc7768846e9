/*
 * Static helpers for an ad layer: building request URLs on a replaceable base URL, creating an
 * Apache HttpClient with timeouts and an optional system proxy, and mapping numeric network types
 * to names. Support checks for banner, interstitial and native ads first apply a minimum API level
 * per type, then look the type up in the type arrays, and for some types also check that their SDK
 * view class can be loaded. A type missing from the arrays is reported unsupported even when
 * networkName knows it. Screen density is read once, cached in a static field and used to scale
 * pixel values.
 */
package com.calvinor.android.kit.ad.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.DisplayMetrics;

import com.calvinor.android.common.AbsApplication;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import java.lang.ref.WeakReference;

public final class AdUtils {

    /**
     * Prefix for every URL built here; setBaseUrl changes it for the whole process.
     */
    public static String baseUrl = "http://apps.adserver.example";

    /**
     * Only these types can pass isBannerSupported.
     */
    public static final int[] BANNER_TYPES = {1, 7, 16, 101};
    /**
     * Only these types can pass isInterstitialSupported.
     */
    public static final int[] INTERSTITIAL_TYPES = {201, 203, 204};
    /**
     * Empty, so isNativeSupported returns false for every type.
     */
    public static final int[] NATIVE_TYPES = new int[0];

    /**
     * The application context must be an AbsApplication or the cast throws ClassCastException;
     * appId is appended as given.
     */
    public static String buildWhirlUrl(Context context, String appId) {
        AbsApplication absApp = (AbsApplication) context.getApplicationContext();

        String url = baseUrl + "/whirl?appid=" + appId + "&whirlver=1007&" +
                absApp.getDeviceParams();

        return url;
    }

    /**
     * Like buildWhirlUrl but for the batch custom endpoint, adding nid and location; a null
     * argument is concatenated as the text "null".
     */
    public static String buildCustomUrl(Context context, String appId, String adNid, String location) {
        AbsApplication absApp = (AbsApplication) context.getApplicationContext();
        String url = baseUrl + "/whirl_custom?batch=true&appid=" + appId + "&nid=" + adNid + "&whirlver=1007&" +
                absApp.getDeviceParams() + "&location=" + location;

        return url;
    }

    /**
     * Ignores null or empty input, so this method never sets a blank base URL.
     */
    public static void setBaseUrl(String url) {
        if(url == null || url.length() == 0) {
            return;
        }
        baseUrl = url;
    }

    /**
     * The returned client always has its timeouts set; it gets a proxy only when a live context is
     * on a non-Wi-Fi connection and the system reports a proxy.
     */
    public static HttpClient createHttpClient(WeakReference<? extends Context> wfContext) {

        BasicHttpParams params = new BasicHttpParams();

        // Milliseconds: 20 s to wait for data on a socket, 15 s to establish a connection.
        int socketTimeout = 20000;
        int connTimeout = 15000;

        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        HttpConnectionParams.setConnectionTimeout(params, connTimeout);

        HttpClient httpClient = new DefaultHttpClient(params);
        boolean connectedWithProxy = false;

        // A null reference and a context that has already been collected both skip proxy
        // detection.
        Context context = wfContext != null ? wfContext.get() : null;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when no network is active, and that case still tries the proxy below.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // the system proxy is only used when not on Wi-Fi
            if (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                String proxyHost = Proxy.getHost(context);
                int proxyPort = Proxy.getPort(context);
                // Android reports a null host and port -1 when no proxy is set, so the proxy is
                // skipped then.
                if ((proxyHost != null) && (proxyPort >= 0)) {

                    HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                    new StringBuilder("AdWhirlUtils with proxy : ").append(proxy.toHostString());
                    // Every request made by this client is routed through the proxy.
                    httpClient.getParams().setParameter("http.route.default-proxy", proxy);

                    connectedWithProxy = true;
                }
            }
        }
        // Clears the default-proxy route explicitly when no proxy was applied.
        if (!connectedWithProxy) {
            httpClient.getParams().setParameter("http.route.default-proxy", null);
        }
        return httpClient;
    }

    /**
     * Maps a type code to a display name; codes with no case, such as 17 or 301, give "Unknown".
     */
    public static String networkName(int networkType) {
        String networkName;

        switch (networkType) {
            case 1:
                networkName = "Admob";
                break;
            case 2:
                networkName = "Wiyun";
                break;
            case 3:
                networkName = "Madhouse";
                break;
            case 4:
                networkName = "Youmi";
                break;

            case 5:
                networkName = "AdChina";
                break;
            case 6:
                networkName = "Domob";
                break;
            case 7:
                networkName = "Baidu";
                break;
            case 8:
                networkName = "AdWo";
                break;
            case 9:
                networkName = "UMeng";
                break;
            case 10:
                networkName = "MobWin";
                break;
            case 11:
                networkName = "Youmi3";
                break;
            case 12:
                networkName = "MobiSage";
                break;
            case 13:
                networkName = "InMobi";
                break;
            case 14:
                networkName = "WQ";
                break;
            case 15:
                networkName = "millennialmedia";
                break;
            case 16:
                networkName = "GDT";
                break;


            case 101:
                networkName = "Custom";
                break;
            case 102:
                networkName = "Generic";
                break;
            case 103:
                networkName = "Event";
                break;

            case 201:
                networkName = "Admob_Interstial";
                break;
            case 202:
                networkName = "InMobi_Interstial";
                break;
            case 203:
                networkName = "Baidu_Interstial";
                break;
            case 204:
                networkName = "GDT_Interstial";
                break;

            case 302:
                networkName = "InMobi_native";
                break;

            default:
                networkName = "Unknown";
        }

        return networkName;
    }

    /**
     * Any Throwable, including NoClassDefFoundError, counts as absent; a successful lookup also
     * initializes the class.
     */
    private static boolean classExists(String cn) {
        boolean exists = false;
        try {
            Class.forName(cn);
            exists = true;
        } catch (Throwable e) {
        }
        return exists;
    }

    /**
     * Returns false below a type's minimum API level (202 needs 7, 201 needs 9, 204 needs 8), then
     * true only for types in INTERSTITIAL_TYPES, where 201, 203 and 204 also need their SDK view
     * class. Example: type 202 on level 7 passes the API check but is not in the array, so the
     * result is false.
     */
    public static boolean isInterstitialSupported(int networkType) {
        boolean supported = false;

        int apiLevel = android.os.Build.VERSION.SDK_INT;

        if (networkType == 202 && apiLevel < 7) {
            return supported;
        }
        if (networkType == 201 && apiLevel < 9) {
            return supported;
        }
        if (networkType == 204 && apiLevel < 8) {
            return supported;
        }

        // The first matching entry decides the result; break ends the loop there.
        for (int interstitialType : INTERSTITIAL_TYPES) {
            if (interstitialType == networkType) {
                if (networkType == 201) {
                    supported = classExists("com.google.android.gms.ads.AdView") ? true : false;
                } else if (networkType == 203) {
                    supported = classExists("com.baidu.mobads.AdView") ? true : false;
                } else if (networkType == 204) {
                    supported = classExists("com.qq.e.ads.banner.BannerView") ? true : false;
                } else {
                    supported = true;
                }

                break;
            }
        }

        return supported;
    }

    public static boolean isNativeSupported(int networkType) {
        boolean supported = false;


        // ECLAIR_MR1 is API level 7; lower levels never support native ads.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            return supported;
        }

        for (int nativeType : NATIVE_TYPES) {
            if (nativeType == networkType) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Two stages: a minimum API level per type (7 needs 11, 1 and 12 need 9, 15 needs 10, 16 needs
     * 8, and 3, 13 and 14 need 7), then membership in BANNER_TYPES, where 1, 7 and 16 also need
     * their SDK view class. Example: 101 has no level check and takes the else branch, so it is
     * true on any level; 12 on level 20 is false because it is not in the array.
     */
    public static boolean isBannerSupported(int networkType) {
        boolean supported = false;

        int apiLevel = android.os.Build.VERSION.SDK_INT;

        if (networkType == 7 && apiLevel < 11) {
            return supported;
        }

        if (networkType == 13 && apiLevel < 7) {
            return supported;
        }

        if (networkType == 1 && apiLevel < 9) {
            return supported;
        }

        if (networkType == 3 && apiLevel < 7) {
            return supported;
        }

        if (networkType == 14 && apiLevel < 7) {
            return supported;
        }
        if (networkType == 12 && apiLevel < 9) {
            return supported;
        }
        if (networkType == 15 && apiLevel < 10) {
            return supported;
        }

        if (networkType == 16 && apiLevel < 8) {
            return supported;
        }

        for (int bannerType : BANNER_TYPES) {
            if (bannerType == networkType) {
                if (networkType == 1) {
                    supported = classExists("com.google.android.gms.ads.AdView") ? true : false;
                } else if (networkType == 7) {
                    supported = classExists("com.baidu.mobads.AdView") ? true : false;
                } else if (networkType == 16) {
                    supported = classExists("com.qq.e.ads.banner.BannerView") ? true : false;
                } else {
                    supported = true;
                }

                break;
            }
        }

        return supported;
    }

    /**
     * Cached display density; -1 means it has not been read yet.
     */
    static private double density = -1;

    /**
     * Reads metrics from the first activity passed and returns that value on every later call,
     * whatever activity is given; access is not synchronized.
     */
    public static double getDensity(Activity activity) {
        if (density == -1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.density;
        }
        return density;
    }

    /**
     * Multiplies and truncates toward zero; density 1.5 turns 33 into 49, and a density of zero or
     * below leaves the value unchanged.
     */
    public static int scale(int value, double density) {
        return (int) (value * (density > 0 ? density : 1));
    }

    /**
     * True only for the nine listed codes; e.g. 1 counts, but 7, 16 and 101 do not.
     */
    public static boolean isSdkNetwork(int networkType) {
        return networkType == 2
                || networkType == 4
                || networkType == 1
                || networkType == 6
                || networkType == 9
                || networkType == 10
                || networkType == 11
                || networkType == 12
                || networkType == 14;
    }

    /**
     * The short class name begins with a dot when the activity's class is inside the application's
     * package.
     */
    public static String getActivityName(Activity activity) {
        ComponentName cn = activity.getComponentName();
        String name = cn.getShortClassName();
        return name;
    }

}
