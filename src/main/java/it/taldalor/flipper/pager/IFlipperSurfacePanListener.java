/*
 * Receives each page's visible area, in geometry units, after a drag ends.
 */
package it.taldalor.flipper.pager;

import android.graphics.Rect;

public interface IFlipperSurfacePanListener {
    void onPan(Rect[] panRects);
}
