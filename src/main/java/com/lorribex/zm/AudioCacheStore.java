/*
 * Implemented by AudioCacheMap and by AudioCacheService, whose bound clients call these methods
 * directly. Queries only read state, while setters create missing entries.
 */
package com.lorribex.zm;

/**
 * The audio cache index: source URI -> cached local file and its status. A URI the store does not
 * hold reads as an empty item, "", false or NONE.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    /**
     * Named apart from Context.getCacheDir, which AudioCacheService inherits with a File result.
     */
    String getCacheDirPath();

    boolean isCached(String fromUri);

    CacheStatus getStatus(String fromUri);

    String getLocalPath(String fromUri);

    /**
     * Reverse lookup from local path to source URI; AudioCacheMap answers an empty string when no
     * entry has that path.
     */
    String getSourceUrl(String toPath);

    String getTempPath(String fromUri);

    void setListener(AudioCacheListener listen);

    void setProgress(String fromUri, int percent);

    void setProgressStatus(String fromUri, int percent, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    void setCached(String fromUri, boolean iscached);

    void setPath(String fromUri, String toPath);
}
