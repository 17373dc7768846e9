/*
 * Null-safe checks for empty or blank text on any CharSequence.
 */
package com.calvinor.android.common.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Whitespace such as " " counts as non-empty here; isBlank treats it as blank.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(CharSequence str) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
