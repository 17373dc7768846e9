/*
 * Persists HTTP cookies in SharedPreferences and mirrors them in a concurrent in-memory map keyed
 * by domain|path|name. The "ids" preference holds those keys joined by "~". Each cookie is stored
 * under "cookie_" plus its key, as an uppercase hex string of its Java serialization through
 * SerializableCookie. The constructor loads every listed cookie and prunes expired ones, and each
 * change rewrites the affected preferences and commits synchronously so memory and storage stay in
 * step.
 */
package com.calvinor.android.common.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.apache.http.client.CookieStore;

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

public final class PrefsCookieStore implements CookieStore {

    private final SharedPreferences prefs;
    /**
     * Keys are cookieKey values; after construction, reads come only from this map, never from the
     * preferences.
     */
    private final ConcurrentHashMap<String, org.apache.http.cookie.Cookie> cookies;

    public PrefsCookieStore(final Context context) {

        this.prefs = context.getSharedPreferences(("CookiePrefsFile_" + null), 0);
        this.cookies = new ConcurrentHashMap<String, org.apache.http.cookie.Cookie>();
        // Ids with no stored entry, or with an entry that fails to decode, are skipped, so a
        // damaged cookie is dropped without aborting the load.
        final String idsRaw = this.prefs.getString("ids", null);
        if (idsRaw != null) {
            final String[] ids = TextUtils.split(idsRaw, "~");
            for (final String name : ids) {
                final String encodedCookie = this.prefs.getString("cookie_" + name, null);
                if (encodedCookie != null) {
                    final org.apache.http.cookie.Cookie decodedCookie = deserialize(encodedCookie);
                    if (decodedCookie != null)
                        this.cookies.put(name, decodedCookie);
                }
            }

            // Clear out expired cookies
            clearExpired(new Date());
        }
    }

    /**
     * generate key for a cookie
     * 
     * @return cookie key
     */
    private static String cookieKey(final org.apache.http.cookie.Cookie cookie) {
        // For example, domain example.com, path / and name sid give "example.com|/|sid". Two
        // cookies that differ only in value share a key, so the later one replaces the earlier.
        return cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
    }

    @Override
    public final void addCookie(final org.apache.http.cookie.Cookie cookie) {
        // Adding an existing key overwrites both the map entry and its preference; the ids list is
        // rewritten in full from the map each time.
        final String name = cookieKey(cookie);
        this.cookies.put(name, cookie);
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("ids", TextUtils.join("~", this.cookies.keySet()));
        editor.putString("cookie_" + name, serialize(new SerializableCookie(cookie)));
        editor.commit();
    }

    @Override
    public final List<org.apache.http.cookie.Cookie> getCookies() {

        // Returns a copy, so callers may modify the list without touching the store.
        return new ArrayList<org.apache.http.cookie.Cookie>(this.cookies.values());
    }

    @Override
    public final void clear() {
        final SharedPreferences.Editor editor = this.prefs.edit();
        // Removes the preferences only for keys currently in memory, then empties the map after
        // the commit.
        for (final String name : this.cookies.keySet()) {
            editor.remove("cookie_" + name);
        }
        editor.remove("ids");
        editor.commit();
        this.cookies.clear();
    }

    /**
     * Prune Expired Cookie
     * 
     * @return whether any cookie was removed
     */
    @Override
    public final boolean clearExpired(final Date now) {
        boolean modified = false;
        final SharedPreferences.Editor editor = this.prefs.edit();
        // ConcurrentHashMap iterators tolerate removal during iteration, so entries are removed
        // from the map directly inside the loop.
        final Iterator<Map.Entry<String, org.apache.http.cookie.Cookie>> cookieEntryIterator = this.cookies.entrySet().iterator();
        while (cookieEntryIterator.hasNext()) {
            final org.apache.http.cookie.Cookie currentCookie = cookieEntryIterator.next().getValue();
            if (currentCookie.isExpired(now)) {
                final String key = cookieKey(currentCookie);
                this.cookies.remove(key);
                editor.remove("cookie_" + key);
                modified = true;
            }
        }
        // The ids list is rewritten only when something was removed, but the commit runs either
        // way.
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
        // Returns null if serialization fails.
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
    private static org.apache.http.cookie.Cookie deserialize(final String encodedCookie) {

        // convert hex string to byte[]
        final int len = encodedCookie.length();
        // Each pair of hex digits gives one byte, high digit first; for example, "0A" gives
        // 0*16+10 = 10. This relies on an even-length string, which toHex always produces.
        final byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(encodedCookie.charAt(i), 16) << 4) + Character.digit(encodedCookie.charAt(i + 1), 16));
        }

        org.apache.http.cookie.Cookie cookie = null;
        final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois;
        try {
            ois = new ObjectInputStream(bis);
            // After readObject, the transient delegate is null and clientCookie holds the rebuilt
            // cookie, so clientCookie is what gets returned; any failure yields null.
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
        // Each byte is masked to 0-255 and padded to two digits: 5 gives "05", and -1 becomes 255,
        // then "ff", then "FF" after the final uppercase.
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
