package com.calvinor.android.common.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvinor.android.httpclient.client.f;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PrefsCookieStore implements f {

    private final SharedPreferences prefs;
    private final ConcurrentHashMap<String, com.calvinor.android.httpclient.cookie.b> cookies;

    public PrefsCookieStore(final Context context) {

        this.prefs = context.getSharedPreferences(("CookiePrefsFile_" + null), 0);
        this.cookies = new ConcurrentHashMap<String, com.calvinor.android.httpclient.cookie.b>();
        final String idsRaw = this.prefs.getString("ids", null);
        if (idsRaw != null) {
            final String[] ids = TextUtils.split(idsRaw, "~");
            for (final String name : ids) {
                final String encodedCookie = this.prefs.getString("cookie_" + name, null);
                if (encodedCookie != null) {
                    final com.calvinor.android.httpclient.cookie.b decodedCookie = deserialize(encodedCookie);
                    if (decodedCookie != null)
                        this.cookies.put(name, decodedCookie);
                }
            }

            // Clear out expired cookies
            removeExpired(new Date());
        }
    }

    /**
     * generate key for a cookie
     * 
     * @return cookie key
     */
    private static String cookieKey(final com.calvinor.android.httpclient.cookie.b cookie) {
        return cookie.e() + "|" + cookie.f() + "|" + cookie.a();
    }

    @Override
    public final void a(final com.calvinor.android.httpclient.cookie.b cookie) {
        final String name = cookieKey(cookie);
        this.cookies.put(name, cookie);
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("ids", TextUtils.join("~", this.cookies.keySet()));
        editor.putString("cookie_" + name, serialize(new SerializableCookie(cookie)));
        editor.commit();
    }

    @Override
    public final List<com.calvinor.android.httpclient.cookie.b> a() {

        return new ArrayList<com.calvinor.android.httpclient.cookie.b>(this.cookies.values());
    }

    /**
     * Prune Expired Cookie
     * 
     * @return whether any cookie was removed
     */
    private boolean removeExpired(final Date now) {
        boolean modified = false;
        final SharedPreferences.Editor editor = this.prefs.edit();
        final Iterator<Map.Entry<String, com.calvinor.android.httpclient.cookie.b>> cookieEntryIterator = this.cookies.entrySet().iterator();
        while (cookieEntryIterator.hasNext()) {
            final com.calvinor.android.httpclient.cookie.b currentCookie = cookieEntryIterator.next().getValue();
            if (currentCookie.a(now)) {
                final String key = cookieKey(currentCookie);
                this.cookies.remove(key);
                editor.remove("cookie_" + key);
                modified = true;
            }
        }
        if (modified) {
            editor.putString("ids", TextUtils.join("~", this.cookies.keySet()));
        }
        editor.commit();
        return modified;
    }

    /**
     * Serialize Cookie
     * 
     * @return hex encoded cookie, or null on failure
     */
    private static String serialize(final SerializableCookie obj) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String encodedcookie;
        try {
            final ObjectOutputStream outputStream = new ObjectOutputStream(bos);
            outputStream.writeObject(obj);
            encodedcookie = toHex(bos.toByteArray());
        } catch (final Exception e) {
            return null;
        }
        return encodedcookie;
    }

    /**
     * Deserialize cookie
     * 
     * @return Cookie
     */
    private static com.calvinor.android.httpclient.cookie.b deserialize(final String encodedCookie) {

        // convert hex string to byte[]
        final int len = encodedCookie.length();
        final byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(encodedCookie.charAt(i), 16) << 4) + Character.digit(encodedCookie.charAt(i + 1), 16));
        }

        com.calvinor.android.httpclient.cookie.b cookie = null;
        final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois;
        try {
            ois = new ObjectInputStream(bis);
            final SerializableCookie cookieClient = (SerializableCookie) ois.readObject();
            cookie = cookieClient.delegate;
            if (cookieClient.clientCookie != null) {
                cookie = cookieClient.clientCookie;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return cookie;
    }

    /**
     * Byte to hex string
     * 
     * @return hex String
     */
    private static String toHex(final byte[] bytes) {
        final StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (final byte b : bytes) {
            final int k = b & 0xFF;
            if (k < 0x10) {
                buffer.append('0');
            }
            buffer.append(Integer.toHexString(k));
        }
        return buffer.toString().toUpperCase();
    }

}
