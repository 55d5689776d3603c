/*
 * The cleanup runs on one new thread, so start returns at once. The walk goes three folder levels
 * deep and asks the database about each leaf by the names of its three enclosing folders.
 */
package it.taldalor;

import android.content.Context;

import java.io.File;

import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.utility.FileUtilities;

/**
 * Off the main thread, removes temp/ and every issue folder (issues/newspaper/issue/edition) that
 * has no row in the downloaded issues.
 */
public class RemoveOldFolders {
    public static void start(Context context) {
        // Only the application context is captured, so an activity passed in is not held by the
        // thread.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            FileUtilities.deleteFileOrFolder(new File(app.getFilesDir(), "temp"));
            ConfigurationDB db = new ConfigurationDB(app);
            for (File paper : list(new File(app.getFilesDir(), "issues")))
                for (File issue : list(paper))
                    for (File edition : list(issue))
                        if (db.getDownloadedIssue(paper.getName(), issue.getName(), edition.getName()) == null)
                            FileUtilities.deleteFileOrFolder(edition);
        }).start();
    }

    /**
     * listFiles gives null for a missing folder or a plain file, and the empty array makes the
     * loops skip it.
     */
    private static File[] list(File folder) {
        File[] files = folder.listFiles();
        return files == null ? new File[0] : files;
    }
}
