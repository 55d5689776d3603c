/*
 * Asks the SSO metering service whether the user may read an article, and shows a paywall dialog
 * when the response says the article wasn't already read. getMetering and setMetering store the
 * article, user and action in fields, then metering sends the request with meteringParser as its
 * callback. completeView reads those fields and calls alreadyRead, buyCompleted or error on
 * MeteringEvents, or shows the paywall. The paywall's restore action runs the in-app restore and
 * then a login whose parser hides the PaywallOverlay for digital or mobile subscribers. destroy
 * detaches the pending request and clears the shared state.
 */
package it.taldalor.ilmessaggerofeed.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import it.taldalor.downloader.DownloadJSON;
import it.taldalor.downloader.DownloadJSONCached;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.ResponsePaywall;
import it.taldalor.ilmessaggerofeed.main.article.Article;
import it.taldalor.ilmessaggerofeed.main.article.metering.PaywallOverlay;
import it.taldalor.ilmessaggerofeed.sso.ConfigSSO;
import it.taldalor.ilmessaggerofeed.sso.ResponseLoginSSO;
import it.taldalor.ilmessaggerofeed.sso.ResponseMeteringSSO;
import it.taldalor.utility.Utilities;

import java.util.HashMap;

import org.json.JSONException;

public class MeteringHandler {

    private AlertDialog alertDialog;
    /**
     * When true no progress dialog is created, and the callbacks check it before touching
     * progressDialog.
     */
    private boolean getView;
    private DownloadJSON downloadJSON;
    private ProgressDialog progressDialog;
    /**
     * Hidden by loginParser once a restore and login confirm a digital or mobile subscription.
     */
    private final PaywallOverlay paywallOverlay;
    private ResponseMeteringSSO responseMeteringSSO;
    private ResponsePaywall responsePaywall;

    // Argomenti per fare il metering
    private String articleId, userId, lastAction, payKey;
    // Costanti per determinare il tipo di operazione
    private static final String ACTION_SET = "SET", ACTION_GET = "GET";

    private MeteringEvents events;
    private Context context;
    private Activity callerContext;
    private boolean isPay = false;
    private boolean isMeter = false;

    public MeteringHandler(Context context, PaywallOverlay paywallOverlay) {
        this.context = context;
        this.paywallOverlay = paywallOverlay;
    }

    /**
     * Detaches the pending request so meteringParser isn't called afterwards, then drops the
     * references; completeView also calls this when handling a response throws.
     */
    public void destroy(){
        if (downloadJSON != null){
            downloadJSON.onDestroy();
            downloadJSON.setiParser(null);
            downloadJSON = null;
        }
        callerContext = null;
        context = null;
        responseMeteringSSO = null;
        responsePaywall = null;
        alertDialog = null;
        events = null;
    }

    /**
     * GET request; payKey is kept only for the paywall's getPayKey.
     */
    public boolean getMetering(Activity context, String articleId, String userId, String payKey, boolean getView, MeteringEvents events){

        this.callerContext = context;
        this.userId = userId;
        this.articleId = articleId;
        this.payKey = payKey;
        this.lastAction = ACTION_GET;
        this.getView = getView;
        this.events = events;

        return metering(ACTION_GET);
    }

    /**
     * SET request that records a read; payKey keeps the value from the last getMetering call.
     */
    public boolean setMetering(Activity context, String articleId, String userId, boolean getView, MeteringEvents events){

        this.callerContext = context;
        this.userId = userId;
        this.articleId = articleId;
        this.lastAction = ACTION_SET;
        this.getView = getView;
        this.events = events;

        return metering(ACTION_SET);
    }

    /**
     * Always returns true, because the outcome arrives later through meteringParser. callerContext
     * must already be set by getMetering or setMetering, since both the dialog and the request use
     * it.
     */
    public boolean metering(String actionType){
        if (!getView) {
            progressDialog = new ProgressDialog(callerContext, R.style.CustomAlertDialogMetering);
            progressDialog.setMessage(callerContext.getString(R.string.metering_caricamento));
            progressDialog.show();
        }

        // The params use the constructor's context, while the dialog and the download use
        // callerContext.
        HashMap<String, String> params = ConfigSSO.parseParams(ConfigSSO.getMeteringParams(context, actionType, userId, articleId));

        downloadJSON = new DownloadJSONCached(callerContext, ConfigSSO.getUrlMetering(context), params, new ResponseMeteringSSO());
        downloadJSON.setiParser(meteringParser);
        downloadJSON.start();

        return true;
    }

    public void setPay(boolean pay) {
        this.isPay = pay;
    }

    public void setMeter(boolean meter) {
        this.isMeter = meter;
    }

    /**
     * Without getView, progressDialog was created by metering, so this relies on metering having
     * run first.
     */
    private void errorView(){
        downloadJSON = null;
        if (!getView) {
            progressDialog.dismiss();
        }
        if (events != null)
            events.error();
    }

    /**
     * Used only after a restore alert's OK button starts login. The user must be a subscriber with
     * digital or mobile access; any other response or an error leaves the overlay and progress
     * dialog as they are.
     */
    private final IParser loginParser = new IParser() {
        @Override
        public void parseCompleted(Object object) {
            ResponseLoginSSO responseLogin = (ResponseLoginSSO) object;

            if (responseLogin.isAbbonato() && (responseLogin.isAbbonatoDigital() || responseLogin.isAbbonatoMobile())) {
                if (progressDialog != null)
                    progressDialog.hide();
                paywallOverlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void parseError(boolean errorConnection) {
        }
    };

    private final IParser meteringParser = new IParser() {
        @Override
        public void parseCompleted(Object object) {
            // callerContext is null after destroy, so late responses are ignored.
            if (callerContext != null) {
                responseMeteringSSO = (ResponseMeteringSSO) object;
                completeView();
            }
        }

        @Override
        public void parseError(boolean errorConnection) {
            errorView();
        }
    };

    private void completeView(){
        try {
            if (responseMeteringSSO != null) {
                if (!getView) {
                    progressDialog.dismiss();
                }

                // lastAction comes from the most recent getMetering or setMetering call, not from
                // the request that produced this response.
                if (lastAction.equals(ACTION_GET)) {
                    // A response saying the article wasn't already read shows the paywall instead
                    // of calling alreadyRead.
                    if (!responseMeteringSSO.isAlreadyRead()) {
                        showAlertLimit(callerContext);
                    } else {
                        if (events != null)
                            events.alreadyRead();
                    }
                } else if (lastAction.equals(ACTION_SET) && events != null) {

                    if (responseMeteringSSO.isStatusOK())
                        events.buyCompleted();
                    else
                        events.error();
                }

            }
        } catch (Exception e) {
            // Any exception while showing the paywall or calling the listeners tears the handler
            // down.
            e.printStackTrace();
            destroy();
        }
        downloadJSON = null;
    }

    public void showAlertLimit(final Activity activity) {

        // Returns early while the paywall is showing, so repeated GET responses don't stack
        // dialogs.
        if (alertDialog != null && alertDialog.isShowing())
            return;

        View view = createView(activity);
        // events must be non-null here; the listener receives the view before it is placed in the
        // dialog.
        events.returnView(view);

        int style = Utilities.isNormalScreen(activity) ? R.style.AlertDialog_FullScreen : R.style.CustomPaywall;

        alertDialog = new AlertDialog.Builder(activity, style)
                .create();

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();

        // On screens that are not normal, the dialog is sized to 90% of the full display; for
        // example, 1200x1920 px gives 1080x1728.
        if (!Utilities.isNormalScreen(activity)) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(alertDialog.getWindow().getAttributes());
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            int width = (int) (dm.widthPixels * 0.9f);
            int height = (int) (dm.heightPixels * 0.9f);
            lp.width = width;
            lp.height = height;

            alertDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Inflates the paywall layout and lets PaywallOverlay fill it using getMax from the last
     * metering response, so responseMeteringSSO must be set; the close button acts like Back.
     */
    public View createView(final Activity context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_webview, null, false);

        ImageButton backButton = view.findViewById(R.id.btn_close);

        backButton.setOnClickListener(v -> context.onBackPressed());

        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        PaywallOverlay.addItem(context, view, responseMeteringSSO.getMax(), new PaywallOverlay.PaywallListener() {

            @Override
            public void onRestore() {
                try {
                    // The lambda is the OK handler of the restore alert, so it runs only from
                    // alerts that receive it, namely the restore and success messages; it then
                    // starts the login handled by loginParser.
                    DSApplication.getInstance().restorePurchases(context, (dialog, which) -> {
                        progressDialog = Utilities.createProgressDialog(context, R.style.CustomAlertDialogMetering, R.string.progress_dialog_sso);
                        progressDialog.show();
                        DSApplication.getInstance().startLogin(context, loginParser);
                    });
                } catch (JSONException | RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInvoke() {
                if (events != null)
                    events.hidePaywall();
                // Only an Article host is sent to the profile screen and finished; other
                // activities only get hidePaywall.
                if (context instanceof Article) {
                    ((Article) context).openProfileActivity();
                    context.finish();
                }
            }

            @Override
            public void readArticle() {
                if (alertDialog != null)
                    alertDialog.dismiss();

                // Records the read with SET only when the response allows at least one article;
                // lastAction becomes SET, so the next response calls buyCompleted or error.
                if (callerContext != null && responseMeteringSSO.getArticleLimit() > 0)
                    setMetering(callerContext, articleId, userId, getView, events);
            }

            @Override
            public String getPayKey() {
                // Falls back to "1" when getMetering received a null payKey.
                return payKey == null ? "1" : payKey;
            }
        });

        return view;
    }

    public void dismiss() {
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    public boolean isVisible() {
        return alertDialog != null && alertDialog.isShowing();
    }

    /**
     * Listener given to getMetering and setMetering; completeView, errorView and the paywall
     * callbacks call it.
     */
    public interface MeteringEvents {
        void buyCompleted();
        void error();
        void alreadyRead();
        void returnView(View view);
        void hidePaywall();
    }
}
