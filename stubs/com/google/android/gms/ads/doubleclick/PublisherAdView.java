// Stand-in for Google Mobile Ads' PublisherAdView (play-services-ads 19.x), not served by any registry.
// No ad is ever filled: loadAd ends in onAdFailedToLoad on the main thread.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A plain View here, while the real class is a ViewGroup that holds the ad; loadAd ignores its
 * request.
 */
public class PublisherAdView extends View {
    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;
    private boolean destroyed = false;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i("PublisherAdView", "no fill for " + adUnitId + " " + Arrays.toString(adSizes));
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (!destroyed && listener != null)
                listener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
