/*
 * Writes a registered cache index into the app's private files on a worker thread and answers with
 * a local broadcast. onCreate puts the service in the foreground before any request is handled.
 * The loader and the updater also use save and reply, so all three store the same format and send
 * the request's extras back with each answer.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the app's private files, and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String PREFIX = "com.evtalia.kajianceramahtausiah.ustOemarmita.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService shows it runs in the foreground. */
    static void startInForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
        // The notification id comes from the app's resources, and the notification uses the
        // audio_cache channel with the system sync icon.
        service.startForeground(R.id.audio_save_notification, notification);
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            cache.write(out);
        }
    }

    static void reply(Context context, String action, Bundle extras) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, such as FILENAME, so a receiver can match the
        // answer to its request.
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A name with no registered cache gives an ERROR answer and no file is written.
            if (cache == null) throw new IOException("No cache registered as " + filename);
            save(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(this, PREFIX + "AudioCacheSaver.broadcast." + result, intent.getExtras());
    }
}
