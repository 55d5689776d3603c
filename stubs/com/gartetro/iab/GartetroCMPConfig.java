// Stand-in for the consent SDK's internals (not served here): the configuration handed to GartetroCMP.initialize.
package com.gartetro.iab;

public class GartetroCMPConfig {
    private final boolean gdprEnabled;
    private final boolean skipNoticeWhenOffline;
    private final boolean forceConsent;
    private final String jsonConfig;

    public GartetroCMPConfig(boolean gdprEnabled, boolean skipNoticeWhenOffline, boolean forceConsent, String jsonConfig) {
        this.gdprEnabled = gdprEnabled;
        this.skipNoticeWhenOffline = skipNoticeWhenOffline;
        this.forceConsent = forceConsent;
        this.jsonConfig = jsonConfig;
    }

    public boolean isGDPREnabled() {
        return gdprEnabled;
    }

    public boolean getSkipNoticeWhenOffline() {
        return skipNoticeWhenOffline;
    }

    public boolean isForceConsent() {
        return forceConsent;
    }

    public String getJsonConfig() {
        return jsonConfig;
    }

    @Override
    public String toString() {
        return "GartetroCMPConfig{gdprEnabled=" + gdprEnabled + ", skipNoticeWhenOffline=" + skipNoticeWhenOffline
                + ", forceConsent=" + forceConsent + ", jsonConfig=" + jsonConfig + "}";
    }
}
