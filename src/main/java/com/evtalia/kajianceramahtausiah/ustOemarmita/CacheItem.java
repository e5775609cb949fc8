package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * One lecture in the download cache: where its file is, whether it is downloaded, and its status.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public CacheStatus status = CacheStatus.READY;
    /** Set when the item is downloaded, so the cache deletes its oldest file first. */
    long downloadedAt;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
