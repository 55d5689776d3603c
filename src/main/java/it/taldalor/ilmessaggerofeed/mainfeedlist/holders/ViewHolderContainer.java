/*
 * Base of every feed holder shown here. The four bindView overloads do nothing, so a subclass
 * works only through the overload it overrides, and a call to any other overload is silently
 * ignored.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;

import java.util.LinkedList;

/**
 * Base of the feed holders: each one overrides the bindView form its rows use.
 */
public abstract class ViewHolderContainer extends RecyclerView.ViewHolder {

    public ViewHolderContainer(View itemView) {
        super(itemView);
    }

    public void bindView(LinkedList<ResponseFeed.Box.Item> items, FeedMenu.SectionItem sectionItem, int viewType) {
    }

    public void bindView(ResponseFeed.Box box, FeedMenu.SectionItem sectionItem, int viewType) {
    }

    public void bindView(ResponseFeed.Box box, FeedMenu.SectionItem sectionItem, int viewType, int position) {
    }

    public void bindView(ResponseFeed.Box.Item item, FeedMenu.SectionItem sectionItem, int viewType) {
    }

    public void recycleView() {
        // Clearing the click listener keeps a recycled row from opening its previous item;
        // ViewHolderGallery calls this before releasing its images.
        itemView.setOnClickListener(null);
    }
}
