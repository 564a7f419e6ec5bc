package com.drateza.comic;

import com.drateza.comic.model.Tag;

import java.util.List;

/**
 * Process-wide values and settings.
 */
public class Constant {
    /** Tags for the advanced search, loaded from the API or restored from the preferences. */
    public static List<Tag> tags;
    /** Set from every feature page load. */
    public static boolean enableReward;

    /**
     * The comic API server. Retrofit resolves the interface's relative paths against this; it
     * must end with "/".
     */
    public static final class Api {
        public static String API_BASE_URL = "http://localhost:8080/";
    }

    /**
     * The video search API (YouTube Data API v3 client).
     */
    public static final class YoutubeApi {
        /** A placeholder key. */
        public static String KEY = "YOUTUBE_API_KEY_PLACEHOLDER";
        /** The client's root URL; must end with "/". */
        public static String ROOT_URL = "http://localhost:8080/";
    }
}
