/*
 * Chains four downloads through callbacks: the menu, then login, then the newsstand, then the
 * archive, each started on the previous step's success. A failure at any step ends the chain
 * through finishReload(false). Only the archive's success ends it online.
 */
package it.taldalor.ilmessaggerofeed;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import it.taldalor.BGActivity;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.hydra.events.HydraEvents;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;

/**
 * Runs the splash's download chain again behind a spinner and returns to MainActivity with
 * RESULT_OK when online, RESULT_CANCELED when offline, echoing "force_reload". A reload that
 * fails while already offline returns no Intent, so MainActivity keeps its offline drawer.
 */
public class ReloadActivity extends BGActivity {

    private final DSApplication app = DSApplication.getInstance();

    private final HydraEvents archiveEvents = new HydraEvents() {
        @Override
        public void responseOK(Object responseObject) {
            finishReload(true);
        }

        @Override
        public void responseKO() {
            finishReload(false);
        }
    };

    private final HydraEvents newsstandEvents = new HydraEvents() {
        @Override
        public void responseOK(Object responseObject) {
            app.downloadArchive(ReloadActivity.this, archiveEvents);
        }

        @Override
        public void responseKO() {
            finishReload(false);
        }
    };

    private final IParser loginIParser = new IParser() {
        @Override
        public void parseCompleted(Object object) {
            app.downloadNewsstand(ReloadActivity.this, newsstandEvents);
        }

        @Override
        public void parseError(boolean connectionError) {
            finishReload(false);
        }
    };

    private final IParser menuIParser = new IParser() {
        @Override
        public void parseCompleted(Object object) {
            app.setHydraMenu((FeedMenu) object);
            // The menu download is stopped on both outcomes once it reports.
            app.stopMenuDownload();
            app.startLogin(ReloadActivity.this, loginIParser);
            // Services start right after login begins, without waiting for login to complete.
            app.startServices(ReloadActivity.this);
        }

        @Override
        public void parseError(boolean connectionError) {
            app.stopMenuDownload();
            finishReload(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare spinner is the whole screen while the chain runs.
        setContentView(new ProgressBar(this));
        app.startMenuDownload(this, menuIParser);
    }

    /**
     * Offline keeps no server menu, so MainActivity shows only Archivio and Preferiti.
     */
    private void finishReload(boolean online) {
        // The old flag is read before it is overwritten, and the pair of old and new states picks
        // the result. Online gives RESULT_OK with the extra. Offline after online gives
        // RESULT_CANCELED with the extra. Offline after offline gives RESULT_CANCELED with no
        // Intent.
        boolean wasOffline = Splashscreen.startOffline;
        Splashscreen.startOffline = !online;
        if (!online)
            app.setHydraMenu(null);
        // The extra echoes the launching Intent's force_reload, or false when it was absent.
        if (!online && wasOffline)
            setResult(RESULT_CANCELED);
        else
            setResult(online ? RESULT_OK : RESULT_CANCELED,
                    new Intent().putExtra("force_reload", getIntent().getBooleanExtra("force_reload", false)));
        finish();
    }
}
