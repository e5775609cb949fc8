/*
 * Checks the track-info dialog opened by a grid cell's info button: a progress dialog shows during
 * the fetch, then an alert lists the tag fields, title, location and description. The tests cover
 * a tagged lecture before and after download, lectures without a tag or without data, and fetches
 * that fail with a 404 or with no server. The last test cancels the progress dialog. Waits rely on
 * the activity's showingTrackInfo flag and, for failures, on the latest toast and
 * lastErrorMessage.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import static com.evtalia.kajianceramahtausiah.ustOemarmita.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private LectureServer server;
    private Host host;

    @Before
    public void setUp() throws IOException {
        server = new LectureServer();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Asks for a lecture's track info from the grid; dialog 3 shows first. */
    private void ask(AudioplayerActivity activity, int position) {
        // Host.cell lays the grid out again first, so the info button of any of the four cells
        // exists.
        Host.cell(activity, position).findViewById(R.id.info).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Dialog 2's text, once it shows. */
    private String info(AudioplayerActivity activity) {
        // showingTrackInfo turning true marks that the fetch ended and the alert replaced the
        // progress dialog.
        assertTrue(host.runUntil(() -> activity.showingTrackInfo, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private void close(Dialog dialog) {
        dialog.dismiss();
        // Settling runs what the dismissal leaves on the main looper before the next request.
        host.settle();
    }

    @Test
    public void trackInfoShowsTheTagOfALectureDownloadedOrNot() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url(""));
        ask(activity, 1);
        String text = info(activity);
        // Each field is one "Label: value" line; an empty tag leaves nothing after its label, as
        // with Comment here, and Location is the lecture's full URL on this server.
        assertTrue(text, text.contains("Title: Lecture 2: Patience\nArtist: The Lecturer\nAlbum: Recorded lectures\n"
                + "Genre: Vocal\nYear: 2019\nComment: \nLocation: " + server.url("lecture2.mp3")
                + "\nDescription: The second lecture of the series"));
        close(ShadowDialog.getLatestDialog());

        // Downloaded: read from the cached file, with the host gone.
        List<Intent> downloaded = host.record(P + "AudioCache.broadcast.DOWNLOADED");
        // Tapping a lecture not yet downloaded starts its download; the DOWNLOADED broadcast marks
        // the cached file ready.
        Host.cell(activity, 2).performClick();
        assertTrue(host.runUntil(() -> downloaded.size() == 1, 5000));
        server.close();
        ask(activity, 2);
        text = info(activity);
        assertTrue(text, text.contains("Title: Lecture 3: Gratitude\nArtist: The Lecturer"));
        // The year differs from lecture 2's, so this text comes from lecture 3's own file.
        assertTrue(text, text.contains("Year: 2020"));
    }

    @Test
    public void aLectureWithoutATagOrWithoutDataShowsItsTitleAndLocationOnly() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url(""));
        ask(activity, 0);
        // For lecture 1 only that the alert shows is checked, not its text.
        info(activity);
        close(ShadowDialog.getLatestDialog());

        ask(activity, 3);
        String text = info(activity);
        // A file without a tag leaves every tag field blank while the playlist's title, location
        // and description still show.
        assertTrue(text, text.startsWith("Title: Lecture 4: Questions and answers\nArtist: \nAlbum: \nGenre: \n"));
        assertTrue(text, text.contains("Location: " + server.url("lecture4.mp3")));
        assertTrue(text, text.contains("Description: Questions from the audience"));
        close(ShadowDialog.getLatestDialog());

        AudioItem empty = new AudioItem(server.url("empty.mp3"), "Empty", "Nothing recorded", "audio/mpeg");
        // No cell holds this item, so dialog 3 is shown by hand and the fetch is started directly
        // with an AudioplayerActivity$16 built on the activity and the item; empty.mp3 replies 200
        // with no body.
        activity.showDialog(3);
        new TrackFetcher(empty.location, null, new AudioplayerActivity$16(activity, empty)).start();
        text = info(activity);
        assertTrue(text, text.startsWith("Title: Empty\nArtist: \nAlbum: \nGenre: \nYear: \n"));
        assertTrue(text, text.endsWith("Location: " + empty.location + "\nDescription: Nothing recorded"));
    }

    @Test
    public void aFailedFetchShowsTheToastAndKeepsItsMessage() throws IOException {
        // Under missing/ no file matches, so every lecture URL gets a 404.
        AudioplayerActivity activity = host.startApp(server.url("missing/"));
        ask(activity, 0);
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.lastErrorMessage, activity.lastErrorMessage.contains("404"));
        assertFalse(activity.showingTrackInfo);

        // Clearing the toasts makes the next wait see only the second request's toast; with the
        // server closed that request fails before any reply, so the message no longer names 404.
        ShadowToast.reset();
        server.close();
        ask(activity, 1);
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertFalse(activity.lastErrorMessage, activity.lastErrorMessage.contains("404"));
        assertFalse(activity.lastErrorMessage.contains("404"));
    }

    @Test
    public void cancellingDialogThreeStopsTheRequest() throws IOException {
        AudioplayerActivity activity = host.startApp(server.url("slow/"));
        ask(activity, 0);
        // Cancelling and then running the main looper delivers the cancel before the slow reply is
        // released to end.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        server.releaseSlow = true;
        // The wait is expected to time out: after a cancel neither the alert nor an error toast
        // appears.
        host.runUntil(() -> activity.showingTrackInfo, 1000);
        assertFalse(activity.showingTrackInfo);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
