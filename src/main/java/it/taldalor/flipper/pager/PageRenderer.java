package it.taldalor.flipper.pager;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/** Draws the first page of a PDF into a bitmap that fits maxWidth x maxHeight; label is the page's printed number. */
public interface PageRenderer {
    Bitmap render(File pdf, String label, int maxWidth, int maxHeight) throws IOException;
}
