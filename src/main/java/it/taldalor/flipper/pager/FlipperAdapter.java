/*
 * Maps pager items to FlipperSurface views over a Timone's pages. In portrait there is one page
 * per item. In landscape the cover stands alone and the other pages follow in pairs. getCount and
 * getRealPosition share that pairing arithmetic, and instantiateItem uses them with isSinglePage
 * to give each new surface one page or two. The bookmark and the three listeners are held here and
 * handed to each surface as it is built.
 */
package it.taldalor.flipper.pager;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import it.taldalor.flipper.models.Bookmark;
import it.taldalor.flipper.models.Timone;

/** One page per item in portrait; in landscape the cover alone, then the pages in facing pairs (1,2), (3,4)... */
public class FlipperAdapter extends PagerAdapter {
    private final Timone timone;
    private final boolean landscape;
    private Bookmark bookmark;
    private IFlipperSurfaceClickListener clickListener;
    private IFlipperSurfaceZoomListener zoomListener;
    private IFlipperSurfacePanListener panListener;
    public FlipperSurface current_surface;

    public FlipperAdapter(Timone timone, int orientation) {
        this.timone = timone;
        this.landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private int pageCount() {
        return timone == null ? 0 : timone.getPages().size();
    }

    @Override
    public int getCount() {
        int pages = pageCount();
        // In landscape the cover takes one item and the rest pair up. 9 pages give 1 + 4 = 5
        // items: 0, (1,2), (3,4), (5,6), (7,8). 8 pages also give 5 items, and the last one holds
        // page 7 alone.
        return landscape && pages > 0 ? 1 + pages / 2 : pages;
    }

    /** The 0-based index of the (left) page of an item. */
    public int getRealPosition(int item) {
        // Item 3 in landscape starts at page 2*3-1 = 5, so it shows pages 5 and 6; item 0 stays
        // the cover.
        return landscape && item > 0 ? 2 * item - 1 : item;
    }

    /** Whether the page at realIndex stands alone: always in portrait, the cover and an unpaired last page in landscape. */
    public boolean isSinglePage(int realIndex, int second) {
        return !landscape || realIndex == 0 || realIndex + 1 >= pageCount();
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    public void setSurfaceClickListener(IFlipperSurfaceClickListener listener) {
        clickListener = listener;
    }

    public void setSurfaceZoomListener(IFlipperSurfaceZoomListener listener) {
        zoomListener = listener;
    }

    public void setSurfacePanListener(IFlipperSurfacePanListener listener) {
        panListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int item) {
        int real = getRealPosition(item);
        // The bookmark and listeners are copied into the surface here, so setting them later
        // through the setters only reaches surfaces created afterwards.
        FlipperSurface surface = new FlipperSurface(container.getContext(), timone, real, isSinglePage(real, item) ? 1 : 2);
        surface.updateBookmark(bookmark);
        surface.clickListener = clickListener;
        surface.zoomListener = zoomListener;
        surface.panListener = panListener;
        container.addView(surface);
        return surface;
    }

    @Override
    public void destroyItem(ViewGroup container, int item, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int item, Object object) {
        // The pager calls this for the shown item; current_surface stays null until the first
        // call.
        current_surface = (FlipperSurface) object;
    }
}
