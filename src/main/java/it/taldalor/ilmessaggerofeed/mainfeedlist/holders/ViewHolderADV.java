/*
 * Binds a native ad row, showing the headline and body of the NativeContentAd stored on the feed
 * item.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.holders;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAd;

import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;

/**
 * Native ad row: headline and body of the ad that NativeADV put on the item.
 */
public class ViewHolderADV extends ViewHolderContainer {

    private final TextView txtHeadline;
    private final TextView txtBody;

    public ViewHolderADV(View itemView) {
        super(itemView);
        txtHeadline = itemView.findViewById(R.id.item_title);
        txtBody = itemView.findViewById(R.id.item_body);
    }

    @Override
    public void bindView(ResponseFeed.Box.Item item, FeedMenu.SectionItem sectionItem, int viewType) {
        // The row expects the item to carry a content ad. Only its headline and body are shown,
        // and nothing else from the item is used.
        NativeContentAd contentAd = item.getContentAd();
        txtHeadline.setText(contentAd.getHeadline());
        txtBody.setText(contentAd.getBody());
    }
}
