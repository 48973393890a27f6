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
     * @return The width of the display in pixels, in its current orientation.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
