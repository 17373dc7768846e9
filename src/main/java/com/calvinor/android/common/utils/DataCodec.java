package com.calvinor.android.common.utils;

/**
 * Text form of the cached lists and quotes kept in preferences; same format as EncodingUtils.
 */
public final class DataCodec {

    private DataCodec() {
    }

    /**
     * Null when there is nothing to encode.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return EncodingUtils.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return EncodingUtils.decode(data);
    }
}
