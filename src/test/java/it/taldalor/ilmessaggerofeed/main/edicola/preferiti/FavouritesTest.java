/*
 * Robolectric tests of the favourites list reached from the navigation drawer while the app starts
 * offline. Each test builds MainActivity with the tutorial flag cleared and the static offline
 * flag set. It then selects the drawer entry and idles the main looper so the fragment transaction
 * commits. Favourites are written straight into ConfigurationDB, so the screen has to be selected
 * again before it shows them. The list helper forces a layout so that rows exist as child views
 * before they are clicked or read.
 */
package it.taldalor.ilmessaggerofeed.main.edicola.preferiti;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.taldalor.flipper.models.Favorite;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.FavoriteUtilities;
import it.taldalor.ilmessaggerofeed.*;
import it.taldalor.ilmessaggerofeed.flipper.article.ArticleSmartphone;
import it.taldalor.ilmessaggerofeed.tutorial.TutorialFragment;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * The database is opened on the application context, the same one the activity runs in, so
     * rows inserted here are the ones the favourites fragment loads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ConfigurationDB db = new ConfigurationDB(ctx);
    private MainActivity activity;

    /** Offline start, then the drawer's Preferiti. */
    @Before
    public void openPreferitiOffline() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Clearing this makes the start skip the tutorial, so the drawer and the fragment
        // container hold the normal screens.
        TutorialFragment.clearFirstTime(ctx);
        Splashscreen.startOffline = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The entry is reached by position, so the title assertion fails early if the drawer order
        // changes.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        assertEquals("Preferiti", drawer.getItem(1).getTitle());
        activity.onNavigationItemSelected(drawer.getItem(1));
        // Idling runs the pending fragment transaction; without it the container would still hold
        // the previous fragment.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void reset() {
        // The flag is static and would otherwise carry into later tests in the same process.
        Splashscreen.startOffline = false;
    }

    /**
     * Only the id and headline vary between rows; the other fields are the same fixed values for
     * every saved favourite.
     */
    private void save(String id, String headline) {
        FavoriteUtilities f = new FavoriteUtilities();
        f.setArticle_id(id);
        f.setNewspaper("ILM");
        f.setEdition("NAZ");
        f.setIssue("20261217");
        f.setVersion("1");
        f.setHeadline(headline);
        db.insertFavorite(f);
    }

    private RecyclerView list() {
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.preferiti_list);
        // A measure and layout at a fixed 1080x1800 size attach the RecyclerView's child rows;
        // without it getChildAt returns null. It runs again after each data change.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list;
    }

    private static String headline(RecyclerView list, int i) {
        // The child index is a position on screen, which matches the adapter position only while
        // the list is unscrolled and every row fits.
        return ((TextView) list.getChildAt(i).findViewById(R.id.preferiti_headline)).getText().toString();
    }

    @Test
    public void offlineDrawerPreferitiOpensTheFavourites() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentPreferiti);
    }

    @Test
    public void savedFavouritesOpenSelectAndDelete() {
        save("11", "Primo articolo");
        save("12", "Secondo articolo");
        // Selecting the entry again makes the fragment reload from the database and pick up the
        // two rows just saved.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu().getItem(1));
        shadowOf(getMainLooper()).idle();
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Primo articolo", headline(list, 0));

        list.getChildAt(1).performClick();
        // The click starts ArticleSmartphone with the whole Favorite as a serializable extra, and
        // getNextStartedActivity removes that intent from the recorded queue.
        Favorite favorite = (Favorite) shadowOf(activity).getNextStartedActivity().getSerializableExtra(ArticleSmartphone.ARG_FAVORITE);
        assertEquals("Secondo articolo", favorite.headline);

        // A long click enters edit mode with that row selected, and the edit toolbar title shows
        // the number of selected rows.
        list.getChildAt(0).performLongClick();
        Toolbar edit = activity.findViewById(R.id.edit_toolbar);
        assertTrue(activity.isEditOpen());
        assertEquals("1", edit.getTitle().toString());

        // Deleting removes only the selected first row, from both the database and the list, then
        // closes edit mode and shows the main toolbar again.
        shadowOf(activity).clickMenuItem(R.id.btn_delete);
        assertEquals(1, db.loadAllFavorites().size());
        assertEquals("Secondo articolo", db.loadAllFavorites().getFirst().getHeadline());
        list = list();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Secondo articolo", headline(list, 0));
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }
}
