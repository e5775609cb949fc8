/*
 * Reads screen facts from a Context's resources: the layout size class, masked out of the
 * configuration and compared against LARGE, and the display width in pixels.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        // An undefined size, zero, counts as not a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
