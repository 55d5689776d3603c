/*
 * Robolectric tests that drive the app's purchase and restore flows against the billing client in
 * stubs. Each test may swap that client's static store, and tearDown puts back the default store,
 * which owns nothing and sells nothing. StubServer is started before each test and stopped after
 * it, and a plain AppCompatActivity is built to host the dialogs. Each test starts a flow through
 * DSApplication and polls with AppRun.waitUntil until the dialogs settle. It then asserts on the
 * Italian alert text, on local ACTION_PURCHASE broadcasts, or on which SKUs the store was asked to
 * sell.
 */
package it.taldalor.ilmessaggerofeed.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.taldalor.ilmessaggerofeed.AppRun;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.WebChildActivity;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /** A store that owns and sells the given product: test code only. */
    static class PaidStore extends BillingClient.Store {
        final List<String> bought = new ArrayList<>();

        static Purchase purchase(String sku) {
            try {
                // The token is derived from the SKU: sku abbonamento gives purchaseToken
                // tok-abbonamento. The signature is always the string sig.
                return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\"}", "sig");
            } catch (Exception e) {
                // The stub Purchase constructor throws a checked JSONException, so it is rethrown
                // unchecked and the overrides need no throws clause.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<Purchase> owned(String skuType) {
            return skuType.equals("subs") ? Collections.singletonList(purchase("abbonamento")) : Collections.emptyList();
        }

        @Override
        public Purchase buy(Activity activity, String sku, String skuType) {
            bought.add(sku);
            return purchase(sku);
        }
    }

    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // setup() creates, starts and resumes the activity, so it can show dialogs.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The store is static, so without this reset a PaidStore or recording store would carry
        // over into the next test.
        BillingClient.store = new BillingClient.Store();
        StubServer.stop();
    }

    /**
     * Returns null when there is no dialog, when the latest one is dismissed, or when it has no
     * message view, so waiting for a non-null result waits for an alert that is showing.
     */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Scans every dialog shown so far, not only the latest, so a progress dialog still showing
     * behind a later alert counts.
     */
    private static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    @Test
    public void restoreWithNothingOwnedSaysSoAndClosesTheProgress() throws Exception {
        DSApplication.getInstance().restorePurchases(activity, null);
        // The condition holds only once the alert is up and the progress dialog is gone, whichever
        // of the two happens first.
        AppRun.waitUntil(() -> latestMessage() != null && !progressShowing());
        assertEquals("Nessun abbonamento trovato", latestMessage());
    }

    @Test
    public void purchaseFlowEndsUnpaidAndClosesItsDialog() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context c, Intent i) {
                        broadcasts.add(i);
                    }
                }, new android.content.IntentFilter("ACTION_PURCHASE"));
        DSApplication.getInstance().openPurchase(activity, "abbonamento", true, null);
        // The progress dialog must already be showing when openPurchase returns.
        assertTrue(progressShowing());
        AppRun.waitUntil(() -> !progressShowing());
        // The default store ends the flow unpaid, so no ACTION_PURCHASE broadcast may have arrived
        // by the time the progress closes.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void paidPurchaseReachesTheReceiptCheckAndItsRefusalShows() throws Exception {
        BillingClient.store = new PaidStore();
        MainActivity main = AppRun.startMain().get();
        DSApplication.getInstance().openPurchase(main, "abbonamento", true, null);
        // PaidStore makes the billing step end paid, so this failure alert must come from a step
        // after it.
        AppRun.waitUntil(() -> "Impossibile completare l'acquisto".equals(latestMessage()));
        assertFalse(progressShowing());
    }

    @Test
    public void restoredPurchaseRefusedByTheReceiptCheckSaysSo() throws Exception {
        BillingClient.store = new PaidStore();
        // PaidStore owns a subscription, so unlike the first test, restore finds one and must not
        // report that nothing was found.
        DSApplication.getInstance().restorePurchases(activity, null);
        AppRun.waitUntil(() -> latestMessage() != null && !progressShowing());
        assertEquals("Impossibile completare l'acquisto", latestMessage());
    }

    @Test
    public void webPaywallForASkuNotOwnedStartsThePurchaseFlowAndLeavesNoProgressWhenUnpaid() throws Exception {
        List<String> bought = new ArrayList<>();
        // Wraps the default store only to record the SKU; super.buy returns null, so the flow
        // still ends unpaid.
        BillingClient.store = new BillingClient.Store() {
            @Override
            public Purchase buy(Activity activity, String sku, String skuType) {
                bought.add(sku);
                return super.buy(activity, sku, skuType);
            }
        };
        WebChildActivity web = Robolectric.buildActivity(WebChildActivity.class,
                new Intent().putExtra(WebChildActivity.EXTRA_URL, "http://localhost/")).setup().get();
        web.openPaywall("articolo-singolo");
        // Waits until buy has been called and the progress dialog is gone, then checks that the
        // paywall asked for exactly the given SKU, once.
        AppRun.waitUntil(() -> !bought.isEmpty() && !progressShowing());
        assertEquals(Collections.singletonList("articolo-singolo"), bought);
    }
}
