// Stand-in for Google Mobile Ads' NativeContentAd (play-services-ads 19.x), not served by any registry.
// Ads never fill, so no instance is ever made.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();
}
