/*
 * Draws one pager item, either a single page or two facing pages, and handles zoom, pan and taps
 * on it. onSizeChanged lays the pages side by side at a common fit scale and calls render. render
 * fills each page's bitmap from its PDF through the static renderer and a shared cache keyed by
 * file and pixel size. A page whose PDF is not yet on disk is drawn when a matching broadcast
 * arrives; the receiver is registered only while the view is attached. Touches feed a pinch
 * detector and a gesture detector, which change scale and translation; onDraw applies them and
 * clamp keeps them in bounds.
 */
package it.taldalor.flipper.pager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import it.taldalor.flipper.download.ProgressDownload;
import it.taldalor.flipper.models.Bookmark;
import it.taldalor.flipper.models.Favorite;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.flipper.models.geometry.GeometryElement;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.SQLiteTimoneHelper;

import java.io.File;
import java.io.IOException;

/**
 * One pager item: a page, or two facing pages, drawn from their PDFs as they arrive. Pinch zooms (1x to 4x),
 * a drag pans the zoomed page, a tap opens the enrichment or article under it.
 */
@SuppressLint("ViewConstructor")
public class FlipperSurface extends View {
    private static final String TAG = "FlipperSurface";
    private static final float MAX_SCALE = 4f;
    /**
     * Static, so setRenderer changes the renderer for every surface, including surfaces already
     * created.
     */
    private static PageRenderer renderer = FlipperSurface::renderPdf;
    /**
     * Shared by all surfaces. LruCache counts entries by default, so the cache holds at most 8
     * bitmaps whatever their size.
     */
    private static final LruCache<String, Bitmap> images = new LruCache<>(8);

    private final Timone timone;
    private final int realPosition;
    private final Page[] pages;
    private final RectF[] rects;
    private final Bitmap[] bitmaps;
    /**
     * Pixels per geometry unit at scale 1, set in onSizeChanged; toPage divides by it.
     */
    private float fit;
    /**
     * A content point (cx, cy) is drawn at (cx*scale + transX, cy*scale + transY); scale stays
     * between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    private float transX;
    private float transY;
    /**
     * Set by a scroll, then read and cleared on ACTION_UP, so onPan fires once per drag.
     */
    private boolean panned;
    private Bookmark bookmark;
    IFlipperSurfaceClickListener clickListener;
    IFlipperSurfaceZoomListener zoomListener;
    IFlipperSurfacePanListener panListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            render();
        }
    };

    public FlipperSurface(Context context, Timone timone, int realPosition, int count) {
        super(context);
        this.timone = timone;
        this.realPosition = realPosition;
        pages = new Page[count];
        rects = new RectF[count];
        bitmaps = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            pages[i] = timone.getPage(realPosition + i);
            rects[i] = new RectF();
        }
        setBackgroundColor(0xFF555555);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // onOpenZoom fires only when a pinch starts from scale 1, not on later pinches
                // while already zoomed.
                if (scale == 1f && zoomListener != null) zoomListener.onOpenZoom();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Moves the translation so the content point under the focus stays put. With focus
                // x 100, transX 0 and scale going from 1 to 2, transX becomes 100 - 100*2 = -100,
                // and (100 + 100)/2 = 100 is still under the finger.
                float s = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                transX = detector.getFocusX() - (detector.getFocusX() - transX) * s / scale;
                transY = detector.getFocusY() - (detector.getFocusY() - transY) * s / scale;
                scale = s;
                clamp();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (zoomListener != null) zoomListener.onZoomEnd(getVisibleRects(), false);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Returning false at scale 1 leaves drags alone, and during a pinch the scale
                // detector owns the movement.
                if (scale == 1f || scaleDetector.isInProgress()) return false;
                transX -= dx;
                transY -= dy;
                panned = true;
                clamp();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Replaces the page renderer, PdfRenderer by default. */
    public static void setRenderer(PageRenderer pageRenderer) {
        renderer = pageRenderer;
    }

    public static void destroyImages() {
        images.evictAll();
    }

    /** 0-based index of the (left) page. */
    public int getRealPosition() {
        return realPosition;
    }

    public void updateBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
        invalidate();
    }

    /**
     * Fits the first page inside maxWidth x maxHeight while keeping its aspect: a 600x800 page in
     * 300x300 gives s = min(0.5, 0.375) = 0.375 and a 225x300 bitmap. Math.max keeps both sides at
     * least 1 px, since createBitmap rejects zero sizes.
     */
    private static Bitmap renderPdf(File file, String label, int maxWidth, int maxHeight) throws IOException {
        try (PdfRenderer pdf = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
             PdfRenderer.Page page = pdf.openPage(0)) {
            float s = Math.min(maxWidth / (float) page.getWidth(), maxHeight / (float) page.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * s)),
                    Math.max(1, Math.round(page.getHeight() * s)), Bitmap.Config.ARGB_8888);
            // Erasing to white first keeps the transparent areas of the page white.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    /** Draws every page whose PDF is on disk and is not drawn yet. */
    private void render() {
        for (int i = 0; i < pages.length; i++) {
            File file = new File(timone.getPathPdf(getContext(), pages[i]));
            // Sizes come from the laid-out rects, so before onSizeChanged they are 0 and every
            // page is skipped.
            int w = Math.round(rects[i].width()), h = Math.round(rects[i].height());
            // A page already drawn is kept. A missing PDF is skipped until its broadcast calls
            // render again.
            if (bitmaps[i] != null || w <= 0 || h <= 0 || !file.exists()) continue;
            // The key holds both the path and the pixel size, so the same page at another size is
            // rendered afresh.
            String key = file + "@" + w + "x" + h;
            bitmaps[i] = images.get(key);
            if (bitmaps[i] != null) continue;
            try {
                bitmaps[i] = renderer.render(file, pages[i].pgnum, w, h);
                images.put(key, bitmaps[i]);
            } catch (IOException e) {
                DSLog.e(TAG, "Page " + pages[i].pgnum + " not rendered: " + e);
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Pages sit side by side: total width is the sum of their widths and height is the
        // tallest. One 600x800 page in a 1080x1920 view gives fit = min(1.8, 2.4) = 1.8, x = 0,
        // and a 240 px band above and below.
        float width = 0, height = 0;
        for (Page p : pages) {
            width += p.width;
            height = Math.max(height, p.height);
        }
        fit = Math.min(w / width, h / height);
        float x = (w - width * fit) / 2;
        for (int i = 0; i < pages.length; i++) {
            float top = (h - pages[i].height * fit) / 2;
            rects[i].set(x, top, x + pages[i].width * fit, top + pages[i].height * fit);
            x += pages[i].width * fit;
            // Bitmaps drawn at the old size are dropped, so render draws them again at the new
            // one.
            bitmaps[i] = null;
        }
        // Zoom and pan reset because the old translation no longer matches the new rects.
        scale = 1f;
        transX = transY = 0;
        render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        // One action per page, suffixed with its pgnum, so only this surface's pages trigger
        // render.
        for (Page p : pages) filter.addAction(ProgressDownload.ACTION_RENDER_COMPLETED + "_" + p.pgnum);
        // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED limits delivery to the
        // app's own broadcasts.
        if (Build.VERSION.SDK_INT >= 33) getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getContext().registerReceiver(receiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Matches the registration in onAttachedToWindow; unregistering a receiver that is not
        // registered throws, so attach and detach must stay balanced.
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(transX, transY);
        canvas.scale(scale, scale);
        for (int i = 0; i < pages.length; i++) {
            RectF r = rects[i];
            // White goes under each page, so a page without a bitmap yet shows as a blank sheet.
            paint.setColor(Color.WHITE);
            canvas.drawRect(r, paint);
            if (bitmaps[i] != null) canvas.drawBitmap(bitmaps[i], null, r, paint);
            if (bookmark != null && pages[i].pgnum.equals(bookmark.page)) {
                paint.setColor(0xFFC62828);
                // The bookmark mark is a red band from 90% to 96% of the page width, across the
                // top 10% of its height.
                canvas.drawRect(r.right - r.width() * 0.1f, r.top, r.right - r.width() * 0.04f, r.top + r.height() * 0.1f, paint);
            }
        }
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, the parent pager is asked not to intercept, so a drag pans the page
        // instead of flipping it.
        if (scale > 1f) getParent().requestDisallowInterceptTouchEvent(true);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && panned) {
            panned = false;
            if (panListener != null) panListener.onPan(getVisibleRects());
        }
        // Always consumes the event so the detectors keep receiving the rest of the gesture.
        return true;
    }

    private void clamp() {
        // Keeps the scaled content covering the view. For width 1000 at scale 2, transX stays
        // within -1000..0; at scale 1 both bounds are 0.
        transX = Math.min(0, Math.max(getWidth() * (1 - scale), transX));
        transY = Math.min(0, Math.max(getHeight() * (1 - scale), transY));
        invalidate();
    }

    /** The visible part of each page, in geometry units. */
    private Rect[] getVisibleRects() {
        // The view's own bounds, mapped back into unscaled content coordinates by undoing the
        // translation and the scale.
        RectF view = new RectF(-transX / scale, -transY / scale, (getWidth() - transX) / scale, (getHeight() - transY) / scale);
        Rect[] visible = new Rect[pages.length];
        for (int i = 0; i < pages.length; i++) {
            RectF r = new RectF(rects[i]);
            visible[i] = new Rect();
            // The intersection is made relative to the page's corner and converted to geometry
            // units. A page out of view keeps an all-zero Rect.
            if (r.intersect(view)) visible[i].set(toPage(r.left - rects[i].left), toPage(r.top - rects[i].top),
                    toPage(r.right - rects[i].left), toPage(r.bottom - rects[i].top));
        }
        return visible;
    }

    private int toPage(float px) {
        // 200 px at fit 0.5 gives 400 geometry units.
        return Math.round(px / fit);
    }

    private void tap(float x, float y) {
        float cx = (x - transX) / scale, cy = (y - transY) / scale;
        for (int i = 0; i < pages.length; i++) {
            if (!rects[i].contains(cx, cy) || clickListener == null) continue;
            Page page = pages[i];
            int px = toPage(cx - rects[i].left), py = toPage(cy - rects[i].top);
            int pgnum = Integer.parseInt(page.pgnum);
            // Enrichments are checked before article boxes, and the first box that contains the
            // tap wins.
            for (Enrichment e : timone.getEnrichments(pgnum)) {
                if (new Rect(e.x, e.y, e.x + e.width, e.y + e.height).contains(px, py)) {
                    clickListener.onEnrichmentClicked(e, e.url, page);
                    return;
                }
            }
            for (GeometryElement g : timone.getGeometries(pgnum)) {
                // real_y is taken as its absolute value for the box's top.
                int top = Math.abs(g.real_y);
                if (new Rect(g.real_x, top, g.real_x + g.real_width, top + g.real_height).contains(px, py)) {
                    Context c = getContext();
                    Favorite favorite = Favorite.parseFavorite(c, timone, page,
                            SQLiteTimoneHelper.loadArticle(timone.getPathSQLite(c), g.article_id));
                    clickListener.onArticleClicked(favorite, timone, page);
                    return;
                }
            }
        }
    }
}
