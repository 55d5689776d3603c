package it.taldalor.ilmessaggerofeed.main.edicola.preferiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.taldalor.flipper.models.Favorite;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.FavoriteUtilities;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.Splashscreen;
import it.taldalor.ilmessaggerofeed.flipper.article.ArticleSmartphone;
import it.taldalor.ilmessaggerofeed.tutorial.TutorialFragment;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ConfigurationDB db = new ConfigurationDB(ctx);
    private MainActivity activity;

    /** Offline start: the drawer holds only Archivio and Preferiti. */
    @Before
    public void startOffline() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        TutorialFragment.clearFirstTime(ctx);
        Splashscreen.startOffline = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void reset() {
        Splashscreen.startOffline = false;
    }

    private Fragment openPreferiti() {
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            if (item.getTitle().equals("Preferiti")) {
                activity.onNavigationItemSelected(item);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void save(String id, String headline) {
        FavoriteUtilities f = new FavoriteUtilities();
        f.setArticle_id(id);
        f.setNewspaper("ILM");
        f.setEdition("NAZ");
        f.setIssue("20261217");
        f.setIssue_description("17 dicembre 2026");
        f.setVersion("1");
        f.setHeadline(headline);
        f.setSectionDescription("Primo piano");
        db.insertFavorite(f);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list;
    }

    private static String headline(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.preferiti_headline)).getText().toString();
    }

    @Test
    public void offlineDrawerPreferitiOpensTheFavourites() {
        assertTrue(openPreferiti() instanceof FragmentPreferiti);
    }

    @Test
    public void savedFavouritesOpenSelectAndDelete() {
        save("11", "Primo articolo");
        save("12", "Secondo articolo");
        RecyclerView list = laidOut(openPreferiti().getView().findViewById(R.id.preferiti_list));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Primo articolo", headline(list, 0));
        assertEquals("Secondo articolo", headline(list, 1));

        list.getChildAt(1).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleSmartphone.class.getName(), article.getComponent().getClassName());
        Favorite favorite = (Favorite) article.getSerializableExtra(ArticleSmartphone.ARG_FAVORITE);
        assertEquals("Secondo articolo", favorite.headline);
        assertEquals(12, favorite.article_id);

        Toolbar edit = activity.findViewById(R.id.edit_toolbar);
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isEditOpen());
        assertEquals("1", edit.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.btn_delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, db.loadAllFavorites().size());
        assertEquals("Secondo articolo", db.loadAllFavorites().getFirst().getHeadline());
        laidOut(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Secondo articolo", headline(list, 0));
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }
}
