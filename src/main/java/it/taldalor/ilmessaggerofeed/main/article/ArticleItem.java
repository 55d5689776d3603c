package it.taldalor.ilmessaggerofeed.main.article;

import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed.Box.Item;

import java.io.Serializable;

/**
 * One article as a page shows it, taken from its feed item; an item holding only an id is
 * downloaded first.
 */
public class ArticleItem implements Serializable {
    private String id;
    private String titolo;
    private String share_ur;
    private String testo;
    private boolean pay;

    ArticleItem(Item item) {
        id = item.getId();
        titolo = item.getTitle();
        share_ur = item.getShare();
        testo = item.getContent();
        pay = item.isPay();
    }

    public String getId() {
        return id;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getShare_ur() {
        return share_ur;
    }

    public String getTesto() {
        return testo;
    }

    public boolean isPay() {
        return pay;
    }
}
