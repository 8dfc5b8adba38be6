/*
 * Formats a duration with integer division, dropping any remainder below one second.
 */
package com.mivorio.dev27966.app215569;

import java.util.Locale;

/**
 * Playback times in milliseconds as minutes and seconds, e.g. 0 as "0:00" and 83000 as "1:23".
 */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        // Minutes are not capped, so 3723000 gives "62:03"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
