package com.drateza.comic.model;

import java.util.List;

/**
 * One page of a paged comic list.
 */
public class ComicPage {
    public List<Comic> entries;
    /** Ads to mix into the list; may be null. */
    public List<Ad> ads;
    /** 1-based. */
    public int currentPage;
    public int totalPage;
}
