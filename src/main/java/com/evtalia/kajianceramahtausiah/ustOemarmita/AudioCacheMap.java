/*
 * Holds the download state of each lecture address: its file path, a downloaded flag, the time it
 * was downloaded, its progress and its status. Every public method locks the instance. Queries
 * never add keys: an unknown key gives back a fresh empty item. setPath, setStatus and
 * setDownloaded create the entry when it is missing. Marking an item downloaded stamps the time
 * and then evicts the oldest downloaded files until the count fits the capacity, calling the
 * status and delete listeners. write and read use the same field order so an index round-trips,
 * but progress and status are not stored.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.AppGlobals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's index: one CacheItem per lecture address. Past its capacity of downloaded
 * files it deletes the oldest one and reports it to its delete listener.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String uri, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The largest number of downloaded items kept at once; it counts items, not bytes.
     */
    private final int capacity;
    private final Map<String, CacheItem> items = new HashMap<>();
    public CacheDeleteListener deleteListener;
    /**
     * The constructor does not set this; while it is null, status changes are not reported.
     */
    public CacheStatusListener statusListener;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The app's cache folder for lectures. */
    public String getDirectory() {
        return new File(AppGlobals.getInitialApplication().getCacheDir(), "audio").getAbsolutePath();
    }

    /** The path a lecture is downloaded to: its file name in the cache folder. */
    public String buildPath(String uri) {
        // Keeps the text after the last slash and turns every character outside letters, digits,
        // dot, underscore and dash into an underscore, so an address ending in kajian%201.mp3
        // gives kajian_201.mp3. Two addresses that end in the same name map to the same path.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item for an unknown key is not stored, so changing it leaves the map as it
        // was.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Creates and stores the item on first use; callers already hold the lock.
        if (item == null) items.put(key, item = new CacheItem());
        return item;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** Progress reaches only a lecture this cache holds: a download for another cache adds none. */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) item.progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setStatus(key, status);
        setProgress(key, progress);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.downloaded = downloaded;
        // Clearing the flag resets the time to zero, which takes the item out of the age order.
        item.downloadedAt = downloaded ? System.currentTimeMillis() : 0;
        // Eviction runs only when an item becomes downloaded.
        if (downloaded) deleteOverCapacity();
    }

    /**
     * Each pass counts the downloaded items and finds the one with the smallest downloadedAt. With
     * capacity 2 and three items stamped 10, 20 and 30, the item stamped 10 loses its file and its
     * flag. The next pass counts 2 and returns.
     */
    private void deleteOverCapacity() {
        while (true) {
            String oldest = null;
            int count = 0;
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                if (!e.getValue().downloaded) continue;
                count++;
                if (oldest == null || e.getValue().downloadedAt < items.get(oldest).downloadedAt) {
                    oldest = e.getKey();
                }
            }
            if (count <= capacity) return;
            CacheItem item = items.get(oldest);
            boolean result = new File(item.path).delete();
            // The flag is cleared even when the file delete fails; the listener is told the
            // delete's result.
            item.downloaded = false;
            setStatus(oldest, CacheItem.CacheStatus.READY);
            if (deleteListener != null) deleteListener.onFileDeleted(oldest, item.path, result);
        }
    }

    /** Takes every item of the other cache; where both hold one, the other's wins. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Writes the index, as AudioCacheSaver and AudioCacheUpdater store it. */
    public synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeLong(item.downloadedAt);
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        // The capacity is taken from the service at load time, and no delete listener is attached.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        // Reads the count, then that many records of key, path, flag and time in write's order; a
        // stream that ends early throws an IOException.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = cache.item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.downloadedAt = in.readLong();
            // A download that did not end is READY again after a restart.
            item.status = item.downloaded ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.READY;
        }
        return cache;
    }
}
