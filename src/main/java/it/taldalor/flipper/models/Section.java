package it.taldalor.flipper.models;

public class Section {
    public String title;
    /** 1-based page where the section starts. */
    public int page;
}
