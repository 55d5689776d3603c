/*
 * This class runs the SSO login check and, when the user is not a digital subscriber, shows a
 * paywall dialog built around a WebView. start asks DSApplication to log in, and loginParser
 * either closes the dialog and opens the issue, or shows the paywall. The dialog lives in a static
 * field shared by every instance, so at most one paywall is tracked at a time. Its buttons close
 * the dialog, restore purchases and rerun start, or hand off to openLogin.
 */
package it.taldalor.ilmessaggerofeed.application;

import android.app.Activity;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.main.article.metering.PaywallOverlay;
import it.taldalor.ilmessaggerofeed.sso.ResponseLoginSSO;
import it.taldalor.utility.Utilities;

import org.json.JSONException;

public class AuthHandler {
    /**
     * Static and shared across instances: one handler's dismiss or destroy affects the dialog
     * another handler opened.
     */
    public static AlertDialog alertDialog;
    private Activity context;
    private AuthEvents authEvents;

    private final IParser loginParser = new IParser() {
        @Override
        public void parseCompleted(Object obj) {
            ResponseLoginSSO responseLoginSSO = (ResponseLoginSSO) obj;
            // Both flags are required, so a subscriber without the digital flag still gets the
            // paywall.
            if (responseLoginSSO.isAbbonato() && responseLoginSSO.isAbbonatoDigital()) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                authEvents.openIssue();
            } else {
                openPaywall();
            }
        }

        @Override
        public void parseError(boolean connectionError) {
            error();
        }
    };

    public interface AuthEvents {
        void openLogin();

        void openIssue();

        void error();
    }

    public AuthHandler(Activity context, AuthEvents authEvents) {
        this.context = context;
        this.authEvents = authEvents;
    }

    public void setAuthEvents(AuthEvents authEvents) {
        this.authEvents = authEvents;
    }

    public void start() {
        DSApplication.getInstance().startLogin(context, loginParser);
    }

    private void error() {
        authEvents.error();
    }

    private void openPaywall() {
        // A paywall already on screen is not opened twice. A dialog that is dismissed but still
        // referenced does not block a new one.
        if (alertDialog != null && alertDialog.isShowing())
            return;

        int style;
        // Normal-size screens use the full-screen style. Larger screens use the custom style and
        // are then resized to 90% of the display, for example 1600x2560 becomes 1440x2304.
        if (Utilities.isNormalScreen(context)) {
            style = R.style.AlertDialog_FullScreen;
        } else {
            style = R.style.CustomPaywall;
        }
        alertDialog = new AlertDialog.Builder(context, style).create();
        alertDialog.setView(createView(context));
        alertDialog.show();

        if (!Utilities.isNormalScreen(context)) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            int width = (int) (displayMetrics.widthPixels * 0.9f);
            int height = (int) (displayMetrics.heightPixels * 0.9f);
            layoutParams.width = width;
            layoutParams.height = height;
            alertDialog.getWindow().setAttributes(layoutParams);
        }
    }

    private View createView(final Activity context) {
        // Inflating with a null parent means the layout's root parameters are not applied until
        // the dialog attaches the view.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false);
        ImageButton btnClose = dialogView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(view -> {
            alertDialog.dismiss();
            alertDialog = null;
        });
        WebView webView = dialogView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        PaywallOverlay.PaywallListener paywallListener = new PaywallOverlay.PaywallListener() {
            @Override
            public void onRestore() {
                alertDialog.dismiss();
                alertDialog = null;
                try {
                    // Once restore completes, its callback reruns start, so the login and
                    // subscription check is repeated with the restored purchases.
                    DSApplication.getInstance().restorePurchases(context, (dialog, id) -> start());
                } catch (JSONException | RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInvoke() {
                // Login is requested before the dialog is dismissed and its shared reference
                // cleared.
                authEvents.openLogin();
                alertDialog.dismiss();
                alertDialog = null;
            }

            @Override
            public String getPayKey() {
                return "1";
            }

            @Override
            public void readArticle() {

            }
        };
        PaywallOverlay.addItem(context, dialogView, -1, paywallListener);

        return dialogView;
    }

    public void dismiss() {
        // Only dismisses; the static reference is kept. isVisible then returns false, and a later
        // openPaywall builds a fresh dialog.
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    public boolean isVisible() {
        return (alertDialog != null && alertDialog.isShowing());
    }

    /**
     * Cancels the shared dialog and drops the activity and listener references held by this
     * handler.
     */
    public void destroy() {
        context = null;
        authEvents = null;
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
    }
}
