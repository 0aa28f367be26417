package com.mivorio.dev295341.app391346;

import java.util.Locale;

public class TimeFormatter {
    /** "m:ss" for a position in milliseconds. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
