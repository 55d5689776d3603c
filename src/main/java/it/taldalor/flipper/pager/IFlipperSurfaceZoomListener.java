package it.taldalor.flipper.pager;

import android.graphics.Rect;

/** Rects: one per page of the surface, its visible area in geometry units (empty when out of view). */
public interface IFlipperSurfaceZoomListener {
    void onZoomEnd(Rect[] panRects, boolean isPan);

    void onOpenZoom();
}
