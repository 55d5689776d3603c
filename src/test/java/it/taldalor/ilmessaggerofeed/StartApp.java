package it.taldalor.ilmessaggerofeed;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import it.taldalor.flipper.pager.FlipperSurface;
import it.taldalor.flipper.pager.PlainPageRenderer;
import it.taldalor.ilmessaggerofeed.tutorial.TutorialFragment;
import stubs.server.StubServer;

/**
 * The start command: the server stand-in and the app under Robolectric as its host, up to the main screen,
 * whose visible texts it prints and whose screenshot it saves to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // Pages of an issue are drawn by the plain renderer: Robolectric has no PdfRenderer.
        FlipperSurface.setRenderer(new PlainPageRenderer());
        // As on any start after the first, so the main screen shows rather than the tutorial.
        TutorialFragment.clearFirstTime(RuntimeEnvironment.getApplication());
        try {
            MainActivity main = AppRun.startMain().get();
            for (int i = 0; i < 100; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            View root = main.getWindow().getDecorView();
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/main-screen.png");
        } finally {
            StubServer.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            printTexts(((ViewGroup) view).getChildAt(i));
    }
}
