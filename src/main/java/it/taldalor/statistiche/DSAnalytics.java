/*
 * Records app events as single info-level lines under one tag through DSLog. No method reads its
 * Context, so nothing else is done with an event.
 */
package it.taldalor.statistiche;

import android.content.Context;

import it.taldalor.utility.DSLog;

/**
 * App events, logged through DSLog.
 */
public class DSAnalytics {
    private static final String TAG = "DSAnalytics";

    public static void openView(Context context, String screenName) {
        DSLog.i(TAG, "openView: " + screenName);
    }

    public static void openFeed(Context context) {
        DSLog.i(TAG, "openFeed");
    }

    public static void openFeedSection(Context context, String sectionName) {
        DSLog.i(TAG, "openFeedSection: " + sectionName);
    }

    public static void openEdicola(Context context) {
        DSLog.i(TAG, "openEdicola");
    }

    /**
     * A null issue or edition is written as the text null by string concatenation.
     */
    public static void openFlipper(Context context, String issue, String edition) {
        DSLog.i(TAG, "openFlipper: issue " + issue + ", edition " + edition);
    }
}
