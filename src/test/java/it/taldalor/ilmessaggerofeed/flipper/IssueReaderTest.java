/*
 * Robolectric tests of IssueReaderActivity against StubServer, which is started once for the
 * class. Before each test, the cached AndroidViewModelFactory is cleared, and FlipperSurface gets
 * a renderer that records each page label before delegating to PlainPageRenderer, so tests can
 * wait for given pages. Helpers open the reader, find the pager's current FlipperSurface, jump to
 * a pager item and build multi-pointer touch events. The tests cover paging, archiving and
 * re-download, bookmarks, thumbnails and search, taps on articles and enrichments, and the zoom
 * event written to the events database.
 */
package it.taldalor.ilmessaggerofeed.flipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import it.taldalor.flipper.models.Favorite;
import it.taldalor.flipper.pager.FlipperAdapter;
import it.taldalor.flipper.pager.FlipperSurface;
import it.taldalor.flipper.pager.PlainPageRenderer;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.ilmessaggerofeed.AppRun;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.flipper.article.ArticleSmartphone;
import it.taldalor.ilmessaggerofeed.flipper.enrichment.gallery.EGalleryOldSfogliatore;
import it.taldalor.ilmessaggerofeed.flipper.enrichment.link.ELinkOldSfogliatore;
import it.taldalor.ilmessaggerofeed.flipper.enrichment.video.EVideoOldSfogliatore;
import it.taldalor.ilmessaggerofeed.flipper.search.Search;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on this test's Application, so it reads the same database the reader writes.
     */
    private final ConfigurationDB db = new ConfigurationDB(app);
    /**
     * Labels of the pages drawn, in draw order. It is a copy-on-write list because tests poll it
     * through waitUntil while drawing goes on.
     */
    private final List<String> rendered = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void plainPagesAndThisTestsApplication() throws Exception {
        // by viewModels() falls back to lifecycle's static AndroidViewModelFactory, which keeps the first test's Application.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        // Reflection on the private static sInstance field. Setting it to null makes the next
        // factory request build a new factory for the current Application.
        factory.setAccessible(true);
        factory.set(null, null);
        PlainPageRenderer plain = new PlainPageRenderer();
        // The lambda wraps every render. It records the label first, then returns what the plain
        // renderer draws, so the output is unchanged.
        FlipperSurface.setRenderer((pdf, label, w, h) -> {
            rendered.add(label);
            return plain.render(pdf, label, w, h);
        });
    }

    private Intent reader(String issue) {
        // Newspaper ILM, edition NAZ and an empty services map. Tests may add further extras, such
        // as page, to the returned intent.
        return new Intent(app, IssueReaderActivity.class).putExtra("newspaper", "ILM").putExtra("edition", "NAZ")
                .putExtra("issue", issue).putExtra("services", new HashMap<String, String>());
    }

    private ActivityController<IssueReaderActivity> open(String issue) throws InterruptedException {
        return open(reader(issue));
    }

    private ActivityController<IssueReaderActivity> open(Intent intent) throws InterruptedException {
        // setup() drives the activity through create, start and resume. The wait then holds until
        // the adapter has a current surface laid out with a non-zero width, since taps and
        // rendering need a size.
        ActivityController<IssueReaderActivity> controller = Robolectric.buildActivity(IssueReaderActivity.class, intent).setup();
        AppRun.waitUntil(() -> surface(controller.get()) != null && surface(controller.get()).getWidth() > 0);
        return controller;
    }

    private static ViewPager pager(Activity a) {
        return a.findViewById(R.id.pager_flipper);
    }

    private static FlipperSurface surface(Activity a) {
        FlipperAdapter adapter = (FlipperAdapter) pager(a).getAdapter();
        // Null until the pager has its adapter. current_surface is the surface of the page on
        // screen.
        return adapter == null ? null : adapter.current_surface;
    }

    private static void goTo(Activity a, int item) throws InterruptedException {
        // Jumps without animation, then waits until the surface shows the real page that the
        // adapter maps this item to. In landscape, the item and the real page differ.
        pager(a).setCurrentItem(item, false);
        AppRun.waitUntil(() -> surface(a).getRealPosition() == ((FlipperAdapter) pager(a).getAdapter()).getRealPosition(item));
    }

    private static MotionEvent event(long down, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, and an odd trailing value is ignored. For example,
        // four values give two pointers with ids 0 and 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        // All events of one gesture share the down time, and the event time is now. The remaining
        // arguments give no meta state or buttons, precision 1, and zero for device, edge flags,
        // source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Taps the middle of the current page, where the stand-in issues place an article or an enrichment. */
    private static Intent tapCentre(Activity a) {
        View s = surface(a);
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point, with no move between them, make a tap. Any activity
        // the surface starts in response is then reported by the shadow, which returns null if
        // there is none.
        s.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, s.getWidth() / 2f, s.getHeight() / 2f));
        s.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, s.getWidth() / 2f, s.getHeight() / 2f));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void pagesShowAndTheIssueIsArchived() throws Exception {
        IssueReaderActivity a = open("20261215").get();
        // In portrait there is one pager item per page, four here.
        assertEquals(4, pager(a).getAdapter().getCount());
        // Labels are 1-based: item 0 draws "1" and item 1 draws "2".
        AppRun.waitUntil(() -> rendered.contains("1"));
        goTo(a, 1);
        AppRun.waitUntil(() -> rendered.contains("2"));
        // The issue row appears in the database only some time after the pages show, so the test
        // waits for it.
        AppRun.waitUntil(() -> db.getDownloadedIssue("ILM", "20261215", "NAZ") != null);
        assertEquals("15 dicembre 2026", db.getDownloadedIssue("ILM", "20261215", "NAZ").getIssueDescription());
        // The start loader is hidden once the issue has loaded.
        assertEquals(View.GONE, a.findViewById(R.id.start_loader).getVisibility());

        // Stored as version 0, the issue is downloaded again as version 1.
        IssueUtilities stored = db.getDownloadedIssue("ILM", "20261215", "NAZ");
        // Rewrites the stored row with version "0", by deleting and then inserting it, so that
        // reopening finds an out-of-date copy.
        db.deleteDownloadedIssue(stored);
        stored.setVersion("0");
        db.insertDownloadedIssue(stored);
        open("20261215");
        AppRun.waitUntil(() -> "1".equals(db.getDownloadedIssue("ILM", "20261215", "NAZ").getVersion()));
    }

    @Test
    public void anIssueThatCannotBeFetchedEndsWithAnError() throws Exception {
        // Built directly rather than through open(), because an issue that fails may never lay out
        // a surface.
        IssueReaderActivity a = Robolectric.buildActivity(IssueReaderActivity.class, reader("20261299")).setup().get();
        // A provider with the same owner returns the activity's own view model instance.
        IssueReaderViewModel model = new ViewModelProvider(a).get(IssueReaderViewModel.class);
        AppRun.waitUntil(() -> model.getStatus().getValue() instanceof IssueReaderViewModel.Status.EndedWithError);
    }

    @Test
    public void theLinksPageOpensFirst() throws Exception {
        // The page extra is 1-based, so page 3 opens at pager item 2.
        assertEquals(2, pager(open(reader("20261215").putExtra("page", 3)).get()).getCurrentItem());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void landscapeShowsTheCoverThenFacingPages() throws Exception {
        IssueReaderActivity a = open("20261216").get();
        FlipperAdapter adapter = (FlipperAdapter) pager(a).getAdapter();
        // Three items: the cover alone, then spreads. Item 2 maps to real position 3 because item
        // 1 holds the two pages at positions 1 and 2.
        assertEquals(3, adapter.getCount());
        assertEquals(3, adapter.getRealPosition(2));
        goTo(a, 1);
        // The counter shows both page numbers of the spread, padded to two digits.
        assertEquals("02 / 03", ((TextView) a.findViewById(R.id.text_flipper)).getText().toString());
        AppRun.waitUntil(() -> rendered.contains("2") && rendered.contains("3"));
        goTo(a, 0);
        // On the cover, only its single number shows.
        assertEquals("01", ((TextView) a.findViewById(R.id.text_flipper)).getText().toString());
    }

    @Test
    public void bookmarkSurvivesReopenAndASecondTapRemovesIt() throws Exception {
        ActivityController<IssueReaderActivity> first = open("20261216");
        goTo(first.get(), 2);
        shadowOf(first.get()).clickMenuItem(R.id.btn_bookmark);
        // Bookmarking on item 2 stores page "3", which is 1-based.
        assertEquals("3", db.loadBookmark("ILM", "20261216", "NAZ").getPage());
        // Destroys the first reader fully, so the second one must read the bookmark from the
        // database.
        first.pause().stop().destroy();

        IssueReaderActivity again = open("20261216").get();
        // Reopening jumps to the bookmarked page.
        assertEquals(2, pager(again).getCurrentItem());
        // The same menu item, pressed on a bookmarked page, removes the bookmark.
        shadowOf(again).clickMenuItem(R.id.btn_bookmark);
        assertNull(db.loadBookmark("ILM", "20261216", "NAZ"));
    }

    @Test
    public void thumbnailAndSearchResultGoToTheirPage() throws Exception {
        IssueReaderActivity a = open("20261217").get();
        shadowOf(a).clickMenuItem(R.id.btn_thumbnail);
        RecyclerView thumbnails = a.findViewById(R.id.thumbnails_recyclerview);
        // The recycler binds holders only after layout, so the test waits for item 3's holder
        // before clicking it.
        AppRun.waitUntil(() -> thumbnails.findViewHolderForAdapterPosition(3) != null);
        thumbnails.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(3, pager(a).getCurrentItem());

        shadowOf(a).clickMenuItem(R.id.btn_search);
        // Search is started for a result. Its intent is replayed into a Search activity built by
        // hand.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Search search = Robolectric.buildActivity(Search.class, started.intent).setup().get();
        ((TextView) search.findViewById(R.id.search_text)).setText("borsa");
        search.findViewById(R.id.search_button).performClick();
        ListView results = search.findViewById(R.id.search_results);
        assertEquals(1, results.getCount());
        results.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        // PAGE is 1-based. Once the result is delivered, page 3 maps to pager item 2.
        assertEquals(3, result.getIntExtra("PAGE", 0));
        // receiveResult hands the result to the reader as onActivityResult would.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(2, pager(a).getCurrentItem());
    }

    @Test
    public void articleTapOpensTheArticleAndItsToggleStoresTheFavourite() throws Exception {
        Intent intent = tapCentre(open("20261215").get());
        // The centre of page 1 holds an article, so the tap opens ArticleSmartphone.
        assertEquals(ArticleSmartphone.class.getName(), intent.getComponent().getClassName());
        Favorite favorite = (Favorite) intent.getSerializableExtra(ArticleSmartphone.ARG_FAVORITE);
        assertEquals(1, favorite.article_id);
        ArticleSmartphone article = Robolectric.buildActivity(ArticleSmartphone.class, intent).setup().get();
        assertEquals("Manovra, via libera al testo finale", ((TextView) article.findViewById(R.id.article_headline)).getText().toString());
        // The favourite button toggles: the first click stores the article and the second removes
        // it.
        article.findViewById(R.id.article_favorite).performClick();
        assertEquals("Manovra, via libera al testo finale", db.loadFavorites("ILM", "NAZ", "20261215").getFirst().getHeadline());
        article.findViewById(R.id.article_favorite).performClick();
        assertTrue(db.loadFavorites("ILM", "NAZ", "20261215").isEmpty());
    }

    @Test
    public void eachEnrichmentOpensItsScreen() throws Exception {
        // Sets up Picasso's provider before any screen that loads images is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        IssueReaderActivity a = open("20261215").get();
        Class<?>[] screens = {EGalleryOldSfogliatore.class, EVideoOldSfogliatore.class, ELinkOldSfogliatore.class};
        Activity[] shown = new Activity[3];
        // Items 1 to 3 hold a gallery, a video and a link enrichment, in that order. screens[item
        // - 1] is the screen each tap must open.
        for (int item = 1; item <= 3; item++) {
            goTo(a, item);
            Intent intent = tapCentre(a);
            assertEquals(screens[item - 1].getName(), intent.getComponent().getClassName());
            // The unchecked cast holds because every entry of screens is an Activity subclass.
            shown[item - 1] = Robolectric.buildActivity((Class<? extends Activity>) screens[item - 1], intent).setup().get();
            assertTrue(shown[item - 1].getWindow().getDecorView().isShown());
        }
        assertEquals(3, ((RecyclerView) shown[0].findViewById(R.id.enrichment_images)).getAdapter().getItemCount());
        assertEquals("Il video del giorno", ((TextView) shown[1].findViewById(R.id.enrichment_title)).getText().toString());
        // The link screen's content view is its WebView, the first child of android.R.id.content.
        WebView link = (WebView) ((ViewGroup) shown[2].findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(link).getLastLoadedUrl().endsWith("ILM/link.html"));
    }

    @Test
    public void zoomRecordsAPageEventWithTheArticlesInView() throws Exception {
        View s = surface(open("20261215").get());
        // A pinch: one finger goes down 90 px left of centre and a second 90 px right. Both then
        // spread, in steps of 10, to 150 px on either side, and they lift second then first.
        float x = s.getWidth() / 2f, y = s.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x - 90, y));
        // Pointer index 1 is shifted into the action by ACTION_POINTER_INDEX_SHIFT, so this event
        // means the second finger goes down.
        s.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 90, y, x + 90, y));
        for (int d = 100; d <= 150; d += 10) s.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x - d, y, x + d, y));
        // The second finger lifts here, so the final UP carries only the one remaining pointer.
        s.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 150, y, x + 150, y));
        s.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x - 150, y));

        // Opens the app's events database read-only once the gesture is over.
        SQLiteDatabase events = SQLiteDatabase.openDatabase(app.getDatabasePath("events").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Selects only zoom events of type PAGINA. The first row must be for page 1.
        Cursor c = events.rawQuery("SELECT page, articles FROM events WHERE type = 'PAGINA' AND action = 'ZOOM'", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        // articles is JSON text holding an array of objects with articleId, headline and
        // percentageInView.
        JSONObject first = new JSONArray(c.getString(1)).getJSONObject(0);
        c.close();
        events.close();
        assertEquals(1, first.getInt("articleId"));
        assertEquals("Manovra, via libera al testo finale", first.getString("headline"));
        // The article under the zoom must be at least partly in view.
        assertTrue(first.getInt("percentageInView") > 0);
    }
}
