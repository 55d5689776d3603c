// Stand-in for the consent SDK's internals (not served here): the IAB consent keys in the default SharedPreferences.
package com.gartetro.iab.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CMPStorage {
    public static final int PURPOSES = 10;
    public static final int GOOGLE_VENDOR = 755;

    protected final SharedPreferences prefs;

    protected CMPStorage(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public abstract boolean hasExpressedPreference();

    public abstract String getConsentString();

    public abstract boolean isGooglePersonalized();

    /** Stores the user's purposes ("1".."10") and whether the vendors were accepted. */
    public abstract void storeChoice(Map<String, Boolean> purposes, boolean vendors);

    public static Map<String, Boolean> purposes(boolean value) {
        Map<String, Boolean> purposes = new LinkedHashMap<>();
        for (int i = 1; i <= PURPOSES; i++) purposes.put(String.valueOf(i), value);
        return purposes;
    }

    /** '0'/'1' per purpose, purpose 1 first. */
    protected static String purposeBits(Map<String, Boolean> purposes, int count) {
        StringBuilder bits = new StringBuilder();
        for (int i = 1; i <= count; i++) bits.append(Boolean.TRUE.equals(purposes.get(String.valueOf(i))) ? '1' : '0');
        return bits.toString();
    }

    /** '0'/'1' per vendor id up to the Google vendor. */
    protected static String vendorBits(boolean vendors) {
        StringBuilder bits = new StringBuilder();
        for (int i = 1; i <= GOOGLE_VENDOR; i++) bits.append(vendors ? '1' : '0');
        return bits.toString();
    }

    protected static boolean bit(String bits, int id) {
        return bits != null && bits.length() >= id && bits.charAt(id - 1) == '1';
    }
}
