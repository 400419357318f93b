package com.ixlerel.dev6308.app609973;

import java.util.Locale;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {

    public static String format(int millis) {
        // Fractions of a second are dropped: 59999 ms gives "0:59" and 3600000 gives "1:00:00".
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
