package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index FILENAME from the app's private files, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, with the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast." + result,
                intent.getExtras());
    }
}
