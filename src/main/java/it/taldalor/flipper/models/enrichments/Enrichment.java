package it.taldalor.flipper.models.enrichments;

import java.io.Serializable;
import java.util.ArrayList;

/** A gallery, video or link placed on a page, in geometry units. */
public class Enrichment implements Serializable {
    public int id;
    public int page;
    public String type_name;
    public String title;
    public String url;
    public ArrayList<String> images = new ArrayList<>();
    public int x;
    public int y;
    public int width;
    public int height;
}
