/*
 * Runs Google Play Billing flows through a BillingManager and sends the resulting purchases to a
 * server-side receipt check over DownloadJSON. Each entry point (purchase, restore, query)
 * replaces the shared mBillingManager with a new one. That manager's ready callback starts the
 * flow, and its update listener sends the results back here. The single progressDialog field is
 * shown when a flow starts and is closed from those callbacks. Each restored or checked purchase
 * is posted with its signature and original JSON to the SSO purchase endpoint, and the parsed
 * ResponseRicevutaAcquistoSSO decides which alert closes the dialog.
 */
package it.taldalor.ilmessaggerofeed.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import it.taldalor.downloader.DownloadJSON;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.purchases.BillingManager;
import it.taldalor.ilmessaggerofeed.sso.ConfigSSO;
import it.taldalor.ilmessaggerofeed.sso.ResponseRicevutaAcquistoSSO;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchases{

    public static final String TAG = "InAppPurchases";

    /**
     * Intent extra keys read by checkPurchase(Context, Intent, IParser); openPurchase puts the
     * purchase data and signature under the same keys in its broadcast.
     */
    public static final String EXTRA_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String EXTRA_RESPONSE_CODE = "RESPONSE_CODE";
    public static final int RESPONSE_GOOGLE_PAYMENT = 1001;
    /**
     * Action of the local broadcast that openPurchase sends when it is given no PurchasedListener.
     */
    public static final String ACTION_PURCHASE = "ACTION_PURCHASE";
    public static final String FEED_ACTION_PURCHASE = "FEED_ACTION_PURCHASE";
    public static final String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";

    /**
     * Shared by every flow: each showProgressDialog overwrites it, so only the most recent dialog
     * can be reached through this field.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on each openPurchase, restorePurchases or queryPurchases call; consumePurchase uses
     * whichever instance is current.
     */
    private BillingManager mBillingManager;

    /**
     * The dialog is non-cancelable, so it stays up until a billing or network callback closes it;
     * it must be called on the UI thread because it shows a dialog.
     */
    private void showProgressDialog(Context activity) {
        progressDialog = new ProgressDialog(activity, R.style.CustomAlertDialogMetering);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.metering_caricamento));
        progressDialog.show();
    }

    /**
     * Posts to the main looper so billing and download callbacks can call this from any thread.
     * The context is cast to Activity, so callers must pass an Activity. The dialog current at
     * the call is the one closed, even if another is shown before the posted task runs.
     */
    private void dismissProgressDialog(final Context activity) {
        final ProgressDialog dialog = progressDialog;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (dialog != null)
                dialog.dismiss();
            Utilities.releaseOrientation((Activity) activity);
        });
    }

    /**
     * Posts to the main looper because building and showing the alert needs the UI thread, while
     * billing and parser callbacks may call from elsewhere; no OK-button listener is attached.
     */
    private void dismissProgressDialogWithAlert(final Context activity, String message){

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> dismissProgressDialogWithAlert(activity, message, null));
    }

    /**
     * Closes the progress dialog through its own posted task, then shows a non-cancelable alert
     * whose OK button runs onClickListener, so a caller can chain further work after the user
     * confirms.
     */
    private void dismissProgressDialogWithAlert(final Context activity, String message, final DialogInterface.OnClickListener onClickListener){

        dismissProgressDialog(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogMetering);
        builder.setTitle(R.string.app_name);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, onClickListener);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Starts a purchase of sku, as a subscription when abbonamento is true or a one-time product
     * otherwise; a null sku returns before any dialog is shown. The dialog is closed in every
     * callback except onConsumeFinished.
     */
    public void openPurchase(final Activity activity, final String sku, final boolean abbonamento, final PurchasedListener listener){

        // The ready lambda reads this field, not a local, so it uses whichever manager is assigned
        // when it runs.
        mBillingManager = null;

        if (sku == null) return;

        showProgressDialog(activity);

        mBillingManager = new BillingManager(activity,
                () -> {
                    DSApplication.getInstance().setSkuType(abbonamento);
                    // "subs" and "inapp" are the Play Billing product type strings, chosen to
                    // match the type just stored on the application.
                    mBillingManager.initiatePurchaseFlow(sku, abbonamento ? "subs" : "inapp");
                },
                new BillingManager.BillingUpdatesListener() {
                @Override
                public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

                    // Only the first purchase is forwarded; a null or empty list only closes the
                    // dialog.
                    if (purchases!= null && purchases.size() > 0){

                        if (listener != null){
                            listener.onPurchased(purchases.get(0));
                        }else{
                            String sPurchaseData = purchases.get(0).getOriginalJson();
                            String sDataSignature = purchases.get(0).getSignature();

                            Intent intent = new Intent();
                            intent.setAction(ACTION_PURCHASE);
                            intent.putExtra(EXTRA_PURCHASE_DATA, sPurchaseData);
                            intent.putExtra(EXTRA_DATA_SIGNATURE, sDataSignature);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }
                    dismissProgressDialog(activity);
                }

                @Override
                public void onConsumeFinished(String token, BillingResult result) {
                    Log.d(TAG, "onConsumeFinished: ");
                }

                @Override
                public void onUserCancelled() {
                    Log.d(TAG, "onUserCancelled: ");
                    dismissProgressDialog(activity);
                }

                @Override
                public void onError() {
                    Log.d(TAG, "onError: ");
                    dismissProgressDialog(activity);
                }
            });
    }

    /**
     * Overload with no follow-up action on the closing alert's OK button.
     */
    private void restorePurchases(final Activity activity, final String sku) throws JSONException, RemoteException {
        restorePurchases(activity, sku, null);
    }

    /**
     * Queries owned purchases and submits each one to the server receipt check. The progress
     * dialog is shown only when sku is null, which this code treats as a full restore. Billing
     * errors end with a fixed failure alert, and a purchase whose JSON can't be parsed only closes
     * the dialog.
     */
    public void restorePurchases(final Activity activity, final String sku, final DialogInterface.OnClickListener onClickListener){
        mBillingManager = null;
        if (sku == null)
            showProgressDialog(activity);

        mBillingManager = new BillingManager(activity,
                () -> mBillingManager.queryPurchases(),
                new BillingManager.BillingUpdatesListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        try {
                            // The JSONException comes from parsing a purchase's original JSON for
                            // its token.
                            completeRestorePurchases(activity, purchases, sku, onClickListener);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissProgressDialog(activity);
                        }
                    }

                    @Override
                    public void onConsumeFinished(String token, BillingResult result) {

                    }

                    @Override
                    public void onUserCancelled() {
                        dismissProgressDialog(activity);
                    }

                    @Override
                    public void onError() {
                        dismissProgressDialogWithAlert(activity, "Impossibile completare il ripristino degli acquisti");
                    }
                });

    }

    /**
     * Reports only the first purchase whose skus contain the requested sku. If nothing matches,
     * itemPurchased gets null. The purchases list is iterated without a null check.
     */
    public void queryPurchases(final Activity activity, String sku, OnItemPurchased itemPurchased){
        mBillingManager = null;

        showProgressDialog(activity);

        mBillingManager = new BillingManager(activity,
                () -> mBillingManager.queryPurchases(),
                new BillingManager.BillingUpdatesListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        // Dismissal is posted, so itemPurchased runs before the dialog is actually
                        // removed on the main looper.
                        dismissProgressDialog(activity);
                        Log.d(TAG, "onPurchasesUpdated: " + result.getResponseCode());
                        // Stops at the first purchase containing the requested sku
                        for ( Purchase purchase : purchases){
                            for ( String s : purchase.getSkus()){
                                Log.d(TAG, "onPurchasesUpdated: " + s);
                                if (Objects.equals(s, sku)) {
                                    itemPurchased.isPurchased(purchase);
                                    return;
                                }
                            }
                        }
                        itemPurchased.isPurchased(null);
                    }

                    @Override
                    public void onConsumeFinished(String token, BillingResult result) {
                        dismissProgressDialog(activity);
                    }

                    @Override
                    public void onUserCancelled() {
                        dismissProgressDialog(activity);
                    }

                    @Override
                    public void onError() {
                        dismissProgressDialog(activity);
                    }
                });


    }

    public interface OnItemPurchased{
        void isPurchased(Purchase purchase);
    }

    /**
     * Sends every purchase to the server in list order, each on its own DownloadJSON. With a null
     * sku and three purchases, indexes 0 and 1 get a null parser (size != i + 1) and only index 2
     * reports back, so a single alert closes the dialog. With a sku, every purchase gets a parser
     * and may show its own alert. A JSONException on one purchase stops the loop, and the sends
     * already started keep running.
     */
    private void completeRestorePurchases(Activity activity, List<Purchase> purchases, String sku, DialogInterface.OnClickListener onClickListener) throws JSONException {
        if (purchases.size() > 0) {

            int size = purchases.size();


            for (int i = 0; i < size; i++) {

                Purchase purchase = purchases.get(i);

                String sDataSignature = purchase.getSignature();
                String sPurchaseData = purchase.getOriginalJson();
                // The token is only logged; the server receives the full original JSON and the
                // signature.
                String sPurchaseToken = new JSONObject(sPurchaseData).getString("purchaseToken");

                DSLog.d(TAG, "DATA SIGNATURE: " + sDataSignature);
                DSLog.d(TAG, "PURCHASE DATA: " + sPurchaseData);
                DSLog.d(TAG, "PURCHASE TOKEN "+ sPurchaseToken);

                sendAquistaAbbonamento(activity, sDataSignature, sPurchaseData, (sku == null && size != i + 1) ? null : new IParser(){

                    @Override
                    public void parseCompleted(Object object) {
                        ResponseRicevutaAcquistoSSO responseRicevutaAcquistoSSO = (ResponseRicevutaAcquistoSSO) object;

                        if (responseRicevutaAcquistoSSO.isResponseOk()) {
                            // isResponseOk is true on this branch, so restoreCompleted always
                            // receives true here.
                            restoreCompleted(activity, sku, responseRicevutaAcquistoSSO.isResponseOk(), onClickListener);
                        } else {
                            dismissProgressDialogWithAlert(activity, responseRicevutaAcquistoSSO.getMsg() != null ? responseRicevutaAcquistoSSO.getMsg() : "Impossibile completare l'acquisto");
                        }
                    }

                    @Override
                    public void parseError(boolean errorConnection) {
                        // Connection and parse failures pass false with no OK listener; with a
                        // null sku, restoreCompleted ignores responseOk and shows its restore
                        // message anyway.
                        restoreCompleted(activity, sku, false);
                    }
                });

            }
        }else{
            dismissProgressDialogWithAlert(activity,"Nessun abbonamento trovato", null);
        }
    }

    private void restoreCompleted(Context context, String sku, boolean responseOk){
        restoreCompleted(context, sku, responseOk, null);
    }

    /**
     * A null sku always shows the restore message and passes onClickListener; with a sku,
     * responseOk chooses between the success alert with the listener and a failure alert without
     * it.
     */
    private void restoreCompleted(Context context, String sku, boolean responseOk, DialogInterface.OnClickListener onClickListener){

        if (sku == null){
            dismissProgressDialogWithAlert(context, "Restore completata con successo", onClickListener);
        }else {
            if (responseOk) {
                dismissProgressDialogWithAlert(context, "Completato con successo", onClickListener);
            } else {
                dismissProgressDialogWithAlert(context, "Impossibile completare l'acquisto");
            }
        }
    }

    /**
     * Builds the SSO purchase-receipt request from the signature and purchase JSON and starts it.
     * A null iParser leaves the downloader's parser unset, so the result is not reported back
     * here.
     */
    private void sendAquistaAbbonamento(Context context, String dataSignature, String purchaseData, IParser iParser){

        HashMap<String, String> params = ConfigSSO.parseParams(ConfigSSO.getAcquistaAbbonamentoParams(context, dataSignature, purchaseData));

        DownloadJSON downloadJSON = new DownloadJSON(context, ConfigSSO.getAcquistaAbbonamento(context), params, new ResponseRicevutaAcquistoSSO());

        if (iParser != null) {
            downloadJSON.setiParser(iParser);
        }

        downloadJSON.start();
    }

    private ArrayList[] getItemsRestore(Context context, String type) {
        return null;
    }

    /**
     * Server check for a purchase already in hand, such as one passed to PurchasedListener; a null
     * purchase sends nothing and iParser is never called.
     */
    public void checkPurchase(Context context, Purchase purchase, IParser iParser){
        if (purchase != null) {
            String sPurchaseData = purchase.getOriginalJson();
            String sDataSignature = purchase.getSignature();

            sendAquistaAbbonamento(context, sDataSignature, sPurchaseData, iParser);
        }
    }

    /**
     * Reads the extras named by this class's constants, matching the ACTION_PURCHASE broadcast; if
     * the data or signature is missing, no request is made and iParser is not called.
     */
    public void checkPurchase(Context context, Intent data, IParser iParser){

        int responseCode = data.getIntExtra(InAppPurchases.EXTRA_RESPONSE_CODE, 0);
        String sPurchaseData = data.getStringExtra(InAppPurchases.EXTRA_PURCHASE_DATA);
        String sDataSignature = data.getStringExtra(InAppPurchases.EXTRA_DATA_SIGNATURE);

        DSLog.d(TAG, "ResponseCode: " + responseCode);
        DSLog.d(TAG, "PurchaseData: " + sPurchaseData);
        DSLog.d(TAG, "DataSignature: " + sDataSignature);

        if (sPurchaseData != null && sDataSignature != null) {
            sendAquistaAbbonamento(context, sDataSignature, sPurchaseData, iParser);
        }
    }

    /**
     * Needs an earlier openPurchase, restorePurchases or queryPurchases call, since it uses the
     * manager they create; the result arrives in that flow's onConsumeFinished.
     */
    public void consumePurchase(Context context, String token) {
        mBillingManager.consumeAsync(token);
    }

    /**
     * Given to openPurchase to receive the first purchase of an update instead of the local
     * broadcast.
     */
    public interface PurchasedListener{
        void onPurchased(Purchase purchase);
    }
}
