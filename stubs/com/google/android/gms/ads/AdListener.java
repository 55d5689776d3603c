// Stand-in for Google Mobile Ads' AdListener (play-services-ads 19.x), not served by any registry.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
