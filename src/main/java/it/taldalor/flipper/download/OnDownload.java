package it.taldalor.flipper.download;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;

/** Progress of an issue download; called from the downloader's thread. Progress counts every file of the issue. */
public interface OnDownload {
    void started(int progress, int maxProgress);

    void sqlCompleted(int progress, int maxProgress);

    void coverCompleted(int progress, int maxProgress);

    void thumbCompleted(int progress, int maxProgress, Page p);

    void showProgress();

    void pdfCompleted(int numFile, int maxProgress, Page p);

    void pageCompleted(int numFile, int maxProgress, Page p);

    void completed(Timone timoneFlipper);
}
