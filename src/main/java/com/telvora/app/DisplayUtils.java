package com.telvora.app;

import android.content.Context;
import android.content.res.Configuration;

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
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return The display's width in pixels held upright (its shorter side), whatever the current
     * orientation, so that a wider landscape view fits more columns of that width.
     */
    static int getScreenWidth(Context context) {
        final android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
