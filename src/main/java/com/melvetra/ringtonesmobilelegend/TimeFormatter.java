package com.melvetra.ringtonesmobilelegend;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats the given time; a negative time gives "0:00".
     *
     * @param ms The time in milliseconds.
     * @return The formatted time.
     */
    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Integer division drops the milliseconds. 3725000 ms is 3725 s, giving "1:02:05", and
        // 59999 ms gives "0:59".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60 because the hours are shown separately.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits in every locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
