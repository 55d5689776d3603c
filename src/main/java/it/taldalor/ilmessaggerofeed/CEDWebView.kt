package it.taldalor.ilmessaggerofeed

import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import it.taldalor.hydra.model.Edition
import it.taldalor.hydra.model.IssueUtilities
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed
import it.taldalor.utility.DSLog

import java.util.LinkedList

/**
 * The three listeners are nullable and mutable, and which of them are non-null at click time
 * decides which link schemes get handled.
 */
class CEDWebView constructor(
    var edicolaListener: FragmentEdicolaTabletListener? = null,
    var webChildListener: WebChildListener? = null,
    var articleListener: ArticleListener? = null
): WebViewClient() {

    interface FragmentEdicolaTabletListener{
        fun openBrowser(url:String)
        fun tryOpenIssue(edizione: Edition)
        fun startArticleResult(listaBoxes : LinkedList<ResponseFeed.Box.Item>)
        fun openBook()
        /**
         * handleDeepLink calls this without an sku, so the null default applies.
         */
        fun openPaywall(sku:String? = null)
    }

    interface WebChildListener{
        fun showProgress(show:Boolean)
        fun openMailActivity(mt: MailTo)
    }

    interface ArticleListener{
        fun onPageFinished(view: WebView)
        fun openShareActivity()
        fun loadUrl(s: String)
    }

    /**
     * This is paired with showProgress(false) in onPageFinished.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        webChildListener?.showProgress(true)
        super.onPageStarted(view, url, favicon)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        DSLog.d(TAG,"shouldOverrideUrlLoading: $url")

        // The return inside let leaves this method, so a newsstand listener takes precedence, and
        // the super call runs only when both listeners are null.
        edicolaListener?.let { return handleDeepLink(view, url) }

        webChildListener?.let { return handleDeepLink(view, url) }

        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * This overload uses the same routing as the deprecated one, reading the URL from the request.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

        val url = request.url.toString()
        DSLog.d(TAG,"shouldOverrideUrlLoading: $url")

        if (edicolaListener != null) {
            return handleDeepLink(view, url)
        }

        if (webChildListener != null) {
            return handleDeepLink(view, url)
        }

        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * Returns true when the link was consumed. When edicolaListener is set, every URL returns
     * inside its block, so the later branches are reached only without it.
     */
    private fun handleDeepLink(view: WebView, url: String): Boolean {

        //Ci escludiamo il caso dell'edicolaListener null
        edicolaListener?.let {
            //#1 Apre una edizione
            if (url.startsWith("dsh://artdig")) {
                val secondaparte = url.replace("dsh://artdig?","")
                val params = secondaparte.split("&")

                //Inizializzazioni
                var giornale = ""
                var edizione = ""
                var issue = ""
                // Defaults to page 0 when the link has no pagina parameter, or an empty or non-numeric one.
                var pagina = "0"
                var artid = ""

                //Loop
                for(s in params){
                    if(s.startsWith("testata=")){
                        // Taking the text after the last "=" keeps only the tail of a value that
                        // itself contains "=". A repeated key keeps its last value, and an absent
                        // key leaves an empty string.
                        var testata = s.substring(s.lastIndexOf("=") + 1)
                        testata = testata.replace("ilmessaggero","ILM")
                        giornale = testata
                    }
                    else if(s.startsWith("edizione=")){
                        val valore = s.substring(s.lastIndexOf("=") + 1)
                        edizione = valore.replace("nazionale","NAZ")
                    }
                    else if(s.startsWith("issue=")){
                        issue = s.substring(s.lastIndexOf("=") + 1)
                    }
                    else if(s.startsWith("pagina=")){
                        pagina = s.substring(s.lastIndexOf("=") + 1)
                    }
                    else if(s.startsWith("articoloid=")){
                        artid = s.substring(s.lastIndexOf("=") + 1)
                    }
                }

                //Crea unafinta issues
                val listissues = LinkedList<IssueUtilities>()
                val issues = IssueUtilities()
                issues.issue = issue
                // A value such as "abc" becomes page 0.
                issues.page = pagina.toIntOrNull() ?: 0
                listissues.add(issues)

                //Creare un edition
                val edition = Edition()
                edition.newspaper = giornale
                edition.edition = edizione
                edition.issues = listissues

                it.tryOpenIssue(edition)

                return true
            }
            //#2 Apre una pagina web
            if (url.startsWith("dsh://artweb")) {
                val cmsInizio ="cmsid=" //Si suppone che il prefisso sia sempre questo
                val origine = url.replace("dsh://artweb?","")
                var cmsid :String?= null
                val params = origine.split("=")

                for(s in params){
                    if(s.startsWith("cmsid")){
                        cmsid = origine.replace(cmsInizio, "")
                    }
                }

                //Generale lista boxes
                val listaboxes = LinkedList<ResponseFeed.Box.Item>()
                // This is a single item with only its id set, which stays null when no cmsid
                // segment was found.
                val box = ResponseFeed.Box.Item()
                box.id = cmsid
                listaboxes.add(box)

                it.startArticleResult(listaboxes)

                return true
            }
            //#3 Apre la schermata che mostra i prodotti APP acquistabile
            if (url.startsWith("dsh://open.paywall")) {
                //Apri come paywall senza codice di accesso
                it.openPaywall()

                return true
            }

            //#4 Ogni altro url viene aperto nel browser esterno
            it.openBrowser(url)

            return true
        }

        //Ci escludiamo il caso del webChildListener null
        webChildListener?.let {
            //#1 Aprire la mail
            if (url.startsWith("mailto:")) {
                // URLs other than mailto are not consumed here and fall through to the next
                // checks.
                val mailTo =  MailTo.parse(url)

                it.openMailActivity(mailTo)

                return true
            }
        }

        //Ci escludiamo il caso dell'articleListener null
        articleListener?.let {
            //#1 Open Sharing Dialog
            if (url.startsWith("dsh://artdig.share")) {

                it.openShareActivity()

                return true
            }
        }

        // This loads the url query parameter in the same view only when its scheme is http or
        // https. A missing parameter, or a null or other scheme, is still consumed without loading
        // anything.
        if(url.startsWith("dsh://openUrl")){
            val uri = Uri.parse(url)
            val addressParameter = uri.getQueryParameter("url")
            if(addressParameter!=null){
                val scheme = Uri.parse(addressParameter).scheme
                if (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) {
                    view.loadUrl(addressParameter)
                }
            }
            return true
        }

        // Returning false lets the WebView load the URL itself.
        return false
    }

    override fun onPageFinished(view: WebView, url: String) {

        //In edicola la pagina riporta l'adv erogato e l'altezza del contenuto
        if(edicolaListener!=null){
            // This calls an object the page sees as JSInterface, sending '0' when the page defines
            // no ErogaAdvIpad value.
            view.loadUrl("javascript:if(typeof ErogaAdvIpad !== 'undefined' && ErogaAdvIpad !== null) { JSInterface.erogato(ErogaAdvIpad ); } else { JSInterface.erogato('0'); }")
            // This reports the largest of the document height measures through alert(), so the
            // number reaches whatever handles JavaScript alerts for this view.
            view.loadUrl("javascript:alert(Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight));")
        }

        webChildListener?.showProgress(false)

        super.onPageFinished(view, url)

        // The article listener is notified only after the platform handling has finished.
        articleListener?.let {it.onPageFinished(view)}
    }

    companion object{
        private const val TAG = "CEDWebView"
    }
}
