package com.calvinor.android.common.cache;

/**
 * A keyed store of downloaded content whose entries expire by age.
 */
public interface CacheStore {

    /**
     * True when key has an entry put at most maxAge ms ago.
     */
    boolean isCached(String key, long maxAge);

    /**
     * The entry as UTF-8 text, or null when it is absent or older than maxAge ms.
     */
    String getString(String key, long maxAge);

    void put(String key, byte[] data);

    void remove(String key);
}
