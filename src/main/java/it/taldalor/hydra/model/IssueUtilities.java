/*
 * A serializable bean for one issue. It holds the newspaper and edition with their descriptions,
 * the issue and its description, a version, two cover strings, an int page and a visible flag.
 */
package it.taldalor.hydra.model;

import java.io.Serializable;

public class IssueUtilities implements Serializable {
    private int ID;
    private String newspaper;
    private String newspaper_description;
    private String edition;
    private String edition_description;
    private String issue;
    private String issueDescription;
    private String version;
    private String coverHigh;
    private String coverLow;
    private int page;
    /**
     * Read through isVisible; this class has no setter for it, so it keeps the value it was built
     * with, false by default.
     */
    private boolean visible;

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

    public String getNewspaper_description() {
        return newspaper_description;
    }

    public void setNewspaper_description(String newspaper_description) {
        this.newspaper_description = newspaper_description;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getEdition_description() {
        return edition_description;
    }

    public void setEdition_description(String edition_description) {
        this.edition_description = edition_description;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getIssueDescription() {
        return issueDescription;
    }

    public void setIssueDescription(String issueDescription) {
        this.issueDescription = issueDescription;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCoverHigh() {
        return coverHigh;
    }

    public void setCoverHigh(String coverHigh) {
        this.coverHigh = coverHigh;
    }

    public String getCoverLow() {
        return coverLow;
    }

    public void setCoverLow(String coverLow) {
        this.coverLow = coverLow;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        // Leaves out the newspaper, edition and issue descriptions, coverLow and visible, so two
        // issues that differ only in these print alike.
        return "IssueUtilities{ID=" + ID + ", newspaper=" + newspaper + ", edition=" + edition + ", issue=" + issue
                + ", version=" + version + ", coverHigh=" + coverHigh + ", page=" + page + "}";
    }
}
