/*
 * This activity shows a web page in a WebView. The page is either a URL passed in the intent, or
 * one fetched from the feed service by an action name. onCreate reads the extras, configures the
 * WebView and its clients, and records the view for analytics. It then checks fine location, and
 * every branch of that check ends in loadUrl, which loads the URL directly or downloads it through
 * DownloadJSON, whose parser hands the result to loadUrlWebview. Each address is loaded with app,
 * device and connection query parameters appended. Pages can also raise a paywall, which checks
 * for an existing purchase, buys one if there is none, verifies the receipt and reloads the page.
 */
package it.taldalor.ilmessaggerofeed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;

import it.taldalor.BGActivity;
import it.taldalor.Config;
import it.taldalor.downloader.DownloadJSON;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.hydra.model.Edition;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.downloader.ResponseWebview;
import it.taldalor.ilmessaggerofeed.sso.ResponseRicevutaAcquistoSSO;
import it.taldalor.statistiche.DSAnalytics;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utilities;
import it.elemedia.webtrekk.WebtrekkHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONObject;

public class WebChildActivity extends BGActivity implements CEDWebView.FragmentEdicolaTabletListener {
    static final String TAG = "WebChildActivity";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the location
     * request.
     */
    private static final int REQUEST_LOCATION = 4;

    public static final String EXTRA_URL = "WEBVIEW_EXTRA_URL";
    public static final String EXTRA_ACTION = "WEBVIEW_EXTRA_ACTION";
    public static final String EXTRA_SECTION = "WEBVIEW_EXTRA_SECTION";

    private String url;
    private String action;
    private String section;

    private WebView webView;
    private ProgressBar progressBar;
    private DownloadJSON download;
    /**
     * Receives the ResponseWebview produced by startDownload. Only a response that reports ok
     * loads a page; otherwise the WebView stays empty and no dialog is shown. A parse or
     * connection error instead shows a dialog whose first button retries the download and whose
     * second closes the activity.
     */
    private final IParser urlParser = new IParser() {
        @Override
        public void parseCompleted(Object obj) {
            ResponseWebview response = (ResponseWebview) obj;
            if (response.isResponseOk())
                loadUrlWebview(response.getUrl());

            DSLog.d(TAG, String.format("parseCompleted Action: [%s]", action));
        }

        @Override
        public void parseError(boolean connectionError) {
            try {
                DSLog.e(TAG, String.format("parseError Action: [%s]", action));
                Splashscreen.connectionError(WebChildActivity.this,
                        (dialog, id) -> startDownload(),
                        (dialog, id) -> finish());
            } catch (NullPointerException e) {
                DSLog.e(TAG, "SectionListFragment NullPointer");
            }
        }
    };

    /**
     * Create an intent to send an e-mail.
     */
    public static Intent newEmailIntent(Context context, String address, String subject,
                                         String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Mail apps read EXTRA_EMAIL and EXTRA_CC as string arrays, so cc is wrapped in a
        // one-element array, or put as null when absent.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        return intent;
    }

    public static void openUrl(Context context, String section, String url) {
        open(context, section, url, true);
    }

    public static void openAction(Context context, String section, String action) {
        open(context, section, action, false);
    }

    /**
     * Only one of EXTRA_URL and EXTRA_ACTION is set, so in onCreate the other reads as null.
     * loadUrl then uses the URL if it is non-empty, otherwise it downloads by action.
     */
    private static void open(Context context, String section, String path, boolean asUrl) {
        Intent intent = new Intent(context, WebChildActivity.class);
        intent.putExtra(EXTRA_SECTION, section);
        if (asUrl)
            intent.putExtra(EXTRA_URL, path);
        else
            intent.putExtra(EXTRA_ACTION, path);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webchild);
        url = getIntent().getStringExtra(EXTRA_URL);
        action = getIntent().getStringExtra(EXTRA_ACTION);
        section = getIntent().getStringExtra(EXTRA_SECTION);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(section);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.progressBar_web);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // all of them.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                boolean secureOrigin = origin != null && origin.toLowerCase().startsWith("https://");
                callback.invoke(origin, secureOrigin, false);
            }
        });
        webView.getSettings().setDatabaseEnabled(true);

        CEDWebView webViewClient = new CEDWebView();
        webViewClient.setWebChildListener(new CEDWebView.WebChildListener() {
            @Override
            public void openMailActivity(MailTo mt) {
                Intent intent = newEmailIntent(WebChildActivity.this, mt.getTo(), mt.getSubject(),
                        mt.getBody(), mt.getCc());
                startActivity(intent);
            }

            @Override
            public void showProgress(boolean show) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        // The activity itself receives the page's newsstand events. Only openPaywall and
        // openBrowser act; the other three callbacks are empty.
        webViewClient.setEdicolaListener(this);
        webView.setWebViewClient(webViewClient);

        String sectionName = section;
        // Defaulting to an empty string makes the tracked name "WEBVIEW - " rather than "WEBVIEW -
        // null".
        if (sectionName == null)
            sectionName = "";
        WebtrekkHandler.trackView(this, "WEBVIEW - " + sectionName, null);
        DSAnalytics.openView(this, "WEBVIEW - " + sectionName);

        // Page loading is deferred to the permission step, which calls loadUrl on every outcome.
        requestPermissions();
    }

    @Override
    public void openPaywall(String sku) {
        if (sku != null) {
            DSApplication.getInstance().queryPurchases(this, sku, purchase -> {
                if (purchase != null) {
                    verifyPurchase(purchase);
                } else {
                    DSApplication.getInstance()
                            .openPurchase(this, sku, false, this::verifyPurchase);
                }

            });
        }
    }

    /**
     * The purchase is sent for a server-side receipt check. On an ok response, the purchaseToken
     * is read from the purchase's original JSON, the purchase is consumed and the page is
     * reloaded. A JSON or token failure is only printed, and parseError does nothing, so the page
     * is left as it was.
     */
    private void verifyPurchase(Purchase purchase) {
        DSApplication.getInstance().checkPurchase(this, purchase, new IParser() {
            @Override
            public void parseCompleted(Object object) {
                ResponseRicevutaAcquistoSSO response = (ResponseRicevutaAcquistoSSO) object;
                try {
                    if (response.isResponseOk()) {
                        JSONObject obj = new JSONObject(purchase.getOriginalJson());
                        String token = obj.getString("purchaseToken");
                        DSApplication.getInstance().consumePurchase(getBaseContext(), token);
                        webView.reload();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void parseError(boolean connectionError) {

            }
        });
    }

    /**
     * A non-empty url from the intent wins; a null or empty one falls back to fetching the address
     * for the action.
     */
    private void loadUrl() {
        if (!TextUtils.isEmpty(url))
            loadUrlWebview(url);
        else {
            startDownload();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history, and only leaves the activity when there is no
        // earlier page.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity rather than navigating within the page.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startArticleResult(LinkedList<ResponseFeed.Box.Item> items) {

    }

    @Override
    public void tryOpenIssue(Edition edition) {

    }

    @Override
    public void openBook() {

    }

    @Override
    protected void onDestroy() {
        // References are dropped and the WebView client is detached so page callbacks no longer
        // reach this activity. The download is notified only if one was started.
        url = null;
        action = null;
        section = null;
        if (webView != null) {
            webView.setWebViewClient(null);
            webView = null;
        }
        progressBar = null;
        if (download != null)
            download.onDestroy();
        super.onDestroy();
    }

    private void startDownload() {
        // Each call replaces the previous download reference, so only the latest one is notified
        // in onDestroy. Parameters come from the action, and the parsed result goes to urlParser.
        download = new DownloadJSON(this,
                Config.getUrlFeed(this),
                Config.getParamsFeedService(getApplicationContext(), action),
                new ResponseWebview());
        download.setiParser(urlParser);
        download.start();
    }

    // Appends app, device and connection info as query parameters before loading
    private void loadUrlWebview(String path) {
        if (path != null) {
            String cleanUrl = path;
            if (!path.contains("?"))
                cleanUrl += "?";
            else
                cleanUrl += "&";

            try {
                cleanUrl += "appId=" + getApplicationContext().getPackageName();
                cleanUrl += "&UUID=" + URLEncoder.encode(UUIDHandler.getDeviceId(this), "UTF-8");
                cleanUrl += "&connection=" + URLEncoder.encode(Utilities.getConnectionType(this), "UTF-8");
                // URL encoding turns the space between manufacturer and brand into "+". UTF-8 is
                // always supported by Java, so the catch below is not reached in practice.
                cleanUrl += "&vendor=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.BRAND, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            webView.loadUrl(cleanUrl);
        }
    }

    /**
     * There are three outcomes. If permission is already granted, the page loads at once. If not
     * granted and a rationale would be shown, the page loads without asking. Otherwise the system
     * dialog is shown and loading waits for onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                loadUrl();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION);
            }
        } else {
            loadUrl();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // The page is loaded whether or not the permission was granted
            loadUrl();
        }
    }

    @Override
    public void openBrowser(String url) {
        loadUrlWebview(url);
    }
}
