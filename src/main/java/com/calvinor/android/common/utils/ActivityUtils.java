package com.calvinor.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * True when some installed app opens market:// links.
     */
    public static boolean isMarketInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list != null && !list.isEmpty();
    }

    /**
     * True when the Play Store's in-app billing service is present on the device.
     */
    public static boolean isBillingAvailable(Context context) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);
        return list != null && !list.isEmpty();
    }
}
