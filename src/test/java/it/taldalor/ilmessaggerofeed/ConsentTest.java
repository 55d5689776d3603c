/*
 * Robolectric tests of the consent flow. Each test resets the app's start state and starts
 * StubServer, which is stopped afterwards. The first test starts MainActivity and picks the
 * ConsentActivity launch out of the recorded intents. It clicks the accept button, found by its
 * text, then checks the consent flags and the npa key of the ad bundle. The second test calls
 * initialize with a pending ACCEPT task and checks that the task is applied once and then cleared.
 */
package it.taldalor.ilmessaggerofeed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.data.Preferences;
import com.gartetro.iab.internal.ui.ConsentActivity;
import com.gartetro.iab.storage.CMPStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Before
    public void setUp() throws Exception {
        AppRun.resetStart();
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The ConsentActivity that this MainActivity start asked for, or null. */
    private static Intent consentAsked() throws Exception {
        // Each call starts a new MainActivity. Idling the main looper lets queued startup work
        // run, so its startActivity calls are recorded before the queue is read.
        MainActivity main = AppRun.startMain().get();
        shadowOf(getMainLooper()).idle();
        // Drains the shadow's queue of started intents in order and returns the first one aimed at
        // ConsentActivity. Other launches are discarded, and null means no consent screen was
        // requested.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (ConsentActivity.class.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    private static Button button(View root, String text) {
        // Depth-first search of the view tree for a Button whose text equals text exactly. It
        // returns the first match in child order, or null. For a view that is not a ViewGroup the
        // loop ends at once, because the instanceof check fails.
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) return (Button) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = button(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void firstStartAsksOnceAndAcceptingGivesConsentAndPersonalisedAds() throws Exception {
        Intent asked = consentAsked();
        // The first start must ask in the small form, with EXTRA_SMALL set to true.
        assertTrue(asked.getBooleanExtra(ConsentActivity.EXTRA_SMALL, false));
        // A second MainActivity start asks nothing, so the request is made only once.
        assertNull(consentAsked());
        // Before any choice, the ad bundle carries npa set to "1".
        assertEquals("1", it.taldalor.Config.getADVBundle().getString("npa"));

        // Builds the consent screen from the intent that main actually sent, so it sees the same
        // extras.
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, asked).setup().get();
        button(consent.getWindow().getDecorView(), "Accetta").performClick();
        // Idles so that work posted by the click updates the consent state before the asserts run.
        shadowOf(getMainLooper()).idle();
        assertTrue(GartetroCMP.isConsentGiven());
        assertTrue(GartetroCMP.isPurposeEnabled(1));
        assertTrue(GartetroCMP.isGooglePersonalized());
        // Once consent is given, npa is removed from the bundle rather than set to another value.
        assertFalse(it.taldalor.Config.getADVBundle().containsKey("npa"));
    }

    @Test
    public void pendingAcceptIsAppliedByInitializeOnceThenCleared() throws Exception {
        GartetroCMPConfig config = new GartetroCMPConfig(true, false, false, null);
        // The ACCEPT task is queued before initialize, so initialize is what must apply it.
        GartetroCMPInternal.setPendingTask("ACCEPT", true);
        GartetroCMP.initialize(RuntimeEnvironment.getApplication(), config);
        // Consent is not yet given when initialize returns, so the test waits for it.
        AppRun.waitUntil(GartetroCMP::isConsentGiven);
        // After it is applied, the pending task is cleared.
        assertFalse(GartetroCMPInternal.getPendingTask("ACCEPT"));

        // Resets the preferences to no consent, then initializes again with the same config.
        // Because the task was cleared, consent must stay withheld.
        GartetroCMPInternal.setPreferences(new Preferences(false, CMPStorage.purposes(false)));
        GartetroCMP.initialize(RuntimeEnvironment.getApplication(), config);
        // The fixed sleep plus idle gives a re-applied task time to take effect before the
        // negative check.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertFalse(GartetroCMP.isConsentGiven());
    }
}
