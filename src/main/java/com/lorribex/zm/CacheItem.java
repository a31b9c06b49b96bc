/*
 * Mutable record with package-private fields; its initial values are the ones empty() returns and
 * the loaders start from.
 */
package com.lorribex.zm;

/**
 * One entry of the audio cache index.
 */
public class CacheItem {
    String path = "";
    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    int progress;

    /**
     * @return a new item for a URI the store does not hold: "" path, not cached, NONE
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
