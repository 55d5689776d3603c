/*
 * Holds a layout type code and a list of consecutive feed items taken from one box, for use as a
 * single tablet layout block.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder;

import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;

import java.util.LinkedList;

public class LayoutTablet {

    private LinkedList<ResponseFeed.Box.Item> items = new LinkedList<>();
    private int layoutSize;
    private int type = -1;

    public LayoutTablet(int layoutSize, int type) {
        this.layoutSize = layoutSize;
        this.type = type;
    }

    public void setItems(LinkedList<ResponseFeed.Box.Item> items) {
        this.items = items;
    }

    public LinkedList<ResponseFeed.Box.Item> getItems() {
        return items;
    }

    /**
     * Appends layoutSize items, starting at startingPosition, to the list currently held: with
     * layoutSize 3 and start 2 it adds indices 2, 3 and 4, and a box with fewer items makes get
     * throw.
     */
    public void addItems(ResponseFeed.Box box, int startingPosition) {
        for (int index = startingPosition; index < layoutSize + startingPosition; index++) {
            items.add(box.getItems().get(index));
        }
    }

    public int getType() {
        return type;
    }
}
