/*
 * Names are written into index files, so renaming a constant breaks loading saved ones.
 */
package com.lorribex.zm;

/**
 * Status of one audio cache item. It travels by name in the STATUS_CHANGE broadcast.
 */
public enum CacheStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
