package com.drateza.comic.model;

/**
 * A category; a tap opens its query in MoreActivity, or actionUrl in the browser when set.
 */
public class Category {
    public String name;
    public String cover;
    public String query;
    public String actionUrl;
}
