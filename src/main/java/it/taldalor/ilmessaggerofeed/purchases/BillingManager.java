/*
 * Wraps one BillingClient for an activity. The constructor starts the connection and, on success,
 * posts onSetupFinished to the main thread; a failed setup goes to onError instead. Purchase flows
 * and purchase queries sort their result codes into success, user cancel or error through
 * onPurchasesUpdated. Consumptions hand their raw result to onConsumeFinished.
 */
package it.taldalor.ilmessaggerofeed.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

import it.taldalor.utility.DSLog;

/**
 * Connects to the billing client and reports purchases, queries and consumptions to its listener.
 * The ready callback always runs after the constructor has returned.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);

        void onConsumeFinished(String token, BillingResult result);

        void onUserCancelled();

        void onError();
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private final BillingClient mBillingClient;
    /**
     * Posting through this handler defers onSetupFinished to a later message on the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BillingManager(Activity activity, Runnable onSetupFinished, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        // setListener(this) routes purchase updates from the client into onPurchasesUpdated below;
        // enablePendingPurchases lets purchases arrive in the pending state.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mHandler.post(onSetupFinished);
                } else {
                    DSLog.w(TAG, "setup failed: " + result.getDebugMessage());
                    // After a failed setup, onSetupFinished never runs.
                    mListener.onError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; the listener gets no callback for it.
                DSLog.w(TAG, "billing service disconnected");
            }
        });
    }

    public void initiatePurchaseFlow(String skuId, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setSkuType(skuType).build();
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
        // A launch that fails at once goes through onPurchasesUpdated with no purchases, so the
        // listener sees the same cancel or error split. On OK, the outcome arrives later through
        // the client's listener.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            onPurchasesUpdated(result, null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mListener.onPurchasesUpdated(result, purchases);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            mListener.onUserCancelled();
        } else {
            DSLog.w(TAG, "purchase failed: " + result.getDebugMessage());
            mListener.onError();
        }
    }

    /** Reports the owned subscriptions and in-app products together, in one callback. */
    public void queryPurchases() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) ->
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inappResult, inapp) -> {
                    // A subscription failure decides the report, and the in-app result is
                    // discarded.
                    if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        onPurchasesUpdated(subsResult, null);
                        return;
                    }
                    List<Purchase> all = new ArrayList<>(subs);
                    // An in-app failure is dropped silently. With one subscription and a failed
                    // in-app query, the listener still gets OK and a list of one.
                    if (inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK) all.addAll(inapp);
                    mListener.onPurchasesUpdated(subsResult, all);
                }));
    }

    public void consumeAsync(String purchaseToken) {
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (result, token) -> mListener.onConsumeFinished(token, result));
    }
}
