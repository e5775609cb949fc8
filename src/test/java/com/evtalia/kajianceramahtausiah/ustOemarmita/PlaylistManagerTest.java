/*
 * Exercises the PlaylistManager service through Host: each intent is started as a service, and
 * every reply broadcast is collected in arrival order into one list for the whole test. Covered
 * are expanding the lecture resources into a playlist and saving it, loading it back, and the
 * statuses a failed load reports. Further tests check that expand and save fail without a playlist
 * and that a cancel reaches a queued load. The last checks the status helpers that read the stored
 * STATUS preference.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Host host;
    private List<Intent> replies;

    @Before
    public void setUp() {
        host = new Host();
        // Registered before any intent is sent, so replies holds every answer of the test, in
        // order.
        replies = host.record(PlaylistManager.BROADCAST_PLAYLIST_LOADED, PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                PlaylistManager.BROADCAST_ERROR);
    }

    /**
     * count is the running total of replies, not the number for this intent: a test's third send
     * waits for replies.size() to reach 3.
     */
    private void send(Intent intent, int count) {
        host.app.startService(intent);
        assertTrue(host.runUntil(() -> replies.size() >= count, 5000));
    }

    private Intent load(String filename, long maxAgeMillis) {
        return PlaylistManager.createLoadIntent(host.app, filename)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    }

    /**
     * With save true the service also saves to list.dat after expanding, so two replies arrive
     * instead of one.
     */
    private Intent expand(boolean save) {
        return new Intent(PlaylistManager.ACTION_EXPAND, null, host.app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.lecture_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.lecture_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.lecture_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.lecture_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "list.dat");
    }

    private String status(int reply) {
        return replies.get(reply).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandingBuildsTheLecturesSavesThemAndAFreshLoadReadsThemBack() {
        Playlist base = new Playlist("lectures", "Recorded lectures");
        base.link = "http://host/";
        base.author = "The Lecturer";
        PlaylistManager.setCurrentPlaylist(base);
        send(expand(true), 2);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, replies.get(0).getAction());
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, replies.get(1).getAction());
        // Expanding also hands the playlist to AudioService, and the stored status ends at SAVED.
        assertEquals(4, AudioService.playlist.tracks.size());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));

        // Clearing the in-memory playlist makes the load read list.dat itself.
        PlaylistManager.setCurrentPlaylist(null);
        send(load("list.dat", 60000), 3);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, replies.get(2).getAction());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("The Lecturer", loaded.author);
        AudioItem third = loaded.tracks.get(2);
        assertEquals("http://host/lecture3.mp3", third.location);
        assertEquals("Lecture 3: Gratitude", third.title);
        assertEquals("The third lecture of the series", third.description);
        // A load, like an expansion, shares its playlist with AudioService.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void aLoadThatGivesNoPlaylistSaysWhy() throws IOException, InterruptedException {
        PlaylistManager.setCurrentPlaylist(new Playlist("lectures", "Recorded lectures"));
        send(expand(true), 2);
        // The 5 ms pause makes list.dat older than the 1 ms max age of the next load.
        Thread.sleep(5);
        send(load("list.dat", 1), 3);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, replies.get(2).getAction());
        assertEquals("STALE", status(2));

        // The reason for each failed load comes as the EXTRA_STATUS string; a missing file gives
        // NOT_FOUND.
        send(load("nothing.dat", 0), 4);
        assertEquals("NOT_FOUND", status(3));

        try (FileOutputStream out = host.app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        send(load("broken.dat", 0), 5);
        assertEquals("ERROR_LOADING", status(4));

        // An empty filename is answered with BROADCAST_ERROR rather than NOT_LOADED, though its
        // status reads the same as the broken file's.
        send(load("", 0), 6);
        assertEquals(PlaylistManager.BROADCAST_ERROR, replies.get(5).getAction());
        assertEquals("ERROR_LOADING", status(5));
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistFails() {
        // Host leaves no current playlist, so expanding fails before anything is built.
        send(expand(false), 1);
        assertEquals("ERROR_EXPANDING", status(0));
        send(new Intent(PlaylistManager.ACTION_SAVE, null, host.app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "list.dat"), 2);
        assertEquals("ERROR_SAVING", status(1));
        PlaylistManager.setCurrentPlaylist(new Playlist("lectures", "Recorded lectures"));
        // With a playlist but no EXTRA_FILENAME, saving still fails.
        send(new Intent(PlaylistManager.ACTION_SAVE, null, host.app, PlaylistManager.class), 3);
        assertEquals("ERROR_SAVING", status(2));
    }

    @Test
    public void aCancelThatReachesARunningLoadCancelsIt() throws IOException, InterruptedException {
        host.savePlaylist("http://host/");
        // Built here rather than through Host so the test can reach its private worker looper and
        // hand it intents directly.
        PlaylistManager service = Robolectric.buildService(PlaylistManager.class).create().get();
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        CountDownLatch busy = new CountDownLatch(1);
        // The blocking task holds the worker thread, so both the load and the cancel are handed in
        // while the load still waits; releasing the latch then lets the load run with the cancel
        // already given.
        new Handler(worker).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        service.onStartCommand(load(AudioplayerActivity.PLAYLIST_FILENAME, 0), 0, 1);
        service.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL), 0, 2);
        busy.countDown();
        // Only one reply comes: the load ends as an error with CANCELLED_LOADING and sets no
        // playlist.
        assertTrue(host.runUntil(() -> replies.size() == 1, 5000));
        assertEquals(PlaylistManager.BROADCAST_ERROR, replies.get(0).getAction());
        assertEquals("CANCELLED_LOADING", status(0));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void theStatusChecksReadTheStoredStatus() {
        List<String> answers = new ArrayList<>();
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            // Writes the raw STATUS string the checks read, without running the service.
            host.app.getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            answers.add(PlaylistManager.readStatus(host.app) + " " + PlaylistManager.isExpanding(host.app) + " "
                    + PlaylistManager.isLoadingOrExpanding(host.app) + " " + PlaylistManager.isSavingOrExpanding(host.app));
        }
        // Each row holds readStatus, isExpanding, isLoadingOrExpanding and isSavingOrExpanding.
        // EXPANDING counts as both loading and saving, LOADING only as loading, SAVING only as
        // saving, and FRESH as neither.
        assertEquals(List.of("LOADING false true false", "EXPANDING true true true", "SAVING false false true",
                "FRESH false false false"), answers);
        // With no stored status readStatus gives UNKNOWN, which does not count as loading.
        host.app.getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
