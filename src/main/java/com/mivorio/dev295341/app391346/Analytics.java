package com.mivorio.dev295341.app391346;

import android.util.Log;

/**
 * The app's analytics: each event and action is written to the log under the tag "Analytics".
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
