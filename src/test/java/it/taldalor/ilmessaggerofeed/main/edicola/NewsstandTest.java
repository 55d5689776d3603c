/*
 * Robolectric tests of the newsstand and back-issue screens inside MainActivity, against
 * StubServer, which is started once for the class. Before each test, the tutorial's first-time
 * flag and AuthHandler's static dialog are cleared, then MainActivity is started. Screens open
 * through openEdicola and openArretrati, and shown() idles the main looper and returns the view of
 * the fragment in fragment_container. The tests check the edition chooser, paywall versus reader
 * for a cover, the back-issue list, and deleting an archived issue with its files.
 */
package it.taldalor.ilmessaggerofeed.main.edicola;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.ilmessaggerofeed.*;
import it.taldalor.ilmessaggerofeed.application.AuthHandler;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.flipper.IssueReaderActivity;
import it.taldalor.ilmessaggerofeed.tutorial.TutorialFragment;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsstandTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void openMainOnline() throws Exception {
        // Clearing the first-time flag makes main skip the tutorial. AuthHandler.alertDialog is
        // static, so it is reset to drop any dialog left by an earlier test.
        TutorialFragment.clearFirstTime(ctx);
        AuthHandler.alertDialog = null;
        activity = AppRun.startMain().get();
    }

    private View shown() {
        // Idles first so fragment transactions are committed before the lookup.
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private RecyclerView openList(boolean archivio) {
        activity.openArretrati(archivio, false);
        RecyclerView list = shown().findViewById(R.id.arretrati_list);
        // A fixed 1080x1800 measure and layout make the recycler create its child views, which
        // getChildAt then returns.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void insertDownloaded(String issue, String cover) {
        // Builds a row for ILM NAZ that marks the issue as downloaded. cover is stored as the
        // high-resolution cover path.
        IssueUtilities iu = new IssueUtilities();
        iu.setNewspaper("ILM");
        iu.setEdition("NAZ");
        iu.setEdition_description("Nazionale");
        iu.setIssue(issue);
        iu.setIssueDescription("16 dicembre 2026");
        iu.setCoverHigh(cover);
        new ConfigurationDB(ctx).insertDownloadedIssue(iu);
    }

    private Intent nextReader() {
        Intent started;
        // Skips other started activities until a reader intent appears. If the queue runs empty,
        // started is null and the test fails with NullPointerException.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!IssueReaderActivity.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void newsstandShowsFirstEditionAndTodaysCoverThenTheChosenEdition() throws Exception {
        activity.openEdicola(false, false);
        View v = shown();
        assertEquals("Nazionale", text(v, R.id.txt_edizione));
        // The newsstand opens on the first edition and its latest issue.
        assertEquals("17 dicembre 2026", text(v, R.id.edicola_issue));
        ImageView cover = v.findViewById(R.id.edicola_cover);
        AppRun.waitUntil(() -> cover.getDrawable() != null);
        // Clears the image so the later wait sees the new edition's cover rather than this one.
        cover.setImageDrawable(null);

        v.findViewById(R.id.btn_show_list).performClick();
        SpinnerActivity chooser = Robolectric.buildActivity(SpinnerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView editions = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, editions.getAdapter().getCount());
        // Picking the second of the two editions finishes the chooser and switches the newsstand
        // to that edition.
        editions.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        // Only idles the looper. v is reused because the same fragment is updated in place.
        shown();
        assertEquals("Roma", text(v, R.id.txt_edizione));
        AppRun.waitUntil(() -> cover.getDrawable() != null);
    }

    @Test
    public void coverNotDownloadedShowsTheIssuePaywall() throws Exception {
        activity.openEdicola(false, false);
        shown().findViewById(R.id.edicola_cover).performClick();
        AppRun.waitUntil(() -> AuthHandler.alertDialog != null && AuthHandler.alertDialog.isShowing());
        // A cover that is not downloaded opens the paywall instead of the reader, with its page
        // loaded with max=-1.
        assertTrue(shadowOf((WebView) AuthHandler.alertDialog.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("max=-1"));
    }

    @Test
    public void downloadedCoverOpensTheReader() {
        insertDownloaded("20261217", "cover.png");
        activity.openEdicola(false, false);
        shown().findViewById(R.id.edicola_cover).performClick();
        Intent reader = nextReader();
        assertEquals("ILM", reader.getStringExtra("newspaper"));
        assertEquals("NAZ", reader.getStringExtra("edition"));
        assertEquals("20261217", reader.getStringExtra("issue"));
        // The services extra equals the application's services list.
        assertEquals(DSApplication.getInstance().getServicesList(), reader.getSerializableExtra("services"));
        // A downloaded cover opens the reader without any paywall dialog.
        assertNull(AuthHandler.alertDialog);
    }

    @Test
    public void backIssuesListTheEditionsIssues() {
        RecyclerView list = openList(false);
        // Two back issues for the edition, newest first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("16 dicembre 2026", text(list.getChildAt(0), R.id.edicola_issue));
        assertEquals("15 dicembre 2026", text(list.getChildAt(1), R.id.edicola_issue));
    }

    @Test
    public void archiveOpensADownloadedIssueWithoutCheckAndDeletesIt() throws Exception {
        File folder = new File(ctx.getFilesDir(), "issues/ILM/20261216/NAZ");
        // Creates the issue folder and its img subfolder on disk, so deleting the issue must
        // remove real files.
        assertTrue(new File(folder, "img").mkdirs());
        insertDownloaded("20261216", folder + "/cover.png");

        RecyclerView list = openList(true);
        // The archive lists only downloaded issues, here just one.
        assertEquals(1, list.getAdapter().getItemCount());
        View item = list.getChildAt(0);
        assertEquals("16 dicembre 2026", text(item, R.id.edicola_issue));
        // The reader opens directly, with no paywall check.
        item.performClick();
        assertEquals("20261216", nextReader().getStringExtra("issue"));
        assertNull(AuthHandler.alertDialog);

        item.findViewById(R.id.btn_elimina_issue).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown();
        assertNull(new ConfigurationDB(ctx).getDownloadedIssue("ILM", "20261216", "NAZ"));
        // The row, the folder and the list item must all be gone.
        assertFalse(folder.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
