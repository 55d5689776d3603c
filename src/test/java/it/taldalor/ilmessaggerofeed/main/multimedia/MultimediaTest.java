/*
 * Robolectric tests of the multimedia screen running against the stub server and started through
 * AppRun. One test reaches the screen from its drawer entry and the other from a video gallery row
 * on the home feed. The page helper finds the child fragment whose ITEM_POSITION argument equals
 * the pager's current item. It then waits until that page's list has rows, because feeds arrive
 * asynchronously. Teardown destroys the activity before stopping the server, and by the comment
 * there this resets the page the screen stores.
 */
package it.taldalor.ilmessaggerofeed.main.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import it.taldalor.ilmessaggerofeed.AppRun;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.main.article.Article;
import it.taldalor.ilmessaggerofeed.mainfeedlist.SectionAdapter;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MultimediaTest {

    /**
     * The controller is kept so that tearDown can drive the activity through pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        AppRun.resetStart();
        controller = AppRun.startMain();
        main = controller.get();
    }

    /** Destroying the activity ends Multimedia, which resets its stored page. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        StubServer.stop();
    }

    private ViewPager pager() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.fragment_multimedia_pager);
    }

    /** The list (listId) of the page shown by the screen's pager (pagerId) once its feed is in. */
    private RecyclerView page(int pagerId, int listId) throws InterruptedException {
        // A one-element array lets the lambda store the list it found, because a captured local
        // must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        // The condition stays false until the page exists, has an adapter and that adapter reports
        // at least one row; the short-circuit order avoids null dereferences.
        AppRun.waitUntil(() -> (list[0] = current(pagerId, listId)) != null && list[0].getAdapter() != null
                && list[0].getAdapter().getItemCount() > 0);
        return list[0];
    }

    /**
     * This returns null instead of throwing while the screen, its view or the pager is missing, so
     * it can be called repeatedly inside a wait condition. The child manager can hold several
     * pages, so the shown page is picked by comparing its position argument.
     */
    private RecyclerView current(int pagerId, int listId) {
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager pager = screen == null || screen.getView() == null ? null : screen.getView().findViewById(pagerId);
        if (pager != null)
            for (Fragment page : screen.getChildFragmentManager().getFragments())
                if (page.getView() != null && page.getArguments().getInt("ITEM_POSITION") == pager.getCurrentItem())
                    return page.getView().findViewById(listId);
        return null;
    }

    @Test
    public void menuItemShowsThreeTabsWithIconsAndTheFirstPageEntries() throws Exception {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The drawer item is matched by title rather than by index.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals("Multimedia"))
                main.onNavigationItemSelected(menu.getItem(i));
        // The first page, Tutti, receives five entries from the stub feed.
        assertEquals(5, page(R.id.fragment_multimedia_pager, R.id.multimedia_list).getAdapter().getItemCount());
        TabLayout tabs = main.getToolbarTablayout();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        String[] names = {"Tutti", "Foto", "Video"};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }

        tabs.getTabAt(0).setIcon(null);
        // commitNow removes the fragment synchronously, so the next line sees the tab layout
        // already hidden.
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).commitNow();
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void galleryHeaderForVideoOpensTheVideoTabWhoseEntryStartsArticle() throws Exception {
        RecyclerView home = page(R.id.fragment_main_pager, R.id.listRecyclerView);
        RecyclerView.Adapter feed = home.getAdapter();
        // This scans the home feed for the first video gallery row; the test assumes the feed
        // contains one.
        int row = 0;
        while (feed.getItemViewType(row) != SectionAdapter.ViewType.ITEM_VIDEOGALLERY) row++;
        // The holder is created and bound by hand, so the row can be clicked even if it is not
        // laid out on screen.
        RecyclerView.ViewHolder gallery = feed.onCreateViewHolder(home, SectionAdapter.ViewType.ITEM_VIDEOGALLERY);
        feed.onBindViewHolder(gallery, row);
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        gallery.itemView.performClick();
        RecyclerView list = page(R.id.fragment_multimedia_pager, R.id.multimedia_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // The gallery click opens the third tab, Video, which has two entries, and selects the
        // matching toolbar tab.
        assertEquals(2, pager().getCurrentItem());
        assertTrue(main.getToolbarTablayout().getTabAt(2).isSelected());
        // Position 1 is the second video entry; clicking it starts Article with that entry's id.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 1);
        holder.itemView.performClick();
        // The start may happen later, so peek waits without removing the intent that the next line
        // then takes.
        AppRun.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Article.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("v2", started.intent.getStringExtra(Article.ARGUMENT_ARTICLE_ID));
    }
}
