package com.calvinor.android.common.utils;

import android.util.Base64;

/**
 * Text form of the app's stored and exported data (Base64), so JSON bytes fit in preferences and
 * backup files.
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Decodes text made by encode; throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
