/*
 * Binds a promo row: loads the item's image and, on tap, sends the item's link to MainActivity as
 * a local FILTER_OPEN_PROMO broadcast under "ARGUMENT_PROMO_LINK".
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.holders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemNews;

/**
 * Promo banner: a tap hands its link to MainActivity (FILTER_OPEN_PROMO).
 */
public class ViewHolderAutopromo extends ViewHolderContainer {

    private final ImageView imgPromo;

    public ViewHolderAutopromo(View itemView) {
        super(itemView);
        imgPromo = itemView.findViewById(R.id.item_img);
    }

    @Override
    public void bindView(ResponseFeed.Box.Item item, FeedMenu.SectionItem sectionItem, int viewType) {
        // The image is loaded through ViewHolderItemNews's shared helper, the same one the news
        // rows use.
        ViewHolderItemNews.loadImage(imgPromo, item.getImage());
        // The listener is set again on every bind, so a recycled row sends the link of the item it
        // now shows.
        itemView.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.FILTER_OPEN_PROMO);
            intent.putExtra("ARGUMENT_PROMO_LINK", item.getLink());
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        });
    }

    @Override
    public void recycleView() {
        super.recycleView();
        // Cancels any pending image load before the view is reused for another item.
        ViewHolderItemNews.cancelImage(imgPromo);
    }
}
