// Stand-in for Google Mobile Ads' AdLoader (play-services-ads 19.x), not served by any registry.
// No ad is ever filled: loadAd ends in onAdFailedToLoad on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    private final String adUnitId;
    private final AdListener adListener;

    private AdLoader(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i("AdLoader", "no fill for " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL));
    }

    public static class Builder {
        private final String adUnitId;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * The listener is dropped, whereas the real builder registers it to receive each loaded
         * native content ad.
         */
        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, adListener);
        }
    }
}
