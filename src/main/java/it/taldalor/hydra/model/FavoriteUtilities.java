/*
 * A serializable record of one saved article: the newspaper, edition, issue, version and article
 * identifiers with their descriptions, the article's text pieces, signature, image path, page
 * number, section and an archive flag. Callers fill it through setters and read it back through
 * getters. The only derived value is getTemplateSubhead, which joins the subhead and the
 * subheading. A separate map holds raw article data as lists of strings keyed by integers.
 */
package it.taldalor.hydra.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class FavoriteUtilities implements Serializable {
    /**
     * Four distinct integer codes, 1 to 4, one for each kind of text field the class stores.
     */
    public static final int TEXT = 1;
    public static final int HEADLINE = 2;
    public static final int SUBHEADING = 3;
    public static final int SUBHEAD = 4;
    private String newspaper;
    private String newspaper_description;
    private String edition;
    private String edition_description;
    private String issue;
    private String issue_description;
    private String version;
    private String article_id;
    /**
     * Stays false until setInArchive is called.
     */
    private boolean inArchive = false;
    private String signature;
    private String pathImage;
    private String text;
    private String headline;
    private String subhead;
    private String subheading;
    /**
     * Zero until set, since no setter call has run.
     */
    private int page_number;
    private String sectionDescription;
    private int ID;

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

    public String getIssue_description() {
        return issue_description;
    }

    public void setIssue_description(String issue_description) {
        this.issue_description = issue_description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getArticle_id() {
        return article_id;
    }

    public void setArticle_id(String article_id) {
        this.article_id = article_id;
    }

    /** Mappa principale dei dati relativi all'articolo. */
    private HashMap<Integer, List<String>> articleRawData = new HashMap<>();

    /**
     * Returns the map itself rather than a copy, so a caller that adds or removes entries changes
     * this object's state.
     */
    public HashMap<Integer, List<String>> getArticleRawData() {
        return articleRawData;
    }

    /**
     * Replaces the reference outright; passing null makes getArticleRawData return null instead of
     * an empty map.
     */
    public void setArticleRawData(HashMap<Integer, List<String>> articleRawData) {
        this.articleRawData = articleRawData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPathImage() {
        return pathImage;
    }

    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getSubhead() {
        return subhead;
    }

    public void setSubhead(String subhead) {
        this.subhead = subhead;
    }

    public String getSubheading() {
        return subheading;
    }

    public void setSubheading(String subheading) {
        this.subheading = subheading;
    }

    public boolean isInArchive() {
        return inArchive;
    }

    public void setInArchive(boolean inArchive) {
        this.inArchive = inArchive;
    }

    public int getPage_number() {
        return page_number;
    }

    public void setPage_number(int page_number) {
        this.page_number = page_number;
    }

    public String getSectionDescription() {
        return sectionDescription;
    }

    public void setSectionDescription(String sectionDescription) {
        this.sectionDescription = sectionDescription;
    }

    /**
     * Built anew on each call by string concatenation, so a null field shows up as the text
     * "null"; for example subhead "A" and subheading "B" give "A</br>B".
     */
    public String getTemplateSubhead(){
        String temp = subhead + "</br>" + subheading;
        return temp;
    }

}
