/*
 * Reads the current locale from the resource configuration. It returns the locale either as a
 * hyphenated tag (zh_TW becomes zh-TW) or as checks for Traditional and Simplified Chinese. All
 * three methods go through currentLocale, which gives an empty string when no locale is set.
 */
package com.calvinor.android.smartstock.utils;

import android.content.Context;

import java.util.Locale;

public final class LocaleUtils {
    public static String localeTag(Context context) {
        return currentLocale(context).replace("_", "-");
    }

    private static String currentLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return (locale == null) ? "" : locale.toString();
    }

    public static boolean isTraditionalChinese(Context context) {
        // The text is lowercased first, so zh_TW matches, but the match is exact, so any longer
        // locale string does not.
        String locale = currentLocale(context).toLowerCase();
        return locale.equals("zh_tw") || locale.equals("zh_hk")
                || locale.equals("zh_hant") || locale.equals("zh_hant_hk");
    }

    public static boolean isSimplifiedChinese(Context context) {
        String locale = currentLocale(context).toLowerCase();
        return locale.equals("zh_cn") || locale.equals("zh")
                || locale.equals("zh_hans");
    }
}
