package com.calvinor.android.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A file cache of downloaded text and images, one folder per name ("content", "image").
 */
public class DataCache extends FileCache implements CacheStore {

    public DataCache(Context context, String name) {
        super(context, name);
    }

    @Override
    public boolean isCached(String key, long maxAge) {
        return key != null && isFresh(key, maxAge);
    }

    @Override
    public String getString(String key, long maxAge) {
        return get(key, maxAge);
    }

    /**
     * The entry decoded as an image, or null when it is absent, older than maxAge ms or no image.
     */
    public Bitmap getBitmap(String key, long maxAge) {
        byte[] data = getBytes(key, maxAge);
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
