package it.taldalor.flipper.models.geometry;

/** A box of an article on a page, in the page's geometry units (the timone's page width and height). */
public class GeometryElement {
    public int article_id;
    public int page;
    public int real_x;
    public int real_y;
    public int real_width;
    public int real_height;
}
