// Stand-in for the consent SDK's internals (not served here): IAB consent v1 keys.
package com.gartetro.iab.storage;

import android.content.Context;

import com.gartetro.iab.model.SubjectToGdpr;

import java.util.Map;

public class CMPStorageV1 extends CMPStorage {
    private static final int V1_PURPOSES = 5;

    public CMPStorageV1(Context context) {
        super(context);
    }

    public void setCmpPresentValue(boolean present) {
        prefs.edit().putBoolean("IABConsent_CMPPresent", present).apply();
    }

    public void setSubjectToGdpr(SubjectToGdpr subjectToGdpr) {
        prefs.edit().putString("IABConsent_SubjectToGDPR", subjectToGdpr.value).apply();
    }

    @Override
    public boolean hasExpressedPreference() {
        return prefs.contains("IABConsent_ConsentString");
    }

    @Override
    public String getConsentString() {
        return prefs.getString("IABConsent_ConsentString", "");
    }

    @Override
    public boolean isGooglePersonalized() {
        return prefs.getString("IABConsent_ParsedPurposeConsents", "").equals("11111")
                && bit(prefs.getString("IABConsent_ParsedVendorConsents", ""), GOOGLE_VENDOR);
    }

    @Override
    public void storeChoice(Map<String, Boolean> purposes, boolean vendors) {
        String purposeBits = purposeBits(purposes, V1_PURPOSES);
        // The consent string is plain text, "1." plus the purpose bits, "." and 1 or 0, unlike an
        // IAB v1 consent string, which is web-safe base64.
        prefs.edit().putString("IABConsent_ParsedPurposeConsents", purposeBits)
                .putString("IABConsent_ParsedVendorConsents", vendorBits(vendors))
                .putString("IABConsent_ConsentString", "1." + purposeBits + "." + (vendors ? "1" : "0")).commit();
    }
}
