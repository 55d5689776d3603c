/*
 * Binds one tablet row of articles into fixed slot views, optionally under an opening image.
 * bindView(row) stores the row and draws it, and bindView() redraws the stored row. clear forgets
 * the row and releases its images and taps, so a cleared holder stays blank until it gets a new
 * row.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemNews;

/**
 * Tablet row of 1 to 5 articles (slot1..slot5), or an opening: the first article's image
 * (item_img) under the titles of 2 or 3 articles (item_header). The layout already tells the view
 * types apart.
 */
public class ViewHolderLayoutTablet extends RecyclerView.ViewHolder {

    /**
     * Item i of the row goes to SLOTS[i], so a row of three items fills slot1 to slot3.
     */
    private static final int[] SLOTS = {R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4, R.id.slot5};

    private final ImageView imgOpening;
    private LayoutTablet row;

    public ViewHolderLayoutTablet(View itemView, int viewType, FeedMenu.SectionItem sectionItem) {
        super(itemView);
        imgOpening = itemView.findViewById(R.id.item_img);
    }

    public void bindView(LayoutTablet row) {
        this.row = row;
        bindView();
    }

    /**
     * Binds the last row again; holders recycled since then have none.
     */
    public void bindView() {
        if (row == null) {
            return;
        }
        if (imgOpening != null) {
            // getFirst needs the row to hold at least one item.
            ViewHolderItemNews.loadImage(imgOpening, row.getItems().getFirst().getImage());
        }
        for (int i = 0; i < row.getItems().size(); i++) {
            ResponseFeed.Box.Item item = row.getItems().get(i);
            View slot = itemView.findViewById(SLOTS[i]);
            ((TextView) slot.findViewById(R.id.slot_title)).setText(item.getTitle());
            ViewHolderItemNews.loadImage(slot.findViewById(R.id.slot_img), item.getImage());
            // Each slot opens its own article; the row view itself gets no listener.
            slot.setOnClickListener(v -> ViewHolderItemNews.openArticle(v, item));
        }
    }

    public void clear() {
        row = null;
        ViewHolderItemNews.cancelImage(imgOpening);
        for (int id : SLOTS) {
            View slot = itemView.findViewById(id);
            // Layouts with fewer slots lack the later ids, so missing slots are skipped.
            if (slot != null) {
                ViewHolderItemNews.cancelImage(slot.findViewById(R.id.slot_img));
                slot.setOnClickListener(null);
            }
        }
    }
}
