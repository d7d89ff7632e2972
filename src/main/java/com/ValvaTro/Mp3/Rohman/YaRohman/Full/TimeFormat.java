package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import java.util.Locale;

/**
 * Formats a play position: "m:ss", or "h:mm:ss" from one hour up.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        // Fractions of a second are dropped: 3,725,000 ms gives 3725 s, "1:02:05", and 65,000 ms
        // gives "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
