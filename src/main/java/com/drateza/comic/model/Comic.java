package com.drateza.comic.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A comic as the API sends it (JSON keys are the field names). It travels between screens as the
 * serialized "Comic" extra, so everything it holds is Serializable.
 */
public class Comic implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Local row id when the comic was built from a stored favorite; null otherwise. */
    public Long pkId;
    public int comicId;
    public String name;
    public String cover;
    public String author;
    public String description;
    public String status;
    public String genre;
    public String[] tags;
    public float ratings;
    /** Last update time in milliseconds, 0 when unknown. */
    public long updateAt;
    public int hot;
    /** Name of the source (site) this copy of the comic comes from. */
    public String source;
    public String trackUrl;
    /** When set, tapping the comic opens this URL instead of the detail screen. */
    public String actionUrl;
    /** Null until the detail has loaded. */
    public ArrayList<Chapter> chapters;
    /** The same comic on every source, this one included. */
    public List<Comic> mirrors;

    /**
     * Position in chapters of the chapter whose index is the given one, or -1 when none is.
     */
    public int positionOfIndex(int index) {
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).index == index) {
                    return i;
                }
            }
        }
        return -1;
    }
}
