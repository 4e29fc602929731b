package com.galdador.cloudmediacorelib.utility;

import java.util.Locale;

/**
 * Formats a duration for display.
 */
public class TimeFormatter {

    /** "m:ss" below an hour, "h:mm:ss" from an hour; e.g. 95000 gives "1:35". */
    public static String makeTimeString(long ms) {
        long secs = Math.max(0L, ms) / 1000;
        long h = secs / 3600;
        long m = (secs / 60) % 60;
        long s = secs % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }
}
