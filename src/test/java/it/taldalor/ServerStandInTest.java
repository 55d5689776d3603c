/*
 * Robolectric tests that run the downloaders and parsers against StubServer, which is started once
 * for the class. fetch wraps any DownloadJSON, waits on the main looper for its callback, and
 * returns either the parsed object or the connection flag. One test follows the menu and home feed
 * into SectionAdapter; the other tells an unreadable reply apart from a missing server.
 */
package it.taldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import it.taldalor.downloader.DownloadJSON;
import it.taldalor.downloader.DownloadJSONCached;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.AppRun;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.SectionAdapter;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** The parsed result, or the Boolean flag given to parseError. */
    private static Object fetch(DownloadJSON download) throws InterruptedException {
        // A one-slot array lets the anonymous parser write its result back; the flag is boxed, so
        // null means no callback has come yet.
        Object[] result = new Object[1];
        download.setiParser(new IParser() {
            @Override
            public void parseCompleted(Object o) {
                result[0] = o;
            }

            @Override
            public void parseError(boolean connectionError) {
                result[0] = connectionError;
            }
        });
        download.start();
        // AppRun.waitUntil idles the main looper in 20 ms steps and fails after 20 s, so a
        // download that never calls back ends the test.
        AppRun.waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void menuAndHomeFeedGiveEveryRowKindOfTheList() throws Exception {
        FeedMenu menu = (FeedMenu) fetch(new DownloadJSON(ctx, Config.getUrlMenu(ctx), Config.getParamsMenu(ctx), new FeedMenu()));
        assertEquals("main", menu.getSection(0).getName());
        // The home item is the first child of the first item of section 0.
        FeedMenu.SectionItem home = menu.getSection(0).getSectionItems().getFirst().getSectionItems().getFirst();
        assertEquals(FeedMenu.SectionItem.ViewType.HOMEPAGE, home.getViewType());
        assertEquals(FeedMenu.SectionItem.FeedType.MULTIMEDIA, menu.getTypeItem("MULTIMEDIA").getFeedType());
        assertEquals(FeedMenu.SectionItem.FeedType.VIDEOGALLERY, menu.getSection(0).getMultimediaItems().get(2).getFeedType());
        boolean unknownType = false;
        for (FeedMenu.SectionItem item : menu.getSection(0).getSectionItems())
            unknownType |= item.getFeedTypeValue() != null && item.getFeedType() == null;
        assertTrue(unknownType);

        // The home feed is requested with the home item's action and raw feed type, through the
        // cached downloader.
        ResponseFeed feed = (ResponseFeed) fetch(new DownloadJSONCached(ctx, Config.getUrlFeed(ctx),
                Config.getParamsFeedRead(ctx, home.getAction(), home.getFeedTypeValue()), new ResponseFeed()));
        SectionAdapter adapter = new SectionAdapter();
        adapter.setDataSet(feed.getBoxes(), home);
        Set<Integer> kinds = new HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            kinds.add(adapter.getItemViewType(i));
        // Each of these ten row kinds must appear at least once in the adapter built from the
        // feed's boxes.
        for (int kind : new int[]{SectionAdapter.ViewType.HEADER_BG, SectionAdapter.ViewType.HEADER_LIST, SectionAdapter.ViewType.ITEM,
                SectionAdapter.ViewType.ITEM_PAY, SectionAdapter.ViewType.ITEM_EDITORIALE, SectionAdapter.ViewType.ITEM_READALL,
                SectionAdapter.ViewType.ITEM_AUTOPROMO, SectionAdapter.ViewType.ITEM_DIRETTA,
                SectionAdapter.ViewType.ITEM_PHOTOGALLERY, SectionAdapter.ViewType.ITEM_VIDEOGALLERY})
            assertTrue("row kind " + kind, kinds.contains(kind));

        Set<String> ids = new HashSet<>();
        for (ResponseFeed.Box.Item item : feed.getItemsFiltered())
            assertTrue(item.getId() + " once", ids.add(item.getId()));
        // Ids must be unique after filtering, and the unfiltered list must be strictly longer, so
        // the reply has to contain items that the filter drops.
        assertTrue(feed.getItems().size() > feed.getItemsFiltered().size());
    }

    @Test
    public void noServerIsAConnectionErrorAndAnUnparsableReplyIsNot() throws Exception {
        // A reply that the menu parser cannot read must report false, meaning the connection
        // itself worked.
        assertEquals(false, fetch(new DownloadJSON(ctx, Config.getUrlDeploy(ctx) + "pages/meteo.html", new HashMap<>(), new FeedMenu())));
        StubServer.stop();
        try {
            assertEquals(true, fetch(new DownloadJSON(ctx, Config.getUrlMenu(ctx), Config.getParamsMenu(ctx), new FeedMenu())));
        } finally {
            // Restarting in finally leaves the server running for the other test and for
            // stopServer.
            StubServer.start();
        }
    }
}
