/*
 * Shows the tablet newsstand as a web page, with JavaScript on and JSInterface exposed to the
 * page. CEDWebView turns the page's links into calls on the listener methods below: open a
 * browser, open an issue, broadcast an article, or show the paywall. The page reports its height
 * through alert(), and the chrome client resizes the WebView to fit. openPaywall runs
 * FragmentAuth's login check with no issue. The apriSfoglio override then makes a subscriber's
 * pass end there.
 */
package it.taldalor.ilmessaggerofeed.main.edicola.tablet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.elemedia.webtrekk.WebtrekkHandler;
import it.taldalor.Config;
import it.taldalor.hydra.model.Edition;
import it.taldalor.ilmessaggerofeed.CEDWebView;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.main.article.Article;
import it.taldalor.ilmessaggerofeed.main.edicola.FragmentAuth;
import it.taldalor.statistiche.DSAnalytics;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;

/**
 * Tablet newsstand: a web page whose dsh:// links CEDWebView routes back here.
 */
public class FragmentEdicolaTablet extends FragmentAuth implements CEDWebView.FragmentEdicolaTabletListener {

    private static final String TAG = "FragmentEdicolaTablet";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edicola_tablet, container, false);
        // Sets the feed type inherited from FragmentAuth to the newsstand.
        feedType = FeedMenu.SectionItem.FeedType.EDICOLA;
        WebView webView = v.findViewById(R.id.edicola_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page calls erogato on the object registered under this exact name.
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");
        webView.setWebChromeClient(new WebChromeClient() {
            // CEDWebView's onPageFinished reports the page height in CSS pixels through alert().
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // The message is a whole number of CSS pixels scaled by screen density. Example:
                // "1200" at density 2.0 gives a height of 2400 px.
                params.height = (int) (Integer.parseInt(message) * view.getResources().getDisplayMetrics().density);
                view.setLayoutParams(params);
                // Confirming completes the alert for the page's script, and returning true
                // suppresses the default dialog.
                result.confirm();
                return true;
            }
        });
        // This fragment is the listener that CEDWebView calls back for the page's links.
        webView.setWebViewClient(new CEDWebView(this, null, null));
        webView.loadUrl(Config.getUrlEdicolaTablet(getContext()));

        // The opening is recorded in both the Webtrekk and DSAnalytics trackers.
        WebtrekkHandler.trackView(getActivity(), "EDICOLA", "TABLET.APERTURA");
        DSAnalytics.openEdicola(getContext());
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edicola, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private static class JSInterface {
        @JavascriptInterface
        public void erogato(String adv) {
            DSLog.d(TAG, "adv erogato: " + adv);
        }
    }

    @Override
    public void openBrowser(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void tryOpenIssue(Edition edizione) {
        // Links from the web page carry no position, so position 0 is passed.
        tryOpenIssue(edizione, 0);
    }

    /**
     * Article's opening broadcast: MainActivity starts it for its result.
     */
    @Override
    public void startArticleResult(LinkedList<ResponseFeed.Box.Item> listaBoxes) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(Article.openActivity(getContext(), 0, listaBoxes));
    }

    @Override
    public void openBook() {
    }

    /**
     * The issue paywall without an issue: the login check shows it to non-subscribers.
     */
    @Override
    public void openPaywall(String sku) {
        checkAuth(null, 0);
    }

    /**
     * A subscriber passing the check from openPaywall has no issue to open.
     */
    @Override
    protected void apriSfoglio(Edition editionSelected, int position) {
        if (editionSelected != null) {
            super.apriSfoglio(editionSelected, position);
        }
    }
}
