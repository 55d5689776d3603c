// Stand-in for the Play Billing client library (not served here). There is no Play Store on this machine:
// the client talks to a Store, which by default owns nothing and ends every purchase flow unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The store the client talks to. This one owns nothing and sells nothing. */
    public static class Store {
        public List<Purchase> owned(String skuType) {
            return Collections.emptyList();
        }

        /** The purchase the flow ends with, null when it ends unpaid. */
        public Purchase buy(Activity activity, String sku, String skuType) {
            return null;
        }

        public boolean consume(String purchaseToken) {
            return false;
        }
    }

    /**
     * A single static store shared by every client in the process; the Play Billing library has
     * nothing like it, and tests replace it.
     */
    public static Store store = new Store();

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        // Always reports OK, posted to the main looper, without binding any Play Store service, so
        // onBillingServiceDisconnected is never called here.
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return new BillingResult(BillingResponseCode.ERROR, "not connected");
        // No purchase screen opens, unlike the Play Billing library: the static store answers on
        // the main looper, and an unpaid flow gives ITEM_UNAVAILABLE with a null list.
        handler.post(() -> {
            Purchase purchase = store.buy(activity, params.getSku(), params.getSkuType());
            if (purchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "not paid"), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), store.owned(skuType)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        handler.post(() -> {
            boolean consumed = store.consume(params.getPurchaseToken());
            responseListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ERROR, ""), params.getPurchaseToken());
        });
    }
}
