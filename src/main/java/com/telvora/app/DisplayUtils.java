/*
 * Reads the screen size class and pixel dimensions from the context's resources and keeps no
 * state, so each call reflects the configuration current at that moment.
 */
package com.telvora.app;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager bases its column count on.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return True on a large or extra-large screen.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // extra-large, so both LARGE and XLARGE pass the comparison.
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return The width of the display in pixels when held upright (its shorter side), so that a
     * wider view, as in landscape, fits more columns of the same width.
     */
    static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a display of 1080 by 1920 pixels gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
