// Stand-in for Google Mobile Ads' PublisherInterstitialAd (play-services-ads 19.x), not served by any registry.
// No ad is ever filled: loadAd ends in onAdFailedToLoad on the main thread, and show() has nothing to show.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i("PublisherInterstitialAd", "no fill for " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener != null)
                listener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public void show() {
        Log.w("PublisherInterstitialAd", "show() with no ad loaded");
    }
}
