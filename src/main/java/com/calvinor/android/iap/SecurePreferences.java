package com.calvinor.android.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * SharedPreferences of the given name whose keys are stored hashed and whose values are stored
 * masked with a key derived from the secure key, so they are not readable as plain text and do
 * not carry over to another secure key. A missing or unreadable value reads as null.
 */
public final class SecurePreferences {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final SharedPreferences preferences;
    private final String secret;

    public SecurePreferences(Context context, String name, String secureKey) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.secret = name + ":" + (secureKey == null ? "" : secureKey);
    }

    public void put(String key, String value) {
        final byte[] data = value.getBytes(UTF8);
        mask(data, key);
        preferences.edit().putString(storedKey(key), Base64.encodeToString(data, Base64.NO_WRAP)).apply();
    }

    public String get(String key) {
        final String stored = preferences.getString(storedKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            final byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            mask(data, key);
            return new String(data, UTF8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String storedKey(String key) {
        return Base64.encodeToString(digest("key:" + key), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * XORs data in place with a stream that depends on the secret and the key; applying it twice
     * gives the data back.
     */
    private void mask(byte[] data, String key) {
        final byte[] stream = digest("value:" + key);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= stream[i % stream.length];
        }
    }

    private byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest((secret + "|" + text).getBytes(UTF8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
