/*
 * Robolectric tests of the sectioned feed screen, running against the stub server. They cover
 * toolbar tabs chosen by the ACTION extra or by the drawer, pull-to-refresh, opening an article,
 * spinner sub-sections, read-all and promo rows, and the row grouping used on tablets. Each test
 * goes through the splash chain and then starts MainActivity online. The tab helper finds the
 * SectionListFragment whose EXTRA_ITEM_POSITION equals the pager's current item. The list helper
 * waits until the toolbar's first tab names the expected section and that fragment's list has
 * rows. Rows are created and bound directly through the adapter, so any position can be clicked
 * without scrolling.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.taldalor.ilmessaggerofeed.AppRun;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.main.article.Article;
import it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder.ViewHolderHeaderTablet;
import it.taldalor.ilmessaggerofeed.mainsection.MainFragment;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SectionFeedTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        AppRun.resetStart();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The splash chain, then MainActivity online with this ACTION (null: it opens the first feed, Notizie). */
    private void start(String action) throws InterruptedException {
        // The intent from the splash chain gets the ACTION extra; a null action is stored as a
        // null extra and reads back as null.
        activity = Robolectric.buildActivity(MainActivity.class, AppRun.mainIntent(AppRun.splash()).putExtra("ACTION", action)).setup().get();
    }

    private List<String> tabs() {
        TabLayout tabLayout = activity.getToolbarTablayout();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++)
            names.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        return names;
    }

    private ViewPager pager() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.fragment_main_pager);
    }

    private SectionListFragment tab() {
        // This is valid only while the container shows a MainFragment, because the cast fails on
        // any other screen.
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (androidx.fragment.app.Fragment f : main.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt(SectionListFragment.EXTRA_ITEM_POSITION) == pager().getCurrentItem())
                return (SectionListFragment) f;
        return null;
    }

    /** The shown tab's list adapter once its feed is in, in the section whose first tab is firstTab. */
    private RecyclerView.Adapter<?> list(String firstTab) throws InterruptedException {
        AppRun.waitUntil(() -> tabs().size() > 0 && tabs().get(0).equals(firstTab) && tab() != null && tab().getView() != null
                && rv().getAdapter() != null && rv().getAdapter().getItemCount() > 0);
        return rv().getAdapter();
    }

    private RecyclerView rv() {
        return tab().getView().findViewById(R.id.listRecyclerView);
    }

    private Spinner spinner() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A Spinner must be among the toolbar's children, because the loop has no other exit.
        for (int i = 0; ; i++)
            if (toolbar.getChildAt(i) instanceof Spinner)
                return (Spinner) toolbar.getChildAt(i);
    }

    private List<String> entries() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++)
            names.add(String.valueOf(spinner().getItemAtPosition(i)));
        return names;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, int position) {
        // The holder uses the adapter's own view type for that position, so the row is inflated
        // with its real layout.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv(), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private int row(SectionAdapter adapter, int viewType, String box) {
        // This returns the first row with both the view type and the box name; the caller must
        // know such a row exists.
        for (int i = 0; ; i++)
            if (adapter.getItemViewType(i) == viewType && adapter.getItem(i).getBox().getName().equals(box))
                return i;
    }

    @Test
    public void actionExtraAndDrawerOpenSectionsWithTabsRowsRefreshArticleAndSpinnerChoice() throws Exception {
        start("Sport");
        list("Sport");
        // The Sport action opens a section that has only the Sport tab.
        assertEquals(Arrays.asList("Sport"), tabs());

        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0));
        SectionAdapter adapter = (SectionAdapter) list("Home");
        assertEquals(Arrays.asList("Home", "La mia home", "Cronaca", "Politica", "Economia"), tabs());
        assertEquals(SectionAdapter.ViewType.HEADER_BG, adapter.getItemViewType(0));
        assertEquals("Nuovo tram sul lungotevere", ((TextView) bind(adapter, 0).itemView.findViewById(R.id.item_title)).getText().toString());

        ResponseFeed.Box.Item first = adapter.getItem(0);
        // The first item is kept by reference so the wait can tell a reloaded list from the old
        // one by identity; after the refresh the first id is c1.
        tab().onRefresh();
        AppRun.waitUntil(() -> adapter.getItemCount() > 0 && adapter.getItem(0) != first);
        assertEquals("c1", adapter.getItem(0).getId());

        int article = row(adapter, SectionAdapter.ViewType.ITEM, "cronaca");
        bind(adapter, article).itemView.performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Intents for other activities are discarded until the one for Article arrives.
        AppRun.waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(Article.class.getName()))
                started[0] = next;
            return started[0] != null;
        });
        assertEquals(100, started[0].requestCode);
        assertEquals(adapter.getItem(article).getId(), started[0].intent.getStringExtra(Article.ARGUMENT_ARTICLE_ID));
        // Opening an article starts it with request code 100, passes the item's id, and stores the
        // same item object in MainActivity.articleItemOpened.
        assertSame(adapter.getItem(article), MainActivity.articleItemOpened);

        // Tab 3 is selected before the drawer switches to the Sport section, whose spinner entry 1
        // then loads the calcio_apertura box.
        activity.getToolbarTablayout().getTabAt(3).select();
        AppRun.waitUntil(() -> pager().getCurrentItem() == 3);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(1));
        SectionAdapter sport = (SectionAdapter) list("Sport");
        spinner().setSelection(1);
        AppRun.waitUntil(() -> sport.getItemCount() > 0 && sport.getItem(0).getBox().getName().equals("calcio_apertura"));
    }

    @Test
    public void readAllAndPromoOpenTheirSectionOnTabAndSubPosition() throws Exception {
        start(null);
        SectionAdapter home = (SectionAdapter) list("Home");
        bind(home, row(home, SectionAdapter.ViewType.ITEM_READALL, "cronaca")).itemView.performClick();
        // The read-all row of the cronaca box moves the pager to tab 2 and shows the spinner with
        // the three Cronaca entries, the first selected.
        AppRun.waitUntil(() -> pager().getCurrentItem() == 2 && spinner().getVisibility() == View.VISIBLE);
        assertEquals("Cronaca", tabs().get(2));
        assertEquals(0, tab().getCurrentSubPosition());
        assertEquals(Arrays.asList("Cronaca", "Roma", "Meteo"), entries());
        assertEquals(0, spinner().getSelectedItemPosition());
        SectionAdapter cronaca = (SectionAdapter) list("Home");
        assertEquals("cronaca_apertura", cronaca.getItem(0).getBox().getName());

        pager().setCurrentItem(0);
        home = (SectionAdapter) list("Home");
        // The promo row for sport switches to the Sport section at sub-position 1 (Calcio), which
        // also selects spinner entry 1.
        bind(home, row(home, SectionAdapter.ViewType.ITEM_AUTOPROMO, "autopromo_sport")).itemView.performClick();
        SectionAdapter calcio = (SectionAdapter) list("Sport");
        AppRun.waitUntil(() -> tab().getCurrentSubPosition() == 1 && calcio.getItemCount() > 0
                && calcio.getItem(0).getBox().getName().equals("calcio_apertura"));
        assertEquals(Arrays.asList("Sport", "Calcio"), entries());
        assertEquals(1, spinner().getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void tabletGroupsBoxesIntoOpeningsOf3Or2RemainderRowsAndRowsOfFive() throws Exception {
        start(null);
        list("Home");
        activity.getToolbarTablayout().getTabAt(4).select();
        AppRun.waitUntil(() -> pager().getCurrentItem() == 4);
        SectionAdapterTablet adapter = (SectionAdapterTablet) list("Home");
        int[] types = {SectionAdapterTablet.VIEWTYPE_OPENING, SectionAdapterTablet.VIEWTYPE_HEADER,
                SectionAdapterTablet.VIEWTYPE_ITEMS_COL_4_2, SectionAdapterTablet.VIEWTYPE_ITEMS_COL_4_5};
        // On tab 4 the rows are an opening, a header, a two-slot row and a five-slot row; the
        // header and the row after it both begin with c1.
        String[] firstIds = {"e1", "c1", "c1", "c3"};
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], adapter.getItemViewType(i));
            assertEquals(firstIds[i], adapter.getItem(i).getItems().getFirst().getId());
        }
        // Slot 5 of row 3 holds the fifth item of that row, and slot 3 of the opening holds its
        // third item.
        TextView last = bind(adapter, 3).itemView.findViewById(R.id.slot5).findViewById(R.id.slot_title);
        assertEquals("Retroscena del voto notturno", last.getText().toString());
        TextView third = bind(adapter, 0).itemView.findViewById(R.id.slot3).findViewById(R.id.slot_title);
        assertEquals("Pensioni: le tabelle del 2027", third.getText().toString());

        activity.getToolbarTablayout().getTabAt(2).select();
        AppRun.waitUntil(() -> pager().getCurrentItem() == 2);
        SectionAdapterTablet cronaca = (SectionAdapterTablet) list("Home");
        // Tab 2's first row uses the two-slot opening type.
        assertEquals(SectionAdapterTablet.VIEWTYPE_OPENING_2, cronaca.getItemViewType(0));
        assertEquals("c1", cronaca.getItem(0).getItems().getFirst().getId());

        // The header holder is inflated on its own, with no parent, and is given a section whose
        // view type is SECTION_PAY.
        ViewHolderHeaderTablet header = new ViewHolderHeaderTablet(LayoutInflater.from(activity).inflate(R.layout.fragment_sectionlist_header_list, null));
        FeedMenu.SectionItem pay = new Gson().fromJson("{viewType:SECTION_PAY}", FeedMenu.SectionItem.class);
        // Gson accepts these unquoted keys and values. The first bind uses a box with view MIND,
        // and the visibility check follows the second bind, so it covers a holder reused after a
        // MIND box.
        header.bindView(new Gson().fromJson("{boxes:[{view:MIND,items:[{id:m}]}]}", ResponseFeed.class).getItems().get(0), pay, 0);
        header.bindView(cronaca.getItem(0).getItems().getFirst(), pay, 0);
        assertEquals(View.VISIBLE, header.itemView.findViewById(R.id.item_section_header).getVisibility());
    }
}
