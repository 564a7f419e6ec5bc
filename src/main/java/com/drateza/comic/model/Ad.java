package com.drateza.comic.model;

/**
 * A house ad; a tap opens trackUrl.
 */
public class Ad {
    public String title;
    public String cover;
    public String trackUrl;
}
