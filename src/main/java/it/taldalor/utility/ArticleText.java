/*
 * Keeps the article text-size delta in SharedPreferences and moves it in steps of 2 between -4 and
 * 12. Every change is announced with a local broadcast carrying the new value.
 */
package it.taldalor.utility;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The article text-size preference: a delta in sp added to the base size of the article text.
 */
public class ArticleText {
    public static final String ACTION_TEXT_SIZE = "it.taldalor.utility.ArticleText.TEXT_SIZE";
    public static final String EXTRA_DELTA = "delta";
    public static final int STEP = 2;
    public static final int MIN_DELTA = -4;
    public static final int MAX_DELTA = 12;
    private static final String PREFS = "article_text";
    private static final String KEY = "delta";

    public static int getDelta(Context context) {
        // An unset preference reads as 0, the base size.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 0);
    }

    public static void increaseText(Context context) {
        // Clamped at the top: from 10, one step gives 12, and from 12 it stays 12.
        setDelta(context, Math.min(MAX_DELTA, getDelta(context) + STEP));
    }

    public static void decreaseText(Context context) {
        setDelta(context, Math.max(MIN_DELTA, getDelta(context) - STEP));
    }

    public static void sendUpdateBroadcast(Context context, int delta) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_TEXT_SIZE).putExtra(EXTRA_DELTA, delta));
    }

    private static void setDelta(Context context, int delta) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, delta).apply();
        // The broadcast is sent even when clamping left the value unchanged.
        sendUpdateBroadcast(context, delta);
    }
}
