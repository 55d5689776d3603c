package it.taldalor.ilmessaggerofeed.main.article.metering;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import it.taldalor.Config;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.application.DSApplication;

/**
 * Covers a pay article until metering or a purchase lets it be read. addItem fills a
 * dialog_webview with the paywall page of the pay key; the page's read, login and restore links
 * reach the listener, and its buy link starts the purchase.
 */
public class PaywallOverlay extends FrameLayout {

    public static final String RESPONSE_LOGIN = "RESPONSE_LOGIN";

    public interface PaywallListener {
        void onRestore();

        void onInvoke();

        String getPayKey();

        void readArticle();
    }

    public PaywallOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * max: the free articles left, shown by the page as its "read" offer when above 0; -1 for an
     * issue.
     */
    public static void addItem(final Activity ctx, View container, int max, final PaywallListener l) {
        WebView webView = container.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("dsh://paywall."))
                    return false;
                Uri uri = Uri.parse(url);
                switch (uri.getHost()) {
                    case "paywall.read":
                        l.readArticle();
                        break;
                    case "paywall.login":
                        l.onInvoke();
                        break;
                    case "paywall.restore":
                        l.onRestore();
                        break;
                    case "paywall.buy":
                        DSApplication.getInstance().openPurchase(ctx, uri.getQueryParameter("sku"), true, null);
                        break;
                }
                return true;
            }
        });
        webView.loadUrl(Config.getUrlDeploy(ctx) + "paywall/" + l.getPayKey() + ".html?max=" + max);
    }
}
