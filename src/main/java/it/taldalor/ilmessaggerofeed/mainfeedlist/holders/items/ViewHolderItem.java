/*
 * Abstract base for feed view holders that draw a single feed item. It fixes the integer view-type
 * codes that callers pass as viewType. It also redeclares the item-level bindView as abstract, so
 * each concrete holder must supply its own binding.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items;

import android.view.View;

import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderContainer;

public abstract class ViewHolderItem extends ViewHolderContainer {

    /**
     * These codes are plain ints compared by value, so each must stay distinct; header and item
     * variants are told apart only by these numbers.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_ITEM_PAY = 2;
    public static final int TYPE_ITEM_READALL = 3;
    public static final int TYPE_ITEM_EDITORIALE = 4;
    public static final int TYPE_ITEM_EDICOLA_OGGI = 5;
    public static final int TYPE_ITEM_LIST = 6;
    public static final int TYPE_ITEM_VIDEOGALLERY = 7;
    public static final int TYPE_ITEM_PHOTOGALLERY = 8;
    public static final int TYPE_ITEM_AUTOPROMO = 9;
    public static final int TYPE_ITEM_HEADER_BG = 10;
    public static final int TYPE_ITEM_HEADER_EDITORIALE = 11;
    public static final int TYPE_ITEM_ADV = 12;
    public static final int TYPE_ITEM_DIRETTA = 14;
    public static final int TYPE_ITEM_HEADER_BG_PAY = 15;
    public static final int TYPE_HEADER_PAY = 16;

    public ViewHolderItem(View itemView) {
        super(itemView);

    }


    @Override
    public abstract void bindView(ResponseFeed.Box.Item item, FeedMenu.SectionItem sectionItem, int viewType);
}
