/*
 * Records one finished download in a named cache index and writes the index back, running in the
 * foreground. It edits the cache registered under that name if there is one. Otherwise it reads
 * the stored file, and failing that it starts from an empty index with the service's capacity.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is no longer the current one, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String prefix = AudioCacheSaver.PREFIX;
        String filename = intent.getStringExtra(prefix + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(prefix + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file means the index has no entries yet, so an empty one is used.
                try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                    cache = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra(prefix + "extra.PATH"));
            // Marking the item downloaded can delete older files past the capacity, and the saved
            // index includes those evictions.
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, prefix + "AudioCacheUpdater.broadcast." + result, intent.getExtras());
    }
}
