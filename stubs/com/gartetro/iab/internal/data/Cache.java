// Stand-in for the consent SDK's internals (not served here): keeps the last configuration for initializeFromCache.
package com.gartetro.iab.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartetro.iab.GartetroCMPConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class Cache {
    private static final String PREFS = "gartetro_cmp_cache";
    private static final String KEY = "config";

    public static void saveConfig(Context context, GartetroCMPConfig config) {
        try {
            String json = new JSONObject().put("gdpr", config.isGDPREnabled()).put("skipOffline", config.getSkipNoticeWhenOffline())
                    .put("force", config.isForceConsent()).put("json", config.getJsonConfig()).toString();
            prefs(context).edit().putString(KEY, json).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static GartetroCMPConfig readConfig(Context context) {
        String json = prefs(context).getString(KEY, null);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            return new GartetroCMPConfig(o.getBoolean("gdpr"), o.getBoolean("skipOffline"), o.getBoolean("force"), o.optString("json", null));
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
