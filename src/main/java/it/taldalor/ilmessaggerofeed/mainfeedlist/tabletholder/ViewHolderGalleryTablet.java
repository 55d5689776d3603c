/*
 * Tablet gallery holder that keeps the section item given at construction, so initView can bind a
 * box from just its adapter position, always with view type 0.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder;

import android.view.View;

import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderGallery;

public class ViewHolderGalleryTablet extends ViewHolderGallery {

    private final FeedMenu.SectionItem sectionItem;

    public ViewHolderGalleryTablet(View itemView, FeedMenu.SectionItem sectionItem) {
        super(itemView);
        this.sectionItem = sectionItem;
    }

    public void initView(ResponseFeed.Box box, int adapterPosition) {
        bindView(box, sectionItem, 0, adapterPosition);
    }
}
