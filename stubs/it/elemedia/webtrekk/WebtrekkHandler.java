// Stand-in for the Webtrekk analytics wrapper it.elemedia.webtrekk.WebtrekkHandler, not served by any registry: it logs.
package it.elemedia.webtrekk;

import android.content.Context;
import android.util.Log;

public final class WebtrekkHandler {
    private static final String TAG = "Webtrekk";

    public static void trackView(Context context, String page) {
        trackView(context, page, null);
    }

    public static void trackView(Context context, String page, String detail) {
        Log.i(TAG, "trackView " + page + (detail == null ? "" : " " + detail));
    }

    public static void trackViewSfoglio(Context context, String page, String newspaper, String edition, String issue, String pageNumber) {
        Log.i(TAG, "trackViewSfoglio " + page + " " + newspaper + "/" + edition + "/" + issue + " page " + pageNumber);
    }

    public static void stopSession(Context context) {
        Log.i(TAG, "stopSession");
    }
}
