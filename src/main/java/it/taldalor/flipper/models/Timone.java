/*
 * parse reads the issue JSON with optString, optInt and the opt array getters, so absent fields
 * become empty strings, 0 or empty lists instead of errors. The path getters build the local
 * layout filesDir/issues/newspaper/issue/edition/ with a version subfolder. These are the same
 * three levels RemoveOldFolders walks. Geometries and enrichments are not in the JSON: they start
 * empty and are replaced later through their setters, as Downloader does for enrichments. getPage
 * looks up by 0-based list index, while the geometry and enrichment getters use 1-based page
 * numbers.
 */
package it.taldalor.flipper.models;

import android.content.Context;

import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.flipper.models.geometry.GeometryElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The issue's index: identity, version, pages, sections and the names of its files. Remote files are
 * deployUrl + path + name; the cover and thumbnails live in the issue folder, the rest in its version folder.
 */
public class Timone {
    private String newspaper, newspaperDescription, edition, editionDescription, issue, issueDescription;
    private String version, path, cover, coverLow, sqlite;
    private final List<Page> pages = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private final List<String> images = new ArrayList<>();
    /**
     * Both are replaced wholesale by the setters; the empty initial values keep the getters
     * working before any set.
     */
    private Map<Integer, List<GeometryElement>> geometries = new HashMap<>();
    private List<Enrichment> enrichments = new ArrayList<>();

    /** A null or unreadable json gives an empty timone: no pages, empty names. */
    public static Timone parse(String json) {
        JSONObject o;
        try {
            // A null json is read as an empty object.
            o = new JSONObject(json == null ? "{}" : json);
        } catch (JSONException e) {
            // Malformed text also yields an empty object, so every string field below becomes
            // empty rather than null.
            o = new JSONObject();
        }
        Timone t = new Timone();
        t.newspaper = o.optString("newspaper");
        t.newspaperDescription = o.optString("newspaper_description");
        t.edition = o.optString("edition");
        t.editionDescription = o.optString("edition_description");
        t.issue = o.optString("issue");
        t.issueDescription = o.optString("issue_description");
        t.version = o.optString("version");
        t.path = o.optString("path");
        t.cover = o.optString("cover");
        t.coverLow = o.optString("cover_low");
        t.sqlite = o.optString("sqlite");
        JSONArray a = o.optJSONArray("pages");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            Page page = new Page();
            // The page number is kept as text; Favorite parses it to an int.
            page.pgnum = p.optString("pgnum");
            page.pdf = p.optString("pdf");
            page.thumb = p.optString("thumb");
            page.width = p.optInt("width");
            page.height = p.optInt("height");
            t.pages.add(page);
        }
        a = o.optJSONArray("sections");
        for (int i = 0; a != null && i < a.length(); i++) {
            Section s = new Section();
            s.title = a.optJSONObject(i).optString("title");
            s.page = a.optJSONObject(i).optInt("page");
            t.sections.add(s);
        }
        a = o.optJSONArray("images");
        // optString turns a missing entry into an empty string and a non-string one into its text.
        for (int i = 0; a != null && i < a.length(); i++) t.images.add(a.optString(i));
        return t;
    }

    public String getNewspaper() { return newspaper; }
    public String getNewspaperDescription() { return newspaperDescription; }
    public String getEdition() { return edition; }
    public String getEditionDescription() { return editionDescription; }
    public String getIssue() { return issue; }
    public String getIssueDescription() { return issueDescription; }
    public String getVersion() { return version; }
    public String getPath() { return path; }
    public String getCover() { return cover; }
    public String getCoverLow() { return coverLow; }
    public String getSqlite() { return sqlite; }
    public List<Page> getPages() { return pages; }
    public List<Section> getSections() { return sections; }
    public List<String> getImages() { return images; }

    public String getPathFolderTimone(Context context) {
        // For example, newspaper paper, issue n1 and edition ed give filesDir +
        // /issues/paper/n1/ed/. Issue comes before edition, matching the lookup order of
        // RemoveOldFolders.
        return context.getFilesDir() + "/issues/" + newspaper + "/" + issue + "/" + edition + "/";
    }

    public String getPathFolderVersion(Context context) {
        // With version v2 the version folder is .../paper/n1/ed/v2/, which holds the database, the
        // PDFs and the images.
        return getPathFolderTimone(context) + version + "/";
    }

    public String getPathSQLite(Context context) {
        return getPathFolderVersion(context) + sqlite;
    }

    public String getPathPdf(Context context, Page page) {
        return getPathFolderVersion(context) + page.pdf;
    }

    /**
     * This takes the folder as a string rather than a Context, so a caller without a Context, like
     * Downloader, can pass the folder it has.
     */
    public String getPathCover(String pathFolderTimone) {
        return pathFolderTimone + cover;
    }

    public String getPathCoverLow(String pathFolderTimone) {
        return pathFolderTimone + coverLow;
    }

    /** index is 0-based; null out of range. */
    public Page getPage(int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public void setGeometries(Map<Integer, List<GeometryElement>> geometries) {
        this.geometries = geometries;
    }

    /** Geometries of the 1-based page pgnum, never null. */
    public List<GeometryElement> getGeometries(int pgnum) {
        // pgnum is boxed to an Integer key, so getGeometries(3) finds the list stored under 3; an
        // absent page gives an empty immutable list.
        List<GeometryElement> list = geometries.get(pgnum);
        return list != null ? list : Collections.<GeometryElement>emptyList();
    }

    public void setEnrichments(List<Enrichment> enrichments) {
        this.enrichments = enrichments;
    }

    public List<Enrichment> getEnrichments(int pgnum) {
        List<Enrichment> list = new ArrayList<>();
        // A new list is built by a linear scan on each call. An enrichment without a page number
        // has page 0 and matches no 1-based page.
        for (Enrichment e : enrichments) if (e.page == pgnum) list.add(e);
        return list;
    }
}
