package it.taldalor.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDHandler {
    private static final String PREFS = "uuid_handler";
    private static final String KEY = "device_id";

    /**
     * A random id made on first use and kept in the preferences. It starts with "android": the
     * main menu recognises its own entry by that prefix.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = "android-" + UUID.randomUUID();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
