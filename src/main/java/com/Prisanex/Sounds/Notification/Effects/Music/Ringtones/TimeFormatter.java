package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats a playback time for the player's time views.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int millis) {
        // Partial seconds are dropped: 3723999 ms gives 1:02:03 and 59999 ms gives 0:59.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
