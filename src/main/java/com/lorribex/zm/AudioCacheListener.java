/*
 * Callback interface that AudioCacheMap calls after it stores a new status.
 */
package com.lorribex.zm;

/**
 * What an AudioCacheStore tells when the status of one of its items changes.
 */
public interface AudioCacheListener {
    void onStatusChange(String fromUri, CacheStatus status);
}
