/*
 * Checks that ColumnGridLayoutManager picks its span count from the width it is laid out at.
 * columns() puts a RecyclerView using it, with 2 passed as the second argument, into a FrameLayout
 * one and a half screens wide. It then lets the main looper lay the grid out and reads the span
 * count back. A large landscape screen should give 3 columns, and a normal phone screen should
 * keep 2.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridTest {
    /** A grid one and a half screens wide, laid out on the screen. */
    private static int columns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        int width = ScreenUtils.getScreenWidth(activity) * 3 / 2;
        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        // Runs the layout pass that setContentView schedules on the main looper, so the span count
        // is read only after the grid has been measured and laid out at its width.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void onATabletAWiderGridGetsMoreColumns() {
        assertEquals(3, columns());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal")
    public void onAPhoneTheGridKeepsItsMinimum() {
        assertEquals(2, columns());
    }
}
