package com.drateza.comic.model;

import java.util.List;

/**
 * A row of the home feed: a named group of comics (or of ads, in FeaturePage.adSubjects).
 */
public class Subject {
    public String name;
    public String cover;
    /** Where an ad subject goes in the feed. */
    public int index;
    /** The query MoreActivity opens for "more", e.g. "comics?q[tags_name_in][]=Action". */
    public String query;
    /** When set, "more" (or a header tap) opens this URL instead. */
    public String actionUrl;
    /** Label of the "more" button; the default label when empty. */
    public String callToAction;
    public List<Comic> comics;
    public List<Ad> ads;
}
