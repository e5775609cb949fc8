/*
 * Plays one cached lecture at a time with a MediaPlayer, driven by PLAY start commands. Each PLAY
 * first releases any current player. If its address matches the one playing, nothing new starts,
 * so a second tap on the same lecture stops it. The playlist field is static and volatile, so a
 * playlist set from another thread is seen by readers.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: PLAY plays a lecture's cached file (TO_PATH); PLAY for the lecture that plays stops
 * it. It keeps the playlist the playlist service hands it.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.evtalia.kajianceramahtausiah.ustOemarmita.AudioService.action.PLAY";

    static volatile Playlist playlist;
    private MediaPlayer player;
    private String playingUri;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
            // This is compared before stop, because stop clears playingUri.
            boolean toggleOff = uri != null && uri.equals(playingUri);
            stop();
            if (!toggleOff) play(uri, intent.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        }
        // The service is not restarted after the system kills it, so playback does not resume by
        // itself.
        return START_NOT_STICKY;
    }

    private void play(String uri, String path) {
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            // When playback completes, the player is released and the playing address is cleared.
            player.setOnCompletionListener(mp -> stop());
            player.start();
            playingUri = uri;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // If setting the source or preparing fails, the player is released and no address
            // counts as playing.
            stop();
        }
    }

    private void stop() {
        if (player != null) player.release();
        player = null;
        playingUri = null;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service offers no binding.
        return null;
    }
}
