package it.taldalor.flipper.download;

public final class ProgressDownload {
    /** Broadcast as ACTION_RENDER_COMPLETED + "_" + pgnum when a page can be drawn. */
    public static final String ACTION_RENDER_COMPLETED = "it.taldalor.flipper.RENDER_COMPLETED";

    private ProgressDownload() {
    }
}
