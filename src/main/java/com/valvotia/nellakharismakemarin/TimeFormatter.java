package com.valvotia.nellakharismakemarin;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @return "m:ss", or "h:mm:ss" from one hour on
     */
    public static String format(int millis) {
        // Negative times show as "0:00"; partial seconds are cut, so 59,999 ms gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        // 3,725,000 ms is 3725 s and gives "1:02:05".
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
