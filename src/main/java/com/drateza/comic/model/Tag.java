package com.drateza.comic.model;

/**
 * A comic tag (the categories endpoint), used by the advanced search.
 */
public class Tag {
    public String name;
}
