package com.drateza.comic.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The home feed.
 */
public class FeaturePage {
    public boolean enableReward;
    /** A URL to open when non-empty. */
    public String notification;
    /** Store URL. */
    public String store;
    /** Supported languages: code to display name. */
    public Map<String, String> languages;
    /** Subjects shown in the header strip. */
    public ArrayList<Subject> header;
    public List<Subject> subjects;
    /** Subjects holding ads; may be null. */
    public List<Subject> adSubjects;
}
