package com.calvinor.android.common.cache;

import android.content.Context;

import com.calvinor.android.common.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Keeps data by key as files in a folder of the app's cache directory; an entry's age is the time
 * since it was put.
 */
public class FileCache {
    private final File dir;

    public FileCache(Context context, String name) {
        dir = new File(context.getCacheDir(), name);
    }

    /**
     * The file of a key: the MD5 of the key in hex.
     */
    protected final File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return new File(dir, sb.toString());
        } catch (Exception e) {
            return new File(dir, String.valueOf(key.hashCode()));
        }
    }

    /**
     * True when the key's entry exists and was put at most maxAge ms ago.
     */
    protected final boolean isFresh(String key, long maxAge) {
        File file = fileFor(key);
        return file.isFile() && System.currentTimeMillis() - file.lastModified() <= maxAge;
    }

    /**
     * The entry's bytes, or null when it is absent, older than maxAge ms or unreadable.
     */
    protected synchronized byte[] getBytes(String key, long maxAge) {
        if (key == null || !isFresh(key, maxAge)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(fileFor(key));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * The entry as UTF-8 text, or null when it is absent or older than maxAge ms.
     */
    public String get(String key, long maxAge) {
        byte[] data = getBytes(key, maxAge);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the data under key, replacing any older entry; a failed write leaves no entry.
     */
    public synchronized void put(String key, byte[] data) {
        if (key == null || data == null) {
            return;
        }
        dir.mkdirs();
        File file = fileFor(key);
        File tmp = new File(dir, file.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
            out.close();
            out = null;
            file.delete();
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (Exception e) {
            IoUtils.closeQuietly(out);
            tmp.delete();
        }
    }

    public synchronized void remove(String key) {
        if (key != null) {
            fileFor(key).delete();
        }
    }
}
