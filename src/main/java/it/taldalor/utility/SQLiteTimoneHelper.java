/*
 * Reads an issue's SQLite database read-only, opening and closing it on each call. loadGeometry
 * turns every geometry row into a GeometryElement and groups them into per-page lists. loadArticle
 * reads one article row, then folds that article's element rows into its map by kind. The two
 * methods share no state and can be called in any order.
 */
package it.taldalor.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.taldalor.flipper.models.ArticleRaw;
import it.taldalor.flipper.models.geometry.GeometryElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Reads an issue's database: tables article(id, article_ref, section, page), element(article_id, kind, content), geometry. */
public class SQLiteTimoneHelper {

    /** Every geometry of the issue, by 1-based page. */
    public static HashMap<Integer, List<GeometryElement>> loadGeometry(String path) {
        HashMap<Integer, List<GeometryElement>> geometries = new HashMap<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // Sorting by page then id keeps each page's list in id order, because rows are appended as
        // they are read.
        Cursor c = db.rawQuery("SELECT article_id, page, x, y, width, height FROM geometry ORDER BY page, id", null);
        while (c.moveToNext()) {
            GeometryElement g = new GeometryElement();
            g.article_id = c.getInt(0);
            g.page = c.getInt(1);
            g.real_x = c.getInt(2);
            g.real_y = c.getInt(3);
            g.real_width = c.getInt(4);
            g.real_height = c.getInt(5);
            List<GeometryElement> page = geometries.get(g.page);
            // The first row of a page creates its list; rows on pages 1, 1, 2 give key 1 with two
            // elements and key 2 with one.
            if (page == null) geometries.put(g.page, page = new ArrayList<>());
            page.add(g);
        }
        c.close();
        db.close();
        return geometries;
    }

    /** The article with its elements by kind (several of one kind joined by a new line); null without path or row. */
    public static ArticleRaw loadArticle(String path, int articleId) {
        if (path == null) return null;
        ArticleRaw raw = null;
        String[] args = {String.valueOf(articleId)};
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT article_ref, section FROM article WHERE id = ?", args);
        if (c.moveToFirst()) {
            raw = new ArticleRaw();
            raw.id = articleId;
            raw.article_ref = c.getString(0);
            raw.section = c.getString(1);
            // The same id argument binds both queries, and elements are read only when the article
            // row exists.
            Cursor e = db.rawQuery("SELECT kind, content FROM element WHERE article_id = ? ORDER BY id", args);
            while (e.moveToNext()) {
                String old = raw.elements.get(e.getString(0));
                // Rows come in id order, so two rows of one kind with contents A then B leave A, a
                // new line, then B.
                raw.elements.put(e.getString(0), old == null ? e.getString(1) : old + "\n" + e.getString(1));
            }
            e.close();
        }
        c.close();
        db.close();
        return raw;
    }
}
