/*
 * Exercises the audio cache under Robolectric against a local LectureServer: grid taps and direct
 * calls, refused and failed downloads, cancel and delete, eviction in AudioCacheMap, and saving,
 * loading, switching and merging of index files. setUp gives each test a new server and Host, and
 * tearDown closes the server. Outcomes are watched through lists from host.record, called before
 * the step whose broadcast is awaited, and host.runUntil, whose false result after 5000 fails the
 * assertion.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import static com.evtalia.kajianceramahtausiah.ustOemarmita.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private LectureServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = new LectureServer();
        host = new Host();
        cache = host.cacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a command for the cache service from the prefix P and an optional string extra;
     * action("DELETE", "FROM_URI", url) gives the DELETE action carrying url under P +
     * "extra.FROM_URI".
     */
    private static Intent action(String name, String extraName, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + name);
        if (extraName != null) intent.putExtra(P + "extra." + extraName, value);
        return intent;
    }

    /**
     * Keeps the part after the last dot, so P + "AudioCache.broadcast.SAVED" becomes "SAVED".
     */
    private List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /**
     * Waits for any end state, success or not, so callers check the status themselves; the
     * returned path is used even after a failure to show no file was left.
     */
    private String download(String url) {
        assertTrue(cache.downloadItem(url));
        assertTrue(host.runUntil(() -> cache.getCacheItem(url).status != CacheItem.CacheStatus.QUEUED
                && cache.getCacheItem(url).status != CacheItem.CacheStatus.DOWNLOADING, 5000));
        return cache.getItemFilePath(url);
    }

    /**
     * A tap on the first cell must broadcast DOWNLOADED then SAVED in that order, leave a file as
     * long as the stub lecture, write lectures.cache and leave no download notification.
     */
    @Test
    public void tappingALectureDownloadsItIntoTheCacheAndSavesTheIndex() throws IOException {
        List<Intent> replies = host.record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.SAVED");
        AudioplayerActivity activity = host.startApp(server.url(""));
        assertEquals("Not downloaded", Host.status(activity, 0));
        Host.cell(activity, 0).performClick();
        assertTrue(host.runUntil(() -> replies.size() == 2, 5000));
        assertEquals(List.of("DOWNLOADED", "SAVED"), actions(replies));
        String url = server.url("lecture1.mp3");
        assertTrue(cache.isInCache(url));
        assertEquals(new File("stubs/lectures/lecture1.mp3").length(), new File(cache.getItemFilePath(url)).length());
        assertEquals("Downloaded", Host.status(activity, 0));
        assertTrue(activity.getFileStreamPath("lectures.cache").exists());
        assertNull(notification());
    }

    private Notification notification() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    /**
     * A second request for a cached lecture is still accepted but only answers ALREADY_IN_CACHE;
     * no further service start is recorded and no notification appears.
     */
    @Test
    public void aLectureInTheCacheIsNotDownloadedAgain() {
        String url = server.url("lecture2.mp3");
        download(url);
        List<Intent> replies = host.record(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(cache.downloadItem(url));
        host.settle();
        assertEquals(1, replies.size());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(notification());
    }

    /**
     * Three refusals: a response whose error names text/html, a 404, and a connection to port 1 of
     * the loopback address; each ends as ERROR with no cached file, and only the first two
     * messages are checked.
     */
    @Test
    public void refusedDownloadsEndInErrorWithAMessageAndNoCachedFile() {
        List<Intent> errors = host.record(P + "AudioCache.broadcast.ERROR");
        for (String url : new String[]{server.url("page.mp3"), server.url("none.mp3"), "http://127.0.0.1:1/lecture1.mp3"}) {
            String path = download(url);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.isInCache(url));
            assertFalse(new File(path).exists());
        }
        assertEquals(3, errors.size());
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    /**
     * With a base URL under missing/, the tap's request fails with 404, which reaches the player
     * as a toast and the cell as "Download failed".
     */
    @Test
    public void anErrorIsShownOnThePlayerScreen() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url("missing/"));
        Host.cell(activity, 0).performClick();
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals("Download failed", Host.status(activity, 0));
    }

    /**
     * With the active network set to null a tap must start no FileDownloader and post no
     * notification; once the network is restored a tap on the third cell downloads, and the saved
     * index, read back with AudioCacheMap.read, lists lecture3.
     */
    @Test
    public void aTapWithoutNetworkCountsNoDownloadAndTheNextOneEndsTheNotification() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url(""));
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        Host.cell(activity, 0).performClick();
        host.settle();
        assertNull(notification());
        assertNull(host.services.get(FileDownloader.class));

        shadowOf(manager).setActiveNetworkInfo(network);
        List<Intent> saved = host.record(P + "AudioCache.broadcast.SAVED");
        Host.cell(activity, 2).performClick();
        assertTrue(host.runUntil(() -> saved.size() == 1, 5000));
        assertNull(notification());
        try (DataInputStream in = new DataInputStream(host.app.openFileInput("lectures.cache"))) {
            assertTrue(AudioCacheMap.read(in).isCached(server.url("lecture3.mp3")));
        }
    }

    /**
     * The slow/ path keeps the download running, so a second tap on the same cell cancels it; the
     * entry ends CANCELLED with neither the final file nor its .part file left.
     */
    @Test
    public void aRunningDownloadIsCancelledFromTheGrid() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url("slow/"));
        String url = server.url("slow/lecture1.mp3");
        List<Intent> cancelled = host.record(P + "FileDownloader.broadcast.CANCELLED");
        Host.cell(activity, 0).performClick();
        assertTrue(host.runUntil(() -> Host.status(activity, 0).startsWith("Downloading"), 5000));
        Host.cell(activity, 0).performClick();
        assertTrue(host.runUntil(() -> cancelled.size() == 1, 5000));
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(cache.isInCache(url));
        assertFalse(new File(cache.getItemFilePath(url)).exists());
        assertFalse(new File(cache.getItemFilePath(url) + ".part").exists());
    }

    /**
     * The network is switched off only after the download, so the delete button must work offline:
     * DELETED arrives, the file goes and the cell shows "Not downloaded".
     */
    @Test
    public void aDownloadedLectureIsDeletedFromTheGridEvenOffline() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url(""));
        String url = server.url("lecture3.mp3");
        String path = download(url);
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        List<Intent> deleted = host.record(P + "AudioCache.broadcast.DELETED");
        Host.cell(activity, 2).findViewById(R.id.delete).performClick();
        assertTrue(host.runUntil(() -> deleted.size() == 1, 5000));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
        assertEquals("Not downloaded", Host.status(activity, 2));
    }

    /**
     * Replacing the file with a directory that has a child makes File.delete fail, since a
     * non-empty directory is not removed; the error text must equal the formatted
     * unable_to_delete_file string, and the entry stays cached.
     */
    @Test
    public void aFileThatCannotBeDeletedGivesAnError() throws IOException {
        String url = server.url("lecture3.mp3");
        String path = download(url);
        assertTrue(new File(path).delete());
        assertTrue(new File(path, "inside").mkdirs());
        List<Intent> errors = host.record(P + "AudioCache.broadcast.ERROR");
        cache.onStartCommand(action("DELETE", "FROM_URI", url), 0, 1);
        assertTrue(host.runUntil(() -> errors.size() == 1, 5000));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path),
                errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isInCache(url));
    }

    /**
     * With capacity 1, marking b downloaded evicts a, the older entry: its file is deleted and the
     * listener reports it once as "a true", built from uri and result.
     */
    @Test
    public void theCacheDeletesItsOldestFileOverItsCapacity() throws IOException {
        List<String> reported = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, result) -> reported.add(uri + " " + result));
        File first = File.createTempFile("first", ".mp3");
        File second = File.createTempFile("second", ".mp3");
        map.setPath("a", first.getPath());
        map.setDownloaded("a", true);
        map.setPath("b", second.getPath());
        map.setDownloaded("b", true);
        assertEquals(List.of("a true"), reported);
        assertFalse(first.exists());
        assertFalse(map.isCached("a"));
        assertTrue(map.isCached("b"));
    }

    /**
     * A save with ONLY_IF_CHANGED sends no SAVED while nothing changed; the download's own save
     * sends one, and a repeat only-if-changed save after it sends none.
     */
    @Test
    public void theIndexIsSavedOnlyWhenChangedAndSurvivesARestart() {
        cache.setCurrentFile("test.cache");
        host.settle();
        List<Intent> saved = host.record(P + "AudioCache.broadcast.SAVED");
        Intent onlyIfChanged = action("SAVE_CACHE", null, null).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(onlyIfChanged, 0, 1);
        host.settle();
        assertEquals(0, saved.size());

        String url = server.url("lecture1.mp3");
        download(url);
        assertTrue(host.runUntil(() -> saved.size() == 1, 5000));
        cache.onStartCommand(onlyIfChanged, 0, 2);
        host.settle();
        assertEquals(1, saved.size());

        // A restart of the app: a new service loads the index.
        Host restarted = new Host();
        AudioCacheService again = restarted.cacheService();
        // Recording starts before setCurrentFile, whose load is expected to broadcast LOADED.
        List<Intent> loaded = restarted.record(P + "AudioCache.broadcast.LOADED");
        again.setCurrentFile("test.cache");
        assertTrue(restarted.runUntil(() -> loaded.size() == 1, 5000));
        assertTrue(again.isInCache(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, again.getCacheItem(url).status);
    }

    /**
     * Loading an index file that does not exist must broadcast one ERROR.
     */
    @Test
    public void loadingAMissingIndexGivesAnError() {
        List<Intent> errors = host.record(P + "AudioCache.broadcast.ERROR");
        cache.onStartCommand(action("LOAD_CACHE", "FILENAME", "missing.cache"), 0, 1);
        assertTrue(host.runUntil(() -> errors.size() == 1, 5000));
    }

    /**
     * Switching to two.cache must write one.cache and drop the entry from view; switching back
     * loads one.cache again, which is waited for because it completes later.
     */
    @Test
    public void switchingFilesSavesTheOldIndexAndLoadsTheNewOne() {
        cache.setCurrentFile("one.cache");
        host.settle();
        String url = server.url("lecture1.mp3");
        download(url);
        host.settle();
        cache.setCurrentFile("two.cache");
        host.settle();
        assertFalse(cache.isInCache(url));
        assertTrue(host.app.getFileStreamPath("one.cache").exists());
        cache.setCurrentFile("one.cache");
        assertTrue(host.runUntil(() -> cache.isInCache(url), 5000));
    }

    /**
     * The entry downloaded under old.cache is absent from new.cache until scheduleMergeAndDelete
     * merges it in and removes old.cache; a second call, with the file gone, must start no
     * service.
     */
    @Test
    public void anOldIndexIsMergedIntoTheCurrentOneAndDeleted() {
        cache.setCurrentFile("old.cache");
        host.settle();
        String url = server.url("lecture2.mp3");
        download(url);
        host.settle();
        AudioCacheService.registerCache("old.cache", null);
        cache.setCurrentFile("new.cache");
        host.settle();
        assertFalse(cache.isInCache(url));

        cache.scheduleMergeAndDelete("old.cache");
        assertTrue(host.runUntil(() -> cache.isInCache(url), 5000));
        host.settle();
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        cache.scheduleMergeAndDelete("old.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /**
     * The download starts under lectures.cache, the current file is switched to second.cache, and
     * only then does releaseSlow let it finish; one DOWNLOADED arrives, second.cache lacks the
     * entry, and a restart loading lectures.cache finds it.
     */
    @Test
    public void aDownloadThatEndsAfterTheFileChangedIsRecordedInItsOwnFile() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url("slow/"));
        String url = server.url("slow/lecture1.mp3");
        List<Intent> downloaded = host.record(P + "AudioCache.broadcast.DOWNLOADED");
        Host.cell(activity, 0).performClick();
        assertTrue(host.runUntil(() -> Host.status(activity, 0).startsWith("Downloading"), 5000));
        cache.setCurrentFile("second.cache");
        server.releaseSlow = true;
        assertTrue(host.runUntil(() -> downloaded.size() == 1, 5000));
        host.settle();
        assertEquals(1, downloaded.size());
        assertFalse(cache.hasItem(url));

        Host restarted = new Host();
        AudioCacheService again = restarted.cacheService();
        again.setCurrentFile("lectures.cache");
        assertTrue(restarted.runUntil(() -> again.isInCache(url), 5000));
    }

    /**
     * The tap's reply and the delete's DELETED come first; the third reply must follow pausing and
     * stopping the activity, and a fresh start then shows the deleted lecture as not downloaded.
     */
    @Test
    public void aDeleteIsSavedWhenThePlayerScreenStops() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url(""));
        List<Intent> replies = host.record(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.DELETED");
        Host.cell(activity, 0).performClick();
        assertTrue(host.runUntil(() -> replies.size() == 1, 5000));
        Host.cell(activity, 0).findViewById(R.id.delete).performClick();
        assertTrue(host.runUntil(() -> replies.size() == 2, 5000));
        host.activityController.pause().stop();
        assertTrue(host.runUntil(() -> replies.size() == 3, 5000));

        AudioplayerActivity again = new Host().startApp(server.url(""));
        assertEquals("Not downloaded", Host.status(again, 0));
    }

    /**
     * The service bound to the activity must agree with the download: same file name, and a path
     * under its cache directory, which equals that of
     * AudioCacheService.getCache("lectures.cache"); clearing the downloaded flag and setting 40%
     * DOWNLOADING shows "Downloading 40%" in the cell.
     */
    @Test
    public void theBoundServiceAnswersFromTheCurrentCache() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url(""));
        AudioCacheService bound = activity.cacheService;
        String url = server.url("lecture1.mp3");
        String path = download(url);
        assertTrue(bound.hasItem(url));
        assertEquals(new File(path).getName(), bound.getItemFileName(url));
        assertTrue(path.startsWith(bound.getCacheDirectory()));
        assertEquals(AudioCacheService.getCache("lectures.cache").getDirectory(), bound.getCacheDirectory());
        bound.setItemDownloaded(url, false);
        assertFalse(bound.isInCache(url));
        bound.setItemProgressAndStatus(url, 40, CacheItem.CacheStatus.DOWNLOADING);
        host.settle();
        assertEquals("Downloading 40%", Host.status(activity, 0));
    }
}
