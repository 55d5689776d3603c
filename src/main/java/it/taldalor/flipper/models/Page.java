package it.taldalor.flipper.models;

/** One printed page: its 1-based number, its PDF, its thumbnail and its size in geometry units. */
public class Page {
    public String pgnum;
    public String pdf;
    public String thumb;
    public int width;
    public int height;
}
