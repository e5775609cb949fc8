/*
 * Runs the app against a local LectureServer and checks playback. Tapping a downloaded lecture
 * starts AudioService's player, tapping another replaces it, and tapping the playing one again
 * stops it. The autoplay preference decides whether a finished download starts playing, and the
 * settings menu opens a screen whose checkbox writes that preference. Playback is judged by
 * AudioService's private player field and the state its ShadowMediaPlayer keeps.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import static com.evtalia.kajianceramahtausiah.ustOemarmita.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private LectureServer server;
    private Host host;
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws IOException {
        server = new LectureServer();
        host = new Host();
        // Each test gets a fresh server and Host, and the app's saved playlist points at this
        // server's root.
        activity = host.startApp(server.url(""));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The device can play the lecture's cached file. */
    private String playable(String name) {
        // Robolectric's shadow player only prepares data sources it has media info for, so the
        // cached file's path is registered with a 60000 ms duration and no preparation delay.
        String path = AudioCacheService.getCache("lectures.cache").buildPath(server.url(name));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return path;
    }

    private ShadowMediaPlayer.State playerState() {
        AudioService service = (AudioService) host.services.get(AudioService.class);
        // Null when no AudioService was created or it holds no player, which the tests read as
        // nothing playing.
        MediaPlayer player = service == null ? null : ReflectionHelpers.getField(service, "player");
        return player == null ? null : shadowOf(player).getState();
    }

    private void downloadFromGrid(int position, String name) {
        // Recording starts before the tap so the DOWNLOADED broadcast cannot be missed; settle
        // then delivers whatever the finished download starts, such as autoplay.
        List<Intent> downloaded = host.record(P + "AudioCache.broadcast.DOWNLOADED");
        Host.cell(activity, position).performClick();
        assertTrue(host.runUntil(() -> downloaded.size() == 1, 5000));
        host.settle();
        assertTrue(activity.cacheService.isInCache(server.url(name)));
    }

    @Test
    public void tappingADownloadedLectureTogglesItsPlaying() {
        playable("lecture1.mp3");
        playable("lecture2.mp3");
        downloadFromGrid(0, "lecture1.mp3");
        downloadFromGrid(1, "lecture2.mp3");
        // With autoplay off, downloading alone starts no player.
        assertNull(playerState());

        Host.cell(activity, 0).performClick();
        host.settle();
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        MediaPlayer first = ReflectionHelpers.getField(host.services.get(AudioService.class), "player");

        Host.cell(activity, 1).performClick();
        host.settle();
        // Switching lectures releases the first player, its shadow reaching END, while
        // AudioService holds a new started one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());

        Host.cell(activity, 1).performClick();
        host.settle();
        // Tapping the playing lecture again leaves no player at all.
        assertNull(playerState());
    }

    @Test
    public void aDownloadAskedWithAutoplayPlaysWhenItEnds() {
        playable("lecture3.mp3");
        // commit() writes synchronously, so the preference is set before the download is asked
        // for.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autoplay", true).commit();
        downloadFromGrid(2, "lecture3.mp3");
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
    }

    @Test
    public void withoutAutoplayADownloadDoesNotPlay() {
        playable("lecture3.mp3");
        downloadFromGrid(2, "lecture3.mp3");
        // Host records only services it delivered to, so without autoplay AudioService never
        // starts.
        assertFalse(host.services.containsKey(AudioService.class));
    }

    @Test
    public void theSettingsScreenOpensFromTheMenuWithAWrappingCheckbox() {
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // Zero specs are UNSPECIFIED, letting rows take their natural size; the layout then
        // creates the rows in a 480 by 800 area.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.autoplay_title), title.getText().toString());
        // More than one allowed line means a long title wraps instead of being cut.
        assertTrue(title.getMaxLines() > 1);
        assertTrue(fragment.findPreference("autoplay") instanceof CustomCheckboxPreference);

        list.getChildAt(0).performClick();
        // Clicking the row checks the box, turning the preference from its default false to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("autoplay", false));
    }
}
