package com.veldetix.sdk.packet;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory bitmap cache keyed by image URL, shared by the whole process.
 */
public class AFImageCacheTable {

    private static final AFImageCacheTable instance = new AFImageCacheTable();

    /**
     * A synchronized map, since pool threads and the main thread may use it at once. Nothing is
     * ever evicted.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    private AFImageCacheTable() {
    }

    public static AFImageCacheTable getInstance() {
        return instance;
    }

    /**
     * Returns null on a miss.
     */
    public Bitmap getCache(String url) {
        return cache.get(url);
    }

    public void setCache(String url, Bitmap bitmap) {
        // A later put for the same URL replaces the bitmap.
        cache.put(url, bitmap);
    }
}
