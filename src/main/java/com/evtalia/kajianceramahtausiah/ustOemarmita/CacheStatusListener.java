/*
 * Called with an item's key and its new status whenever that status changes.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

public interface CacheStatusListener {
    void onStatusChanged(String filePath, CacheItem.CacheStatus newStatus);
}
