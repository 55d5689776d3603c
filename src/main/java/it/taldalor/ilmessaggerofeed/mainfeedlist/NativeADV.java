/*
 * Requests the homepage's native content ad and reports the outcome through NativeEvents. The ad
 * unit id comes from DSApplication's service values, and the request carries Config's AdMob
 * extras. A loaded ad is reported as true with the ad. A failure is reported as false with null.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist;

import android.app.Activity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeContentAd;

import it.taldalor.Config;
import it.taldalor.ilmessaggerofeed.application.DSApplication;

/**
 * Loads the homepage's native ad. The list is shown from loadCompleted, so it is called on
 * failure too.
 */
public class NativeADV {

    /**
     * Callback for the load result. contentAd is null whenever isCompleted is false.
     */
    public interface NativeEvents {
        void loadCompleted(boolean isCompleted, NativeContentAd contentAd);
    }

    public void callADV(Activity activity, NativeEvents events) {
        // The ad unit id is looked up under the "adv_homepage_native" service key.
        String adUnitId = ((DSApplication) activity.getApplication()).getValueService("adv_homepage_native");
        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                .forContentAd(ad -> events.loadCompleted(true, ad))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        events.loadCompleted(false, null);
                    }
                })
                .build();
        adLoader.loadAd(new PublisherAdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, Config.getADVBundle())
                .build());
    }
}
