package com.drateza.comic.model;

/**
 * A manga site offered on the source selection screen.
 */
public class Source {
    public String name;
    public float rating;
    /** Language code, e.g. "en". */
    public String language;
    public String url;

    public Source(String name, float rating, String language, String url) {
        this.name = name;
        this.rating = rating;
        this.language = language;
        this.url = url;
    }
}
