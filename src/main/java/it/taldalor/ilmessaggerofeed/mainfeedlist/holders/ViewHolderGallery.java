/*
 * Binds a gallery box to one row: the box description as the title, plus one inflated ImageView
 * per item, each loaded through ViewHolderItemNews.loadImage. A tap broadcasts the box's view
 * string and a video flag to MainActivity's multimedia filter. recycleView cancels the pending
 * image loads and empties the strip.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.holders;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemNews;

/**
 * Photo or video gallery box in one row: its title over a strip of images; a tap opens Multimedia.
 */
public class ViewHolderGallery extends ViewHolderContainer {

    private final TextView txtTitle;
    private final ViewGroup galleryItems;

    public ViewHolderGallery(View itemView) {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.item_title);
        galleryItems = itemView.findViewById(R.id.gallery_items);
    }

    @Override
    public void bindView(ResponseFeed.Box box, FeedMenu.SectionItem sectionItem, int viewType, int position) {
        txtTitle.setText(box.getDescription());
        // Emptying the strip first keeps a reused holder from appending this box's images after
        // the previous box's.
        galleryItems.removeAllViews();
        for (ResponseFeed.Box.Item item : box.getItems()) {
            // attachToRoot is false, so inflate returns the ImageView itself, which is then added
            // by hand on the next line.
            ImageView img = (ImageView) LayoutInflater.from(itemView.getContext()).inflate(R.layout.fragment_sectionlist_gallery_item, galleryItems, false);
            galleryItems.addView(img);
            ViewHolderItemNews.loadImage(img, item.getImage());
        }
        itemView.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.FILTER_OPEN_MULTIMEDIA);
            intent.putExtra("box", box.getViewString());
            // True only for the VIDEOGALLERY view type; every other gallery box opens as photos.
            intent.putExtra("isVideo", box.getView() == ResponseFeed.Box.TYPE.VIDEOGALLERY);
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        });
    }

    @Override
    public void recycleView() {
        super.recycleView();
        // Requests are cancelled while the children still exist, before removeAllViews drops them.
        for (int i = 0; i < galleryItems.getChildCount(); i++) {
            ViewHolderItemNews.cancelImage((ImageView) galleryItems.getChildAt(i));
        }
        galleryItems.removeAllViews();
    }
}
