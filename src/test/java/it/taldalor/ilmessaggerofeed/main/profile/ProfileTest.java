/*
 * Robolectric tests of login, the tutorial and theme choice, running against the stub server.
 * setUp resets static state that outlives an activity: the offline flag,
 * MainActivity.currentSwitch and the AuthHandler paywall dialog. The login helper fills a fixed
 * username with the given password, clicks the login button, and waits for the progress view to
 * hide, whether the login succeeded or failed. The paywall test drives the dialog's WebViewClient
 * directly with the login URL. The theme test checks that "La mia home" switches between a themed
 * feed and a panel shown when no theme is chosen.
 */
package it.taldalor.ilmessaggerofeed.main.profile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import it.taldalor.ilmessaggerofeed.AppRun;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.Splashscreen;
import it.taldalor.ilmessaggerofeed.application.AuthHandler;
import it.taldalor.ilmessaggerofeed.mainfeedlist.SectionAdapter;
import it.taldalor.ilmessaggerofeed.mainsection.MainFragment;
import it.taldalor.ilmessaggerofeed.tutorial.TutorialFragment;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Splashscreen.startOffline = false;
        // The tutorial test also sets this to -1 between its two starts; every start here begins
        // from that value.
        MainActivity.currentSwitch = -1;
        // Clearing the static dialog makes the paywall waits see only a dialog shown during this
        // test.
        AuthHandler.alertDialog = null;
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private void startSeen() throws InterruptedException {
        // Clearing the first-time flag makes this start skip the tutorial.
        TutorialFragment.clearFirstTime(RuntimeEnvironment.getApplication());
        main = AppRun.startMain().get();
    }

    private Fragment shown() {
        // Pending fragment transactions run first, so the lookup returns the fragment that was
        // just opened.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String header() {
        return ((TextView) main.findViewById(R.id.navbar_profilo_username)).getText().toString();
    }

    private View login(String password) throws InterruptedException {
        // The view is captured before the click, and the wait then polls this same view until its
        // progress indicator is GONE.
        View profile = shown().getView();
        ((EditText) profile.findViewById(R.id.profile_username)).setText("mario.rossi");
        ((EditText) profile.findViewById(R.id.profile_password)).setText(password);
        profile.findViewById(R.id.btn_login).performClick();
        AppRun.waitUntil(() -> profile.findViewById(R.id.profile_progress).getVisibility() == View.GONE);
        return profile;
    }

    private View logInFromTheHeader() throws InterruptedException {
        startSeen();
        // Clicking the drawer header opens the profile screen that login then fills in.
        main.findViewById(R.id.navbar_profilo).performClick();
        return login("password1");
    }

    @Test
    public void logInFromTheDrawerHeaderShowsTheUserThereAndInTheProfile() throws Exception {
        TextView name = logInFromTheHeader().findViewById(R.id.profile_name);
        // After a successful login, the drawer header and the profile name both show the stub
        // user's display name.
        assertEquals("Mario Rossi", header());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertTrue(name.getText().toString().contains("Mario Rossi"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheForm() throws Exception {
        startSeen();
        main.openFragmentProfile();
        View profile = login("wrong");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_error).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_form).getVisibility());
        // A failed login leaves the header on its logged-out label.
        assertEquals("Accedi", header());
    }

    @Test
    public void logInFromAnIssuePaywallRunsThatIssueCheckAgain() throws Exception {
        startSeen();
        main.openEdicola(false, false);
        // Tapping a cover on the newsstand leads to the paywall dialog that the wait below
        // expects.
        shown().getView().findViewById(R.id.edicola_cover).performClick();
        AppRun.waitUntil(() -> AuthHandler.alertDialog != null && AuthHandler.alertDialog.isShowing());
        WebView paywall = AuthHandler.alertDialog.findViewById(R.id.webView);
        // Calling shouldOverrideUrlLoading with this URL stands for a tap on the paywall's login
        // link, and it opens the Profile fragment.
        shadowOf(paywall).getWebViewClient().shouldOverrideUrlLoading(paywall, "dsh://paywall.login");
        assertTrue(shown() instanceof Profile);
        login("password1");
        // After login, the issue check runs again, so the paywall dialog is expected to be showing
        // once more.
        AppRun.waitUntil(() -> AuthHandler.alertDialog != null && AuthHandler.alertDialog.isShowing());
        assertEquals("Mario Rossi", header());
    }

    @Test
    public void tutorialShowsOnTheFirstStartOnlyAndFromTheDrawerClosesToTheFirstFeed() throws Exception {
        // The first-time flag is not cleared here, so this first start opens on the tutorial,
        // which closes after three button clicks.
        main = AppRun.startMain().get();
        assertTrue(shown() instanceof TutorialFragment);
        for (int i = 0; i < 3; i++)
            shown().getView().findViewById(R.id.tutorial_button).performClick();
        assertFalse(shown() instanceof TutorialFragment);
        MainActivity.currentSwitch = -1;
        main = AppRun.startMain().get();
        assertFalse(shown() instanceof TutorialFragment);

        // The Servizi submenu is the eleventh top-level item; the title check guards both indexes.
        Menu servizi = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(10).getSubMenu();
        assertEquals("Tutorial", servizi.getItem(1).getTitle());
        main.onNavigationItemSelected(servizi.getItem(1));
        assertTrue(shown() instanceof TutorialFragment);
        for (int i = 0; i < 3; i++)
            shown().getView().findViewById(R.id.tutorial_button).performClick();
        // Opened from the drawer, the tutorial closes onto a MainFragment, and the wait lasts
        // until its first feed has rows.
        AppRun.waitUntil(() -> shown() instanceof MainFragment && shown().getView() != null
                && ((RecyclerView) shown().getView().findViewById(R.id.listRecyclerView)).getAdapter().getItemCount() > 0);
    }

    /** Checks just these themes in GestioneTemi and saves. */
    private void chooseThemes(String... names) throws InterruptedException {
        main.openGestioneTemi();
        ViewGroup list = shown().getView().findViewById(R.id.temi_list);
        // The wait lasts until all four theme checkboxes are present, because they are filled in
        // after the screen opens.
        AppRun.waitUntil(() -> list.getChildCount() == 4);
        for (int i = 0; i < 4; i++)
            ((CheckBox) list.getChildAt(i)).setChecked(Arrays.asList(names).contains(((CheckBox) list.getChildAt(i)).getText().toString()));
        shown().getView().findViewById(R.id.temi_save).performClick();
    }

    /** A view of "La mia home" once it is the current tab. */
    private View myHome(int id) {
        // This returns null unless the main pager is on tab 1 and that tab's fragment has a view,
        // so it can sit inside a wait condition.
        ViewPager pager = shown().getView() == null ? null : shown().getView().findViewById(R.id.fragment_main_pager);
        if (pager != null && pager.getCurrentItem() == 1)
            for (Fragment tab : shown().getChildFragmentManager().getFragments())
                if (tab.getView() != null && tab.getArguments().getInt("ITEM_POSITION") == 1)
                    return tab.getView().findViewById(id);
        return null;
    }

    @Test
    public void chosenThemesMakeTheMyHomepageFeedAndNoneShowsTheNoThemePanel() throws Exception {
        logInFromTheHeader();
        chooseThemes("Politica");
        AppRun.waitUntil(() -> myHome(R.id.listRecyclerView) != null && ((RecyclerView) myHome(R.id.listRecyclerView)).getAdapter() != null
                && ((RecyclerView) myHome(R.id.listRecyclerView)).getAdapter().getItemCount() > 0);
        // With only Politica chosen, the first row of the personal feed comes from the politica
        // box.
        assertEquals("politica", ((SectionAdapter) ((RecyclerView) myHome(R.id.listRecyclerView)).getAdapter()).getItem(0).getBox().getName());
        chooseThemes();
        AppRun.waitUntil(() -> myHome(R.id.txt_info_no_theme) != null);
        // With no themes chosen, the tab shows an info panel whose text includes the user's
        // display name.
        assertTrue(((TextView) myHome(R.id.txt_info_no_theme)).getText().toString().contains("Mario Rossi"));
    }
}
