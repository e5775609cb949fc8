/*
 * Runs the app as it would start and prints its state rather than asserting. It waits for the grid
 * to fill, prints the stored playlist status and each cell's title and status, then taps the first
 * lecture and waits for its download to finish or fail. After printing the grid again it draws the
 * screen into a PNG, and last it starts a second activity under a new Host. Native graphics mode
 * makes the drawing produce real pixels.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: AudioplayerActivity under Robolectric, the host. It prints the titles and
 * states the grid shows, downloads the first lecture from the stand-in host (stubs/), writes a
 * screenshot, and starts the app a second time in the same app data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String SCREENSHOT = "target/start-screen.png";

    private static AudioplayerActivity start(Host host) {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        // The result is ignored: after ten seconds without items the run goes on and prints
        // whatever the grid shows.
        host.runUntil(() -> grid.getAdapter().getItemCount() > 0, 10000);
        host.settle();
        System.out.println("Playlist: " + PlaylistManager.readStatus(activity));
        return activity;
    }

    private static void printGrid(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View cell = Host.cell(activity, i);
            System.out.println("  " + ((TextView) cell.findViewById(R.id.title)).getText()
                    + " [" + ((TextView) cell.findViewById(R.id.status)).getText() + "]");
        }
    }

    @Test
    public void start() throws IOException {
        Host host = new Host();
        AudioplayerActivity activity = start(host);
        printGrid(activity);

        System.out.println("Tapping the first lecture (downloaded from the stand-in host):");
        Host.cell(activity, 0).performClick();
        String first = PlaylistManager.getCurrentPlaylist().tracks.get(0).location;
        // An ERROR status also ends the wait, so an unreachable lecture host does not hold the run
        // for the full ten seconds.
        host.runUntil(() -> activity.cacheService.isInCache(first)
                || activity.cacheService.getCacheItem(first).status == CacheItem.CacheStatus.ERROR, 10000);
        host.settle();
        printGrid(activity);

        View screen = activity.getWindow().getDecorView();
        // Measured and laid out at exactly the bitmap's 480 by 800 size, so the whole screen fits
        // the image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist there.
        try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + SCREENSHOT);

        System.out.println("Second start in the same app data:");
        // A new Host clears the in-memory playlist, AudioService's playlist and the cache registry
        // but leaves the app's files, so this start can only reuse what the first one saved.
        printGrid(start(new Host()));
    }
}
