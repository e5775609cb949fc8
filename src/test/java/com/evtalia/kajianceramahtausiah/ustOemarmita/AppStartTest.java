/*
 * Starts the player activity twice under Robolectric and checks the playlist path: the first start
 * ends with status SAVED and tracks resolved against the local server, the second with status
 * FRESH and the same titles.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static AudioplayerActivity start(Host host) {
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.grid);
        // The start counts as done once the grid's adapter holds four items; a false from
        // host.runUntil within 5000 fails the test.
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 4, 5000));
        return controller.get();
    }

    @Test
    public void startExpandsTheBasePlaylistAndASecondStartLoadsTheSavedOne() {
        Host host = new Host();
        AudioplayerActivity first = start(host);
        assertEquals("Lecture 1: Intentions",
                ((TextView) Host.cell(first, 0).findViewById(R.id.title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(first));
        assertEquals("http://localhost:8765/lecture1.mp3", AudioService.playlist.tracks.get(0).location);

        // A new Host for the second start, which is expected to read the playlist the first one
        // saved, giving FRESH rather than SAVED.
        Host again = new Host();
        AudioplayerActivity second = start(again);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(second));
        assertEquals("Lecture 4: Questions and answers",
                ((TextView) Host.cell(second, 3).findViewById(R.id.title)).getText().toString());
    }
}
