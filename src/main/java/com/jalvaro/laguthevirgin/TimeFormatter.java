/*
 * Formats a playback time for display. For example, 3723500 ms is 3723 s, giving "1:02:03", and
 * 59999 ms is 59 s, giving "0:59". Leftover milliseconds are dropped.
 */
package com.jalvaro.laguthevirgin;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values count as 0.
     */
    public static String format(final int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        final int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
