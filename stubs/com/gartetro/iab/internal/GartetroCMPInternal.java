// Stand-in for the consent SDK's internals (not served here): the SDK's own flags, stored choice and listeners.
package com.gartetro.iab.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.gartetro.iab.GartetroCMPChangeListener;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.internal.data.Preferences;

import org.json.JSONException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GartetroCMPInternal {
    private static final String PREFS = "gartetro_cmp";
    private static final String KEY_SHOWN = "consent_shown";
    private static final String KEY_PREFERENCES = "preferences";
    private static final List<GartetroCMPChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static String getJsonConfig(GartetroCMPConfig config) {
        return config.getJsonConfig();
    }

    public static void registerChangeListener(GartetroCMPChangeListener listener) {
        listeners.add(listener);
    }

    public static void unregisterChangeListener(GartetroCMPChangeListener listener) {
        listeners.remove(listener);
    }

    public static void setPendingTask(String key, boolean pending) {
        if (context != null) prefs().edit().putBoolean("pending_" + key, pending).apply();
    }

    public static boolean getPendingTask(String key) {
        return context != null && prefs().getBoolean("pending_" + key, false);
    }

    public static boolean getConsentShown() {
        return context != null && prefs().getBoolean(KEY_SHOWN, false);
    }

    public static void setConsentShown(boolean shown) {
        if (context != null) prefs().edit().putBoolean(KEY_SHOWN, shown).apply();
    }

    public static Preferences getPreferencesObj() {
        String json = context == null ? null : prefs().getString(KEY_PREFERENCES, null);
        if (json == null) return null;
        try {
            return Preferences.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores the user's choice and tells the listeners, on the main thread. */
    public static void setPreferences(Preferences preferences) {
        prefs().edit().putString(KEY_PREFERENCES, preferences.toJson()).commit();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (GartetroCMPChangeListener listener : listeners) listener.onConsentChanged();
        });
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
