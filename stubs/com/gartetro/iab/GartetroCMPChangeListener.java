// Stand-in for the consent SDK's internals (not served here): told when the stored consent changes.
package com.gartetro.iab;

public interface GartetroCMPChangeListener {
    void onConsentChanged();
}
