package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * The cache queries and updates that AudioCacheService answers from its current cache.
 */
public interface CacheManager {
    CacheItem getCacheItem(String key);
    boolean hasItem(String key);
    boolean isInCache(String key);
    String getItemFilePath(String key);
    String getItemFileName(String key);
    void setItemProgress(String key, int progress);
    void setItemProgressAndStatus(String key, int progress, CacheItem.CacheStatus status);
    void setItemStatus(String key, CacheItem.CacheStatus status);
}
