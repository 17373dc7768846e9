package com.calvinor.android.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads data that older versions stored as Java-serialized objects in EncodingUtils text form.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static Object deserialize(String text) throws IOException, ClassNotFoundException {
        byte[] bytes = EncodingUtils.decode(text.getBytes("UTF-8"));
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
