package it.taldalor.ilmessaggerofeed.main.edicola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.events.HydraEvents;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.Splashscreen;
import it.taldalor.ilmessaggerofeed.application.AuthHandler;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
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

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The splash chain's downloads, then MainActivity online. */
    @Before
    public void openMainOnline() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        TutorialFragment.clearFirstTime(ctx);
        AuthHandler.alertDialog = null;
        DSApplication app = DSApplication.getInstance();
        app.startMenuDownload(ctx, new IParser() {
            @Override
            public void parseCompleted(Object menu) {
                app.setHydraMenu((FeedMenu) menu);
            }

            @Override
            public void parseError(boolean connectionError) {
            }
        });
        HydraEvents events = new HydraEvents() {
            @Override
            public void responseOK(Object responseObject) {
            }

            @Override
            public void responseKO() {
            }
        };
        app.downloadNewsstand(ctx, events);
        app.downloadArchive(ctx, events);
        await(() -> app.getHydraMenu() != null && app.getNewsstandContainer() != null && app.getArretrati() != null);
        Splashscreen.startOffline = false;
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra(MainActivity.ARGUMENT_ONLINE, true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openNewsstand() {
        activity.openEdicola(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private RecyclerView openList(boolean archivio) {
        activity.openArretrati(archivio, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.arretrati_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void insertDownloaded(String edition, String issue, String cover) {
        IssueUtilities iu = new IssueUtilities();
        iu.setNewspaper("ILM");
        iu.setEdition(edition);
        iu.setEdition_description("Nazionale");
        iu.setIssue(issue);
        iu.setIssueDescription("16 dicembre 2026");
        iu.setVersion("1");
        iu.setCoverHigh(cover);
        new ConfigurationDB(ctx).insertDownloadedIssue(iu);
    }

    private Intent nextReader() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (started != null && !IssueReaderActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void newsstandShowsFirstEditionAndTodaysCoverThenTheChosenEdition() throws Exception {
        View v = openNewsstand();
        assertEquals("Nazionale", text(v, R.id.txt_edizione));
        assertEquals("17 dicembre 2026", text(v, R.id.edicola_issue));
        ImageView cover = v.findViewById(R.id.edicola_cover);
        await(() -> cover.getDrawable() != null);
        cover.setImageDrawable(null);

        v.findViewById(R.id.btn_show_list).performClick();
        SpinnerActivity chooser = Robolectric.buildActivity(SpinnerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView editions = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, editions.getAdapter().getCount());
        editions.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Roma", text(v, R.id.txt_edizione));
        assertEquals("17 dicembre 2026", text(v, R.id.edicola_issue));
        await(() -> cover.getDrawable() != null);
    }

    @Test
    public void coverNotDownloadedShowsTheIssuePaywall() throws Exception {
        openNewsstand().findViewById(R.id.edicola_cover).performClick();
        await(() -> AuthHandler.alertDialog != null && AuthHandler.alertDialog.isShowing());
        assertTrue(AuthHandler.alertDialog.findViewById(R.id.webView) != null);
        assertNull(nextReader());
    }

    @Test
    public void downloadedCoverOpensTheReader() {
        insertDownloaded("NAZ", "20261217", "cover.png");
        openNewsstand().findViewById(R.id.edicola_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reader = nextReader();
        assertEquals("ILM", reader.getStringExtra("newspaper"));
        assertEquals("NAZ", reader.getStringExtra("edition"));
        assertEquals("20261217", reader.getStringExtra("issue"));
        assertEquals(DSApplication.getInstance().getServicesList(), (HashMap<?, ?>) reader.getSerializableExtra("services"));
        assertNull(AuthHandler.alertDialog);
    }

    @Test
    public void backIssuesListTheEditionsIssues() {
        RecyclerView list = openList(false);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("16 dicembre 2026", text(list.getChildAt(0), R.id.edicola_issue));
        assertEquals("15 dicembre 2026", text(list.getChildAt(1), R.id.edicola_issue));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_elimina_issue).getVisibility());
    }

    @Test
    public void archiveOpensADownloadedIssueWithoutCheckAndDeletesIt() throws Exception {
        File folder = new File(ctx.getFilesDir(), "issues/ILM/20261216/NAZ");
        assertTrue(folder.mkdirs());
        File cover = new File(folder, "cover.png");
        assertTrue(cover.createNewFile());
        insertDownloaded("NAZ", "20261216", cover.getPath());

        RecyclerView list = openList(true);
        assertEquals(1, list.getAdapter().getItemCount());
        View item = list.getChildAt(0);
        assertEquals("16 dicembre 2026", text(item, R.id.edicola_issue));
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20261216", nextReader().getStringExtra("issue"));
        assertNull(AuthHandler.alertDialog);

        item.findViewById(R.id.btn_elimina_issue).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new ConfigurationDB(ctx).getDownloadedIssue("ILM", "20261216", "NAZ"));
        assertFalse(folder.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
