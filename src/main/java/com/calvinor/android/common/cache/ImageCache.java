package com.calvinor.android.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

/**
 * Images by URL: the encoded bytes in files, the decoded bitmaps of recent ones in memory (up to
 * 2 MB).
 */
public class ImageCache extends FileCache {
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    public ImageCache(Context context, String name) {
        super(context, name);
    }

    /**
     * The image stored for url, or null when there is none or it does not decode.
     */
    public Bitmap get(String url) {
        if (url == null) {
            return null;
        }
        Bitmap bitmap = bitmaps.get(url);
        if (bitmap == null) {
            byte[] data = getBytes(url, Long.MAX_VALUE);
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    bitmaps.put(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    @Override
    public void put(String url, byte[] data) {
        if (url != null) {
            bitmaps.remove(url);
        }
        super.put(url, data);
    }
}
