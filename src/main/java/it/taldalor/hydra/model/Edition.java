/*
 * A serializable bean for one edition of a newspaper, holding its description and its issues.
 */
package it.taldalor.hydra.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Edition implements Serializable {
    private String newspaper;
    private String edition;
    private String editionDescription;
    /**
     * Starts as an empty list, so getIssues is non-null unless setIssues stores null. The getter
     * returns the list itself, so changes made through it alter this edition.
     */
    private LinkedList<IssueUtilities> issues = new LinkedList<>();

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

    public String getEditionDescription() {
        return editionDescription;
    }

    public void setEditionDescription(String editionDescription) {
        this.editionDescription = editionDescription;
    }

    public LinkedList<IssueUtilities> getIssues() {
        return issues;
    }

    public void setIssues(LinkedList<IssueUtilities> issues) {
        this.issues = issues;
    }
}
