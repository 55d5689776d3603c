/*
 * A plain bean for a saved page: an int ID, then the newspaper, edition, issue and page as
 * strings. It has getters, setters and a toString that lists every field.
 */
package it.taldalor.hydra.model;

public class BookmarkUtilities {
    private int ID;
    private String newspaper;
    private String edition;
    private String issue;
    /**
     * page is a String here, while IssueUtilities keeps its page as an int.
     */
    private String page;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    @Override
    public String toString() {
        return "BookmarkUtilities{ID=" + ID + ", newspaper=" + newspaper + ", edition=" + edition + ", issue=" + issue
                + ", page=" + page + "}";
    }
}
