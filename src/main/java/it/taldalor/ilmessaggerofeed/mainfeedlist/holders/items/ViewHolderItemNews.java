/*
 * Binds a single article to a row and holds the static helpers that other holders reuse: loadImage
 * and cancelImage for Picasso images, and openArticle for taps. A bound row shows its title and
 * image and opens its item on tap. recycleView cancels the image request so that a late download
 * cannot land in the reused view.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.main.article.Article;

/**
 * Article row: title and image; a tap opens the article.
 */
public class ViewHolderItemNews extends ViewHolderItem {

    private final TextView txtTitle;
    private final ImageView imgItem;

    public ViewHolderItemNews(View itemView) {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.item_title);
        imgItem = itemView.findViewById(R.id.item_img);
    }

    @Override
    public void bindView(ResponseFeed.Box.Item item, FeedMenu.SectionItem sectionItem, int viewType) {
        txtTitle.setText(item.getTitle());
        loadImage(imgItem, item.getImage());
        itemView.setOnClickListener(v -> openArticle(v, item));
    }

    @Override
    public void recycleView() {
        super.recycleView();
        cancelImage(imgItem);
    }

    /**
     * MainActivity starts Article from the "filter_open_article" broadcast.
     */
    public static void openArticle(View v, ResponseFeed.Box.Item item) {
        // The item is stored in a static field before the broadcast is sent, so it is already set
        // when the receiver runs.
        MainActivity.articleItemOpened = item;
        LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(Article.openActivity(v.getContext(), item, item.getId()));
    }

    /**
     * Layouts without an image pass null; an item without an image hides the view.
     */
    public static void loadImage(ImageView img, String url) {
        if (img != null) {
            // TextUtils.isEmpty is true for both null and the empty string, so either one hides
            // the view and skips the Picasso load.
            img.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(url)) {
                Picasso.get().load(url).into(img);
            }
        }
    }

    public static void cancelImage(ImageView img) {
        if (img != null) {
            Picasso.get().cancelRequest(img);
            // Dropping the drawable keeps a reused view from showing the old picture until a new
            // one loads.
            img.setImageDrawable(null);
        }
    }
}
