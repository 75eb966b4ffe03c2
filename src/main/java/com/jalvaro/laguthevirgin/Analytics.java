/*
 * Writes each event or action as one info line to the Android log under the tag Analytics. The
 * category, action and label are joined by slashes, and a null part prints as null.
 */
package com.jalvaro.laguthevirgin;

import android.util.Log;

/**
 * Stand-in for an analytics service: this app sends nothing anywhere, it only logs the events.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(final String category, final String action, final String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logAction(final String category, final String action, final String label) {
        Log.i(TAG, "action " + category + " / " + action + " / " + label);
    }
}
