/*
 * Serializable, so the whole object, including issue identity, local paths and article texts, can
 * be passed as one value. parseFavorite fills it in three independent blocks, from the issue, the
 * page and the article row. A null argument leaves the fields of its block at their defaults.
 */
package it.taldalor.flipper.models;

import android.content.Context;

import java.io.Serializable;

/** An article of an issue as the reader hands it to the article screen and the favourites. */
public class Favorite implements Serializable {
    /**
     * parseFavorite leaves this and isRead at their defaults, 0 and false.
     */
    public int ID;
    public String newspaper;
    public String newspaper_description;
    public String edition;
    public String edition_description;
    public String issue;
    public String issue_description;
    public String version;
    public String pathDB;
    public String headline;
    public String subhead;
    public String subheading;
    public String signature;
    public String pathImage;
    public String section;
    public String text;
    public int page_number;
    public int article_id;
    public boolean isRead;

    /** Builds the favourite of one article from the issue database row, its issue and its page; any argument may be null. */
    public static Favorite parseFavorite(Context context, Timone timone, Page page, ArticleRaw raw) {
        Favorite f = new Favorite();
        if (timone != null) {
            f.newspaper = timone.getNewspaper();
            f.newspaper_description = timone.getNewspaperDescription();
            f.edition = timone.getEdition();
            f.edition_description = timone.getEditionDescription();
            f.issue = timone.getIssue();
            f.issue_description = timone.getIssueDescription();
            f.version = timone.getVersion();
            f.pathDB = timone.getPathSQLite(context);
        }
        // pgnum must be numeric here; an empty or non-numeric string throws NumberFormatException.
        if (page != null && page.pgnum != null) f.page_number = Integer.parseInt(page.pgnum);
        if (raw != null) {
            f.article_id = raw.id;
            f.section = raw.section;
            // Element kinds that are not in the row stay null.
            f.headline = raw.elements.get("headline");
            f.subhead = raw.elements.get("subhead");
            f.subheading = raw.elements.get("subheading");
            f.signature = raw.elements.get("signature");
            f.text = raw.elements.get("text");
            String image = raw.elements.get("image");
            // The image path needs the timone for its version folder; an element "img/a.jpg"
            // becomes that folder followed by "img/a.jpg".
            if (image != null && timone != null) f.pathImage = timone.getPathFolderVersion(context) + image;
        }
        return f;
    }
}
