package it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items;

import android.view.View;

import it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder.ViewHolderHeaderTablet;

/**
 * Phone header row: the same ids, icons and read-all tap as the tablet header.
 */
public class ViewHolderHeader extends ViewHolderHeaderTablet {

    public ViewHolderHeader(View itemView) {
        super(itemView);
    }
}
