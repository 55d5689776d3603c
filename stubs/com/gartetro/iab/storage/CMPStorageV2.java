// Stand-in for the consent SDK's internals (not served here): TCF v2 keys.
package com.gartetro.iab.storage;

import android.content.Context;

import java.util.Map;

public class CMPStorageV2 extends CMPStorage {
    public CMPStorageV2(Context context) {
        super(context);
    }

    public void setSdkId(int id) {
        prefs.edit().putInt("IABTCF_CmpSdkID", id).apply();
    }

    @Override
    public boolean hasExpressedPreference() {
        return prefs.contains("IABTCF_TCString");
    }

    @Override
    public String getConsentString() {
        return prefs.getString("IABTCF_TCString", "");
    }

    @Override
    public boolean isGooglePersonalized() {
        String purposes = prefs.getString("IABTCF_PurposeConsents", "");
        return bit(purposes, 1) && bit(purposes, 3) && bit(purposes, 4) && bit(prefs.getString("IABTCF_VendorConsents", ""), GOOGLE_VENDOR);
    }

    @Override
    public void storeChoice(Map<String, Boolean> purposes, boolean vendors) {
        String purposeBits = purposeBits(purposes, PURPOSES);
        // The TC string is "2." plus the purpose bits, "." and 1 or 0, unlike a real TCF v2 TC
        // string, which is base64url-encoded.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putInt("IABTCF_PolicyVersion", 2)
                .putString("IABTCF_PurposeConsents", purposeBits)
                .putString("IABTCF_VendorConsents", vendorBits(vendors))
                .putString("IABTCF_TCString", "2." + purposeBits + "." + (vendors ? "1" : "0")).commit();
    }
}
