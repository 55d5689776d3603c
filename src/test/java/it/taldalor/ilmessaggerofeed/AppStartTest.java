/*
 * Robolectric tests of the app start, from the splash to MainActivity, against StubServer. The
 * server is started in setUp after the start state is reset, and stopped after each test. Helpers
 * build MainActivity from the splash's Intent and read the drawer titles and the shown fragment.
 * startOffline and reload drive the offline start and the reload round trip, and the tests check
 * both through the drawer and Splashscreen.startOffline.
 */
package it.taldalor.ilmessaggerofeed;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import it.taldalor.hydra.model.Newsstand;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.main.edicola.FragmentEdicola;
import it.taldalor.ilmessaggerofeed.mainsection.MainFragment;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Static flags outlive a test in the same process, so they are reset before the server
        // starts.
        AppRun.resetStart();
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the work that MainActivity posted during setup before the test reads its
        // views.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static List<String> drawer(MainActivity main) {
        List<String> titles = new ArrayList<>();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            // One level of submenu is read, and each title follows its parent in menu order.
            for (int k = 0; menu.getItem(i).hasSubMenu() && k < menu.getItem(i).getSubMenu().size(); k++)
                titles.add(menu.getItem(i).getSubMenu().getItem(k).getTitle().toString());
        }
        return titles;
    }

    private static Fragment shown(MainActivity main) {
        // Pending fragment transactions run first, so the container holds the latest fragment.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private MainActivity startOffline() throws InterruptedException {
        StubServer.stop();
        Splashscreen splash = AppRun.splash();
        // With the server stopped, the splash must show a retry dialog with the connection error
        // text; its negative button goes on offline.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.new_connection_error), ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return main(AppRun.mainIntent(splash));
    }

    @Test
    public void startOnlineBuildsTheDrawerFromTheMenuAndRegistersThePushToken() throws Exception {
        MainActivity main = main(AppRun.mainIntent(AppRun.splash()));
        assertFalse(Splashscreen.startOffline);
        assertTrue(drawer(main).containsAll(asList("Notizie", "Edicola", "Archivio", "Servizi", "Profilo", "Chi siamo")));
        // Passes only once the server has received at least one push token, within waitUntil's 20
        // s.
        AppRun.waitUntil(() -> !StubServer.getPushTokens().isEmpty());
    }

    @Test
    public void serverDownShowsRetryAndCancelOpensOfflineWithArchivioAndPreferiti() throws Exception {
        MainActivity main = startOffline();
        assertTrue(Splashscreen.startOffline);
        // The offline drawer must hold exactly these three titles, in this order.
        assertEquals(asList("Il Messaggero", "Archivio", "Preferiti"), drawer(main));
    }

    /** Starts a reload from the toolbar, runs ReloadActivity and hands its result back to main. */
    private static int reload(MainActivity main) throws InterruptedException {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.btn_edicola));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The toolbar button must start an activity for a result, with request code 120.
        assertEquals(120, started.requestCode);
        ReloadActivity reload = Robolectric.buildActivity(ReloadActivity.class, started.intent).setup().get();
        AppRun.waitUntil(reload::isFinishing);
        // The result goes back to main with the original Intent, as it would arrive after
        // ReloadActivity finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(reload).getResultCode(), shadowOf(reload).getResultIntent());
        return shadowOf(reload).getResultCode();
    }

    @Test
    public void reloadFromOfflineKeepsTheOfflineDrawerOnFailureAndGoesOnlineOnceTheServerIsBack() throws Exception {
        MainActivity main = startOffline();
        // With the server still down, the reload is cancelled and the offline drawer stays.
        assertEquals(Activity.RESULT_CANCELED, reload(main));
        assertTrue(Splashscreen.startOffline);
        assertEquals(asList("Il Messaggero", "Archivio", "Preferiti"), drawer(main));
        StubServer.start();
        // Once the server is back, the same reload succeeds and the drawer switches to the online
        // sections.
        assertEquals(Activity.RESULT_OK, reload(main));
        assertFalse(Splashscreen.startOffline);
        List<String> titles = drawer(main);
        assertTrue(titles.containsAll(asList("Notizie", "Servizi")));
        assertFalse(titles.contains("Il Messaggero"));
    }

    @Test
    public void insideOpeningHoursTheNewsstandOpensOutsideTheFirstFeed() throws Exception {
        // The Intent is taken first, so the hours are changed on the newsstand that the splash
        // chain left in DSApplication, and MainActivity is created only afterwards.
        Intent intent = AppRun.mainIntent(AppRun.splash());
        Newsstand edicola = DSApplication.getInstance().getNewsstandContainer().getEdicola();
        setHours(edicola, "00:00:00", "23:59:59");
        MainActivity main = main(intent);
        assertTrue(shown(main) instanceof FragmentEdicola);
        // A zero-length window must close the newsstand, so openFasceOrarie then shows
        // MainFragment.
        setHours(edicola, "00:00:00", "00:00:00");
        main.openFasceOrarie();
        assertTrue(shown(main) instanceof MainFragment);
    }

    /** The hours as the server's JSON names them. */
    private static void setHours(Newsstand edicola, String start, String end) throws Exception {
        for (String[] hour : new String[][]{{"openEdicolaStart", start}, {"openEdicolaEnd", end}}) {
            // The fields are private, so reflection sets them on this instance; getDeclaredField
            // throws if a field name changes.
            Field field = Newsstand.class.getDeclaredField(hour[0]);
            field.setAccessible(true);
            field.set(edicola, hour[1]);
        }
    }
}
