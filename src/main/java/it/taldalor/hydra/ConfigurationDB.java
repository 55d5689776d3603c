/*
 * Keeps the app's local records of downloaded issues, page bookmarks and favorite articles in one
 * SQLite database, using the Android open-helper lifecycle to create and rebuild the tables. Most
 * public methods open a connection, run a single statement or query, copy rows into model objects
 * and close the connection again. getNewspapers drives a nested read: for each newspaper it calls
 * getEditions, which calls getDownloadedIssues for each edition, so the result is a tree of
 * newspapers holding editions holding issues. Deleting a downloaded issue also removes the
 * bookmark stored for the same newspaper, issue and edition.
 */
package it.taldalor.hydra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.taldalor.hydra.model.BookmarkUtilities;
import it.taldalor.hydra.model.Edition;
import it.taldalor.hydra.model.FavoriteUtilities;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.hydra.model.Newspaper;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtilities;

import java.io.File;
import java.util.LinkedList;

/**
 * The helper opens the file lazily: onCreate or onUpgrade runs on the first getReadableDatabase or
 * getWritableDatabase call, not in the constructor.
 */
public class ConfigurationDB extends SQLiteOpenHelper  {

    private final static String TAG = "ConfigurationDB";
    /**
     * Raising this number makes the framework call onUpgrade on existing installs, which drops
     * every table and its data.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "db_configuration";
    private static final String TABLE_BOOKMARK = "bookmark";
    /**
     * Only onUpgrade refers to this table, and only to drop it; onCreate does not create it.
     */
    private static final String TABLE_CANCELLAZIONE = "tocancel";

    private static final String TABLE_ISSUE = "downloaded_issues";

    private static final String TABLE_FAVORITES = "favorites";
    /**
     * Like the next constant, this name is only dropped in onUpgrade and never created by
     * onCreate.
     */
    private static final String TABLE_ARRETRATI_HEADER= "arretratiHeader";
    private static final String TABLE_ARRETRATI_EDITION= "arretratiEdition";

    /**
     * Static, so every instance shares it and the most recently constructed helper's context wins;
     * onUpgrade reads it to find the app's files directory.
     */
    private static Context context;

    public ConfigurationDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Set before any connection is opened, because onUpgrade, which can run on the first open,
        // depends on it.
        ConfigurationDB.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onCreate run again from onUpgrade without failing on a table that
        // survived.
        String Query = "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITES + " ( " +
                " ID                    INTEGER        PRIMARY KEY AUTOINCREMENT, " +
                " article_id            TEXT, " +
                " issue                 TEXT, " +
                " issue_description     TEXT, " +
                " newspaper             TEXT, " +
                " newspaper_description TEXT, " +
                " edition               TEXT, " +
                " edition_description   TEXT, " +
                " version               TEXT, " +
                " path_image            TEXT, " +
                " text                  TEXT, " +
                " headline              TEXT, " +
                " subheading            TEXT, " +
                " subhead               TEXT, " +
                " signature             TEXT, " +
                " section_description   TEXT " +
                " );";
        // Favorites are later matched on article_id, newspaper, edition, issue and version
        // together, so those five columns act as the row's identity even though only ID is a key.
        db.execSQL(Query);

        // ID is the key that deleteDownloadedIssue and updateDownloadedIssueVersion use; there is
        // no uniqueness constraint on newspaper, edition and issue, so the same issue can be
        // inserted twice.
        Query = "CREATE TABLE IF NOT EXISTS " + TABLE_ISSUE + " ( " +
                " ID                    INTEGER        PRIMARY KEY AUTOINCREMENT, " +
                " cover_path            TEXT, " +
                " cover_path_low        TEXT, " +
                " newspaper             TEXT, " +
                " newspaper_description TEXT, " +
                " issue                 TEXT, " +
                " issue_description     TEXT, " +
                " edition               TEXT, " +
                " edition_description   TEXT, " +
                " version               TEXT " +
                " );";
        db.execSQL(Query);

        // Bookmarks are looked up by newspaper, edition and issue; page is stored as text.
        Query = "CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARK + " ( " +
                " ID        INTEGER        PRIMARY KEY AUTOINCREMENT, " +
                " newspaper TEXT, " +
                " edition   TEXT, " +
                " issue     TEXT, " +
                " page      TEXT " +
                " );";
        db.execSQL(Query);
        DSLog.e(TAG, "CREATED TABLES: bookmark - downloaded_issues - favorites - arretratiHeader - arretratiEdition");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops all tables, so bookmarks, favorites and downloaded-issue rows
        // are all lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ISSUE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARRETRATI_HEADER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARRETRATI_EDITION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CANCELLAZIONE);

        // The on-disk issue folder is wiped only when upgrading from version 5; from 4 to 6, for
        // example, the tables are dropped but the files under issues/ stay.
        if (oldVersion == 5) {
            // !!!ATTENZIONE ora che faccio il delete di tutto bisogna anche cancellare i file in locale
            String folder = ConfigurationDB.context.getFilesDir().toString() + "/issues/";
            File realFolder = new File(folder);
            if(realFolder.exists())
                FileUtilities.deleteFileOrFolder(realFolder);
        }
        // Recreates the empty tables on the same connection the framework passed in.
        onCreate(db);
    }

//------------------------------------------------------------------------------------------------
// Downloaded Issues
//------------------------------------------------------------------------------------------------

    public boolean deleteDownloadedIssue(IssueUtilities iu) {
        // The bookmark is found with the issue's newspaper, issue and edition; loadBookmark
        // returns only the first matching row, so at most one bookmark is removed per call.
        BookmarkUtilities bookUtility = loadBookmark(iu.getNewspaper(), iu.getIssue(), iu.getEdition());
        if (bookUtility != null)
            deleteBookmark(bookUtility);

        // loadBookmark and deleteBookmark each close the database, so this call reopens a
        // connection for the delete.
        SQLiteDatabase database = this.getWritableDatabase();
        // Deletes by ID only; if no row has that ID nothing is removed.
        database.execSQL("DELETE FROM " + TABLE_ISSUE + " WHERE ID = ?", new Object[]{iu.getID()});
        DSLog.d(TAG, "deleteDownloadedIssue: " + iu);
        // Returns true in every case, including when no row matched.
        return true;
    }

    /**
     * Stores iu's version on its row, found by ID.
     */
    public void updateDownloadedIssueVersion(IssueUtilities iu) {
        // If no row has iu's ID the update changes nothing and no error is reported.
        this.getWritableDatabase().execSQL("UPDATE " + TABLE_ISSUE + " SET version = ? WHERE ID = ?", new Object[]{iu.getVersion(), iu.getID()});
    }

    public LinkedList<Newspaper> getNewspapers(Context c) {
        LinkedList<Newspaper> papers = new LinkedList<>();

        String query = "SELECT "
                + "newspaper, newspaper_description FROM "
                + TABLE_ISSUE
                + " GROUP BY newspaper, newspaper_description ORDER BY"
                + " CASE WHEN newspaper = '" + c.getString(R.string.testata_principale) + "' THEN 1 ELSE 0 END DESC";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor objCur = database.rawQuery(query, null);

        if (objCur != null && objCur.moveToFirst()) {
            do {
                Newspaper paper = new Newspaper();
                paper.setNewspaper(objCur.getString(objCur.getColumnIndex("newspaper")));
                paper.setNewspaper_description(objCur.getString(objCur.getColumnIndex("newspaper_description")));

                // getEditions attaches the newspaper's editions that have issues and returns how
                // many edition groups it saw; a newspaper is kept only when that count is above
                // zero.
                if (getEditions(paper) > 0) {
                    // GROUP BY uses both newspaper and description, so one newspaper code with two
                    // different descriptions yields two rows; this scan keeps only the first one
                    // met. With ("X","Alpha") then ("X","Alfa"), only "Alpha" is added.
                    boolean flag = false;
                    for (Newspaper newspaper : papers) {
                        if (newspaper.getNewspaper().equals(paper.getNewspaper()))
                            flag = true;
                    }
                    if (!flag)
                        papers.add(paper);
                }
            } while (objCur.moveToNext());
        }
        if (objCur != null)
            objCur.close();
        // Closed after the loop, since getEditions and getDownloadedIssues open and close their
        // own connections inside it.
        database.close();
        return papers;
    }

    /**
     * Fills paper in place with Edition objects as well as returning a count, so callers must pass
     * the Newspaper they mean to keep.
     */
    public int getEditions(Newspaper paper) {
        String query = "SELECT edition, edition_description FROM "
                + TABLE_ISSUE
                + " WHERE newspaper = ?"
                + " GROUP BY edition, edition_description ORDER BY edition";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor objCur = db.rawQuery(query, new String[]{paper.getNewspaper()});
        // Counts every edition group returned, including groups whose issue list comes back empty
        // and is therefore not attached to paper.
        int i = 0;
        if (objCur != null && objCur.moveToFirst()) {
            do {
                Edition edition = new Edition();
                edition.setNewspaper(paper.getNewspaper());
                edition.setEdition(objCur.getString(objCur.getColumnIndex("edition")));
                edition.setEditionDescription(objCur.getString(objCur.getColumnIndex("edition_description")));

                LinkedList<IssueUtilities> issues = getDownloadedIssues(paper, edition);
                // Only editions with at least one downloaded issue are added to the newspaper, so
                // empty editions never reach the result tree.
                if(issues.size() > 0){
                    edition.setIssues(issues);
                    paper.addEdition(edition);
                }
                i++;
            } while (objCur.moveToNext());
        }
        objCur.close();
        db.close();
        return i;
    }

    /**
     * Issues come back newest first by comparing the issue column as text: "9" sorts before "10"
     * in descending order because the comparison is character by character.
     */
    public LinkedList<IssueUtilities> getDownloadedIssues(Newspaper paper, Edition edition) {
        LinkedList<IssueUtilities> issues = new LinkedList<>();
        String query = "SELECT * FROM "
                + TABLE_ISSUE
                + " WHERE newspaper = ? AND edition = ?"
                + " ORDER BY issue DESC";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor objCur = database.rawQuery(query, new String[]{paper.getNewspaper(), edition.getEdition()});

        // An empty result leaves the list empty rather than returning null.
        if (objCur != null && objCur.moveToFirst()) {
            do {
                IssueUtilities issueUtilities = fillDownloadedIssue(objCur);
                DSLog.d(TAG, "getDownloadedIssue: " + issueUtilities);
                issues.add(issueUtilities);
            } while (objCur.moveToNext());
        }
        objCur.close();
        database.close();
        return issues;
    }

    /**
     * Returns the first row matching all three keys, or null when none exists; duplicate rows are
     * not detected.
     */
    public IssueUtilities getDownloadedIssue(String newspaper, String issue, String edition) {
        IssueUtilities iu = null;
        String query = "SELECT * FROM "
                + TABLE_ISSUE
                + " WHERE newspaper = ? AND issue = ? AND edition = ?";
        SQLiteDatabase database = this.getReadableDatabase();
        // Unlike getNewspapers, the filter values are passed as bind arguments rather than spliced
        // into the SQL text.
        Cursor objCur = database.rawQuery(query, new String[]{newspaper, issue, edition});

        if (objCur != null && objCur.moveToFirst()) {
            iu = fillDownloadedIssue(objCur);
        }
        objCur.close();
        database.close();
        DSLog.d(TAG, "getDownloadedIssue: " + iu);
        return iu;
    }

    /**
     * ID is not supplied, so SQLite assigns it; the new ID is not written back into iu, so iu
     * cannot be updated or deleted by ID until it is reloaded.
     */
    public boolean insertDownloadedIssue(IssueUtilities iu) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues itemValues = new ContentValues();
        itemValues.put("cover_path_low", iu.getCoverLow());
        itemValues.put("cover_path", iu.getCoverHigh());
        itemValues.put("newspaper", iu.getNewspaper());
        itemValues.put("newspaper_description", iu.getNewspaper_description());
        itemValues.put("edition", iu.getEdition());
        itemValues.put("edition_description", iu.getEdition_description());
        itemValues.put("issue", iu.getIssue());
        itemValues.put("issue_description", iu.getIssueDescription());
        itemValues.put("version", iu.getVersion());
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the result is
        // ignored, so this method returns true either way.
        db.insert(TABLE_ISSUE, null, itemValues);
        db.close();
        DSLog.d(TAG, "insertDownloadedIssue: " + iu);
        return true;
    }


    /**
     * Reads every column by name, so it needs a cursor from a SELECT * on the issues table that is
     * already positioned on a row.
     */
    private IssueUtilities fillDownloadedIssue(Cursor objCur) {
        IssueUtilities iu = new IssueUtilities();
        iu.setID(objCur.getInt(objCur.getColumnIndex("ID")));
        iu.setNewspaper(objCur.getString(objCur.getColumnIndex("newspaper")));
        iu.setNewspaper_description(objCur.getString(objCur.getColumnIndex("newspaper_description")));
        iu.setEdition(objCur.getString(objCur.getColumnIndex("edition")));
        iu.setEdition_description(objCur.getString(objCur.getColumnIndex("edition_description")));
        iu.setIssue(objCur.getString(objCur.getColumnIndex("issue")));
        iu.setIssueDescription(objCur.getString(objCur.getColumnIndex("issue_description")));
        iu.setVersion(objCur.getString(objCur.getColumnIndex("version")));
        iu.setCoverHigh(objCur.getString(objCur.getColumnIndex("cover_path")));
        iu.setCoverLow(objCur.getString(objCur.getColumnIndex("cover_path_low")));
        return iu;
    }


//------------------------------------------------------------------------------------------------
// Bookmark
//------------------------------------------------------------------------------------------------

    public boolean deleteBookmark(BookmarkUtilities bu) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            // The integer ID is passed as a string; SQLite's type affinity on the INTEGER key
            // still makes the comparison match.
            database.execSQL("DELETE FROM " + TABLE_BOOKMARK + " WHERE ID = ?", new String[]{String.valueOf(bu.getID())});
        } catch (Exception e) {
            // Any SQL error turns into false, while the finally block still closes the connection.
            return false;
        } finally {
            database.close();
        }
        return true;
    }

    /**
     * Takes newspaper, issue, edition in that order, which is not the column order used by the
     * query's WHERE clause; callers must follow the parameter order.
     */
    public BookmarkUtilities loadBookmark(String newspaper, String issueNumber, String editionNumber) {
        BookmarkUtilities bookmarkUtilities = null;
        String query = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE newspaper = ? AND issue = ? AND edition = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor objCur = db.rawQuery(query, new String[]{newspaper, issueNumber, editionNumber});
        // Only the first matching row is read, and null is returned when there is none.
        if (objCur != null && objCur.moveToFirst()) {
            bookmarkUtilities = new BookmarkUtilities();
            bookmarkUtilities.setEdition(objCur.getString(objCur.getColumnIndex("edition")));
            bookmarkUtilities.setPage(objCur.getString(objCur.getColumnIndex("page")));
            bookmarkUtilities.setNewspaper(objCur.getString(objCur.getColumnIndex("newspaper")));
            bookmarkUtilities.setIssue(objCur.getString(objCur.getColumnIndex("issue")));
            bookmarkUtilities.setID(objCur.getInt(objCur.getColumnIndex("ID")));
        }
        objCur.close();
        db.close();
        DSLog.d(TAG, "Loaded: " + bookmarkUtilities);
        return bookmarkUtilities;
    }


    public BookmarkUtilities insertBookmark(BookmarkUtilities bu) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues itemValues = new ContentValues();

        itemValues.put("newspaper", bu.getNewspaper());
        itemValues.put("edition", bu.getEdition());
        itemValues.put("issue", bu.getIssue());
        itemValues.put("page", bu.getPage());

        // insert returns the new row ID, or -1 on failure, and it is cast to int and stored on bu
        // so deleteBookmark can target that row later; after a failure the ID is -1.
        long newID = db.insert(TABLE_BOOKMARK, null, itemValues);
        bu.setID((int) newID);
        db.close();
        DSLog.d(TAG, "insertBookmark: newspaper: " + bu.getNewspaper() + " edition: " + bu.getEdition() + " issue: " + bu.getIssue() + " page: " + bu.getPage());
        return bu;
    }

//------------------------------------------------------------------------------------------------
// Favorites
//------------------------------------------------------------------------------------------------

    public boolean insertFavorite(FavoriteUtilities favoriteUtilities) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues itemValues = new ContentValues();
        itemValues.put("section_description", favoriteUtilities.getSectionDescription());
        itemValues.put("newspaper", favoriteUtilities.getNewspaper());
        itemValues.put("newspaper_description", favoriteUtilities.getNewspaper_description());
        itemValues.put("edition", favoriteUtilities.getEdition());
        itemValues.put("edition_description", favoriteUtilities.getEdition_description());
        itemValues.put("issue", favoriteUtilities.getIssue());
        itemValues.put("issue_description", favoriteUtilities.getIssue_description());
        itemValues.put("version", favoriteUtilities.getVersion());
        itemValues.put("article_id", favoriteUtilities.getArticle_id());
        itemValues.put("text", favoriteUtilities.getText());
        itemValues.put("headline", favoriteUtilities.getHeadline());
        itemValues.put("subheading", favoriteUtilities.getSubheading());
        itemValues.put("subhead", favoriteUtilities.getSubhead());
        itemValues.put("path_image", favoriteUtilities.getPathImage());
        itemValues.put("signature", favoriteUtilities.getSignature());
        // No uniqueness check, so inserting the same article twice creates two rows;
        // deleteFavorite would then remove both, since it matches on field values rather than ID.
        db.insert(TABLE_FAVORITES, null, itemValues);
        db.close();
        DSLog.d(TAG, "insertFavorite: " + favoriteUtilities);
        return true;
    }

    public boolean deleteFavorite(FavoriteUtilities favoriteUtilities) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Deletes every row whose five identifying fields all match; a row stored with NULL in
            // any of them is never matched by SQL equality.
            db.execSQL("DELETE FROM " + TABLE_FAVORITES + " WHERE article_id = ? AND newspaper = ? AND edition = ? AND issue = ? AND version = ?",
                    new String[]{String.valueOf(favoriteUtilities.getArticle_id()), favoriteUtilities.getNewspaper(), favoriteUtilities.getEdition(), favoriteUtilities.getIssue(), favoriteUtilities.getVersion()});
        } catch (Exception e) {
            // SQL errors become false; the finally block closes the connection on both paths.
            return false;
        } finally {
            db.close();
        }
        return true;
    }

    public LinkedList<FavoriteUtilities> loadFavorites(String newspaper, String edition, String issue) {
        LinkedList<FavoriteUtilities> favorites = new LinkedList<>();

        // Every returned row has the same issue value, so ORDER BY issue leaves their relative
        // order up to SQLite.
        String query = "SELECT * FROM " + TABLE_FAVORITES
                + " WHERE newspaper = ? AND edition = ? AND issue = ?"
                + " ORDER BY issue DESC";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor objCur = db.rawQuery(query, new String[]{newspaper, edition, issue});
        if (objCur != null && objCur.moveToFirst()) {
            do {
                FavoriteUtilities favoriteUtilities = new FavoriteUtilities();
                favoriteUtilities.setArticle_id(objCur.getString(objCur.getColumnIndex("article_id")));
                favoriteUtilities.setNewspaper(objCur.getString(objCur.getColumnIndex("newspaper")));
                favoriteUtilities.setNewspaper_description(objCur.getString(objCur.getColumnIndex("newspaper_description")));
                favoriteUtilities.setEdition(objCur.getString(objCur.getColumnIndex("edition")));
                favoriteUtilities.setEdition_description(objCur.getString(objCur.getColumnIndex("edition_description")));
                favoriteUtilities.setIssue(objCur.getString(objCur.getColumnIndex("issue")));
                favoriteUtilities.setIssue_description(objCur.getString(objCur.getColumnIndex("issue_description")));
                favoriteUtilities.setVersion(objCur.getString(objCur.getColumnIndex("version")));
                favoriteUtilities.setPathImage(objCur.getString(objCur.getColumnIndex("path_image")));
                favoriteUtilities.setText(objCur.getString(objCur.getColumnIndex("text")));
                favoriteUtilities.setHeadline(objCur.getString(objCur.getColumnIndex("headline")));
                favoriteUtilities.setSubheading(objCur.getString(objCur.getColumnIndex("subheading")));
                favoriteUtilities.setSignature(objCur.getString(objCur.getColumnIndex("signature")));
                favoriteUtilities.setSectionDescription(objCur.getString(objCur.getColumnIndex("section_description")));
                // Marks each loaded favorite as stored, which lets callers tell archived items
                // from ones built elsewhere.
                favoriteUtilities.setInArchive(true);

                favorites.add(favoriteUtilities);
            } while (objCur.moveToNext());
        }
        db.close();
        objCur.close();
        return favorites;
    }

    /**
     * Same row mapping as loadFavorites but over the whole table, sorted by the issue text across
     * all newspapers and editions.
     */
    public LinkedList<FavoriteUtilities> loadAllFavorites() {
        LinkedList<FavoriteUtilities> favorites = new LinkedList<>();

        String query = "SELECT * FROM "
                + TABLE_FAVORITES
                + " ORDER BY issue DESC";

        SQLiteDatabase db = this.getReadableDatabase();

        // An empty argument array is passed because the query has no placeholders.
        Cursor objCur =db.rawQuery(query, new String[]{});
        if (objCur != null && objCur.moveToFirst()) {
            do {
                FavoriteUtilities favoriteUtilities = new FavoriteUtilities();
                favoriteUtilities.setArticle_id(objCur.getString(objCur.getColumnIndex("article_id")));
                favoriteUtilities.setNewspaper(objCur.getString(objCur.getColumnIndex("newspaper")));
                favoriteUtilities.setNewspaper_description(objCur.getString(objCur.getColumnIndex("newspaper_description")));
                favoriteUtilities.setEdition(objCur.getString(objCur.getColumnIndex("edition")));
                favoriteUtilities.setEdition_description(objCur.getString(objCur.getColumnIndex("edition_description")));
                favoriteUtilities.setIssue(objCur.getString(objCur.getColumnIndex("issue")));
                favoriteUtilities.setIssue_description(objCur.getString(objCur.getColumnIndex("issue_description")));
                favoriteUtilities.setVersion(objCur.getString(objCur.getColumnIndex("version")));
                favoriteUtilities.setPathImage(objCur.getString(objCur.getColumnIndex("path_image")));
                favoriteUtilities.setText(objCur.getString(objCur.getColumnIndex("text")));
                favoriteUtilities.setHeadline(objCur.getString(objCur.getColumnIndex("headline")));
                favoriteUtilities.setSubheading(objCur.getString(objCur.getColumnIndex("subheading")));
                favoriteUtilities.setSignature(objCur.getString(objCur.getColumnIndex("signature")));
                favoriteUtilities.setSectionDescription(objCur.getString(objCur.getColumnIndex("section_description")));
                favoriteUtilities.setInArchive(true);
                favorites.add(favoriteUtilities);
            } while (objCur.moveToNext());
        }
        db.close();
        objCur.close();
        return favorites;
    }

    /**
     * Existence test on the same five fields deleteFavorite uses; true means at least one matching
     * row exists.
     */
    public boolean isFavoriteInArchive(FavoriteUtilities favoriteUtilities) {
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            // Android rejects a null selection argument with an IllegalArgumentException, so a
            // favorite with any null identifying field lands in the catch block and yields false.
            Cursor cursor = database.rawQuery("SELECT ID FROM " + TABLE_FAVORITES + " WHERE article_id = ? AND newspaper = ? AND edition = ? AND issue = ? AND version = ?",
                    new String[]{favoriteUtilities.getArticle_id(), favoriteUtilities.getNewspaper(), favoriteUtilities.getEdition(), favoriteUtilities.getIssue(), favoriteUtilities.getVersion()});
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return true;
            }
            database.close();
            if(cursor != null)
                cursor.close();
            return false;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
