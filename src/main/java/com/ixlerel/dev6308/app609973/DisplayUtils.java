/*
 * Answers two questions about the display from the current resources: whether it is in landscape,
 * and how long its shorter side is in pixels.
 */
package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen's width in portrait, in pixels. */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is taken whatever the rotation; for example, 1920 by 1080 in landscape
        // gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
