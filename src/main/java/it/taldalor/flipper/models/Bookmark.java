/*
 * A saved reading position: one page of one issue of an edition of a newspaper.
 */
package it.taldalor.flipper.models;

public class Bookmark {
    public int ID;
    public String newspaper;
    public String edition;
    public String issue;
    /** 1-based page number. */
    public String page;
}
