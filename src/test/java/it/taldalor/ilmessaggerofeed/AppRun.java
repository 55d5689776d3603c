package it.taldalor.ilmessaggerofeed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import it.taldalor.ilmessaggerofeed.tutorial.TutorialFragment;

/** The app run by tests: waiting for its background work, and the splash chain up to MainActivity. */
public class AppRun {

    /** Runs the main looper, its clock moving too (Picasso delivers after a delay), until done or 20 s. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", met);
    }

    /** As on any start after the first: online, no newsstand switch pending, the tutorial seen. */
    public static void resetStart() {
        Splashscreen.startOffline = false;
        MainActivity.currentSwitch = -1;
        TutorialFragment.clearFirstTime(RuntimeEnvironment.getApplication());
    }

    /** Starts the splash as Android would: the manifest's provider created, notifications allowed. */
    public static Splashscreen splash() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(Splashscreen.class).setup().get();
    }

    /** Runs the splash until it opens MainActivity: that Intent (the activities started before it are dropped). */
    public static Intent mainIntent(Splashscreen splash) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** The splash chain, then the MainActivity it starts. */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        return Robolectric.buildActivity(MainActivity.class, mainIntent(splash())).setup();
    }
}
