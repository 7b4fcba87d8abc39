/*
 * Process-wide string key-value cache reached through a lazily created singleton; the map itself
 * is static and is made on the first setValue.
 */
package com.velvonex.sdk.utils;

import java.util.HashMap;

public class CacheUtil {

    private static HashMap<String, String> mCache;

    private static CacheUtil mInstance;

    private CacheUtil() {
    }

    public static CacheUtil getInstance() {
        if (mInstance == null) {
            mInstance = new CacheUtil();
        }
        return mInstance;
    }

    public void setValue(String key, String value) {
        if (mCache == null) {
            mCache = new HashMap<>();
        }
        mCache.put(key, value);
    }

    /**
     * Returns an empty string if nothing was ever stored, but null for a missing key once the map
     * exists.
     */
    public String getValue(String key) {
        if (mCache == null) {
            return "";
        }
        return mCache.get(key);
    }


    public void remove(String key) {
        if (mCache != null) {
            mCache.remove(key);
        }
    }
}
