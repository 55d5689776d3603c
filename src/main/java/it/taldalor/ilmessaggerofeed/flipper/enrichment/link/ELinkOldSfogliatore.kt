/*
 * Shows the URL of the Enrichment from the "enrichment" extra in a full-screen WebView built in
 * code.
 */
package it.taldalor.ilmessaggerofeed.flipper.enrichment.link

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import it.taldalor.flipper.models.enrichments.Enrichment

/** Opens a page's link in a WebView. */
class ELinkOldSfogliatore : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        setContentView(web)
        // Without a WebViewClient, a followed link would leave for an external browser; with the
        // default client, pages load inside this WebView.
        web.webViewClient = WebViewClient()
        web.loadUrl((intent.getSerializableExtra("enrichment") as Enrichment).url)
    }
}
