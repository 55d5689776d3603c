package it.taldalor.flipper.models;

import java.util.HashMap;

/** One article of the issue database with its element contents by kind (headline, text, image...). */
public class ArticleRaw {
    public int id;
    public String article_ref;
    public String section;
    public HashMap<String, String> elements = new HashMap<>();
}
