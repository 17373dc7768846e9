package com.calvinor.android.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvinor.android.common.http.HttpClient;

/**
 * A file cache of downloaded text and images, one folder per name ("content", "image").
 */
public class DataCache extends FileCache implements CacheStore {

    private final Context context;

    public DataCache(Context context, String name) {
        super(context, name);
        this.context = context;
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
     * The entry decoded as an image. An entry that is absent or older than maxAge ms is fetched
     * from key, its URL, and kept when it is an image. Null when no image is had.
     */
    public Bitmap getBitmap(String key, long maxAge) {
        byte[] data = getBytes(key, maxAge);
        if (data == null && key != null) {
            data = HttpClient.getInstance(context).getBytes(key, null);
            final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                put(key, data);
            }
            return bitmap;
        }
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
