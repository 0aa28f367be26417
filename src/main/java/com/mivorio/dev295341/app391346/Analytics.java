package com.mivorio.dev295341.app391346;

import android.util.Log;

/**
 * Stand-in for the analytics service (not rebuilt here): each event and action goes to the log
 * under the tag "Analytics".
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }

    public static void logAction(String action) {
        Log.i(TAG, action);
    }
}
