/*
 * Robolectric tests of the Article pager, its paywall and WebChildActivity, against StubServer,
 * which is started once for the class. open() builds a feed item from a JSON string with Gson,
 * launches Article through openActivity and waits for the current page's fragment to have a view.
 * page(), web() and content() then reach the ArticleFragment at a position, its WebView and the
 * HTML last loaded into it. The tests check the opening page, recreation, text zoom across pages,
 * share text, free reads before the paywall, and the parameters WebChildActivity adds to the URLs
 * it loads.
 */
package it.taldalor.ilmessaggerofeed.main.article;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.taldalor.ilmessaggerofeed.AppRun;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.WebChildActivity;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.utility.UUIDHandler;
import java.util.LinkedList;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Opens the article as a feed row does: its box (read by name) and its id. */
    private Article open(String box, String id) throws InterruptedException {
        // Lenient Gson JSON. box and id are inserted unquoted, so each must be a single plain
        // token.
        ResponseFeed.Box.Item item = new Gson().fromJson("{boxes:[{name:" + box + ",description:D,menu:'0',items:[{id:" + id + "}]}]}",
                ResponseFeed.class).getBoxes().getFirst().getItems().getFirst();
        Article article = Robolectric.buildActivity(Article.class, Article.openActivity(app, item, id)).setup().get();
        // Waits on the page at the current position, which has a view only once the pager has
        // created and attached its fragment.
        AppRun.waitUntil(() -> page(article, article.getCurrentPosition()) != null);
        return article;
    }

    private static ArticleFragment page(Article article, int position) {
        ViewPager pager = article.findViewById(R.id.viewpager_articles);
        ArticleItemAdapter adapter = (ArticleItemAdapter) pager.getAdapter();
        ArticleFragment page = adapter == null ? null : adapter.getFragment(position);
        // A position whose fragment is missing or has no view yet yields null, and the waits poll
        // on that.
        return page != null && page.getView() != null ? page : null;
    }

    private static WebView web(Article article, int position) {
        // Assumes the page exists, so call it only after page() has returned non-null for this
        // position.
        return page(article, position).getView().findViewById(R.id.article_webview);
    }

    private static String content(Article article, int position) {
        // Null until the fragment has loaded HTML through loadDataWithBaseURL; after that, the
        // last data string loaded.
        return shadowOf(web(article, position)).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(web(article, position)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theFeedArticleOpensOnItsPageWithItsContent() throws Exception {
        Article article = open("cronaca_apertura", "c2");
        // c2 sits second in its box, so the pager opens at position 1.
        assertEquals(1, article.getCurrentPosition());
        AppRun.waitUntil(() -> content(article, 1) != null);
        assertTrue(content(article, 1).contains("Scuole chiuse per neve in collina"));
    }

    @Test
    public void relatedArticlesOpenFromTheirListKeepTheirPageOnRecreationAndIgnoreACancelledPurchase() throws Exception {
        LinkedList<ResponseFeed.Box.Item> items = new Gson().fromJson("{boxes:[{name:B,items:[{id:c1},{id:c2}]}]}",
                ResponseFeed.class).getBoxes().getFirst().getItems();
        // Two items, c1 and c2, and openActivity is asked to open index 1, the second one.
        ActivityController<Article> controller = Robolectric.buildActivity(Article.class, Article.openActivity(app, 1, items)).setup();
        AppRun.waitUntil(() -> page(controller.get(), 1) != null);
        // Recreation replaces the activity, and position 1 must survive it.
        controller.recreate();
        AppRun.waitUntil(() -> page(controller.get(), 1) != null);
        assertEquals(1, controller.get().getCurrentPosition());
        // A cancelled result for request code 1001 must pass without an exception. Nothing is
        // asserted because getting through the call is the check.
        controller.get().onActivityResult(1001, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void plusRaisesTheTextOfEveryPage() throws Exception {
        Article article = open("cronaca_apertura", "c1");
        AppRun.waitUntil(() -> page(article, 1) != null);
        // The zoom starts at the default of 100 percent.
        assertEquals(100, web(article, 1).getSettings().getTextZoom());
        shadowOf(article).clickMenuItem(R.id.article_plus);
        shadowOf(getMainLooper()).idle();
        // After plus, page 0 rises above 100 and matches page 1, so the change reaches every page.
        assertTrue(web(article, 0).getSettings().getTextZoom() > 100);
        assertEquals(web(article, 0).getSettings().getTextZoom(), web(article, 1).getSettings().getTextZoom());
    }

    @Test
    public void shareSendsTitleLinkAndAtMost250CharactersOfText() throws Exception {
        Article article = open("cronaca_apertura", "c2");
        AppRun.waitUntil(() -> content(article, 1) != null);
        article.getFabButton().performClick();
        String text = shadowOf(article).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The text begins with the headline, a space, then the link built from server_url,
        // articoli/ and the id.
        assertTrue(text.startsWith("Scuole chiuse per neve in collina " + app.getString(R.string.server_url) + "articoli/c2"));
        assertTrue(text.contains("Il sindaco firma l'ordinanza"));

        // Sets a 300-character text for page 1. The shared text must end with only its first 250
        // characters, placed directly after the link's id.
        article.setShareText(new String(new char[300]).replace('\0', 'x'), 1);
        article.getFabButton().performClick();
        text = shadowOf(article).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.endsWith("c2" + new String(new char[250]).replace('\0', 'x')));
    }

    /** Waits for the paywall of the page on screen and answers it with the page's "read" link. */
    private static String readFromPaywall() throws InterruptedException {
        // The dialog must be showing and must already hold its WebView before it can be answered.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.webView) != null);
        Dialog paywall = ShadowDialog.getLatestDialog();
        WebView web = paywall.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dsh://paywall.read"));
        assertFalse(paywall.isShowing());
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void anAnonymousReaderReadsTheFreePayArticlesThenMeetsThePaywall() throws Exception {
        Article article = open("inedicola_apertura", "i1");
        ViewPager pager = article.findViewById(R.id.viewpager_articles);
        // For free article i, counted from 0, the paywall offers max = FREE_ARTICLES - i reads.
        // For example, with 3 free articles it offers 3, then 2, then 1. Each read hides that
        // page's paywall and loads its content.
        for (int i = 0; i < StubServer.FREE_ARTICLES; i++) {
            pager.setCurrentItem(i);
            int position = i;
            assertTrue(readFromPaywall().endsWith("paywall/1.html?max=" + (StubServer.FREE_ARTICLES - i)));
            AppRun.waitUntil(() -> content(article, position) != null);
            assertEquals(View.GONE, page(article, position).getView().findViewById(R.id.article_paywall).getVisibility());
        }

        // Reopening an article already read loads its content without a new paywall prompt.
        Article again = open("inedicola_apertura", "i1");
        AppRun.waitUntil(() -> content(again, 0) != null);

        // After every free read is used, a new paid article gets max=0. No content loads and the
        // page's paywall stays visible.
        Article locked = open("cronaca_lista", "c4");
        assertTrue(readFromPaywall().endsWith("max=0"));
        shadowOf(getMainLooper()).idle();
        assertNull(content(locked, 1));
        assertEquals(View.VISIBLE, page(locked, 1).getView().findViewById(R.id.article_paywall).getVisibility());
    }

    @Test
    public void webChildLoadsTheActionsPageAndItsLinksWithTheAppParameters() throws Exception {
        Intent intent = new Intent(app, WebChildActivity.class).putExtra(WebChildActivity.EXTRA_ACTION, "meteo");
        ActivityController<WebChildActivity> left = Robolectric.buildActivity(WebChildActivity.class, intent).setup();
        // Answers permission request 4 with empty arrays, then destroys the screen. The sleep and
        // idle let any work it started finish before the next part.
        left.get().onRequestPermissionsResult(4, new String[0], new int[0]);
        left.destroy();
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();

        // With fine location granted, the actions page loads.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WebView web = Robolectric.buildActivity(WebChildActivity.class, intent).setup().get().findViewById(R.id.webview);
        AppRun.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Each loaded URL carries appId, the device UUID and connection, with further parameters
        // such as vendor after them.
        String params = "?appId=" + app.getPackageName() + "&UUID=" + UUIDHandler.getDeviceId(app) + "&connection=";
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app.getString(R.string.server_url) + "pages/meteo.html" + params));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&vendor="));

        // External links are handled in place: the WebView loads them with the same parameters
        // appended.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/lotto"));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://example.org/lotto" + params));
        // dsh links are handled by the client as well.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dsh://artdig?testata=ilmessaggero&issue=20261216&pagina="));
    }
}
