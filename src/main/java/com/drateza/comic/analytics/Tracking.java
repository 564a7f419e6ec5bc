/*
 * Holds the string constants used with EventTracker: display-style event names in Events and
 * property keys in Properties. The values are the literal strings the trackers receive, so
 * changing one changes what is reported. Event names contain spaces and capitals. On the fallback
 * path EventTracker lowercases them and replaces spaces with underscores, while property keys only
 * have spaces replaced.
 */
package com.drateza.comic.analytics;

public class Tracking {
    /**
     * Each value is the human-readable event name. On the fallback path "Like our FB Page" is sent
     * as "like_our_fb_page", so two names that differ only in case or spaces would arrive as the
     * same name there.
     */
    public static class Events {
        public static final String FAVORITE_MANGA = "Favorite Manga";
        public static final String READING_MODE_CHANGED = "Reading Mode Changed";
        public static final String LOCAL_STORAGE = "Local Storage";
        public static final String PUSH_OPENED = "Push Opened";
        public static final String PUSH_OPENED_IN_APP = "Push Opened In App";
        public static final String PUSH_OPENED_DETAIL = "Push Opened Detail";
        public static final String DEFERRED_DEEP_LINK_OPENED = "Deferred Deep Link Opened";
        public static final String DEEP_LINK_OPENED = "Deep Link Opened";
        /**
         * The value is only "Portrait", with no orientation prefix, so it is distinct from
         * "Orientation Changed".
         */
        public static final String ORIENTATION_PORTRAIT = "Portrait";
        public static final String ORIENTATION_LANDSCAPE = "Landscape";
        public static final String READING_DIRECTION_CHANGED = "Reading Direction Changed";
        public static final String SUBSCRIBE = "Subscribe";
        public static final String CHAPTER_LOADED = "Chapter Loaded";
        public static final String LATEST_UPDATES = "Latest Updates";
        public static final String DOWNLOAD_MANGA = "Download Manga";
        public static final String VIEW_VIDEOS = "View Videos";
        public static final String VIEW_CHAPTERS = "View Chapters";
        public static final String HISTORY = "History";
        public static final String FAVOURITES = "Favourites";
        public static final String EXIT_CHAPTER = "Exit Chapter";
        public static final String EXIT_MANGA = "Exit Manga";
        public static final String SELECT_CHAPTER = "Select Chapter";
        public static final String SWITCH_SOURCE = "Switch Source";
        public static final String BACKUP = "Backup";
        public static final String CATEGORY = "Category";
        public static final String SELECT_CATEGORY = "Select Category";
        public static final String SORT = "Sort";
        public static final String SORT_DISPLAY = "Sort Display";
        public static final String RECOMMENDATIONS = "Recommendations";
        public static final String ORIENTATION_CHANGED = "Orientation Changed";
        public static final String LIKE_FB_PAGE = "Like our FB Page";
        public static final String VISIT_WEBSITE = "Visit our Website";
        public static final String NAVIGATION = "Navigation";
        public static final String SELECT_MANGA = "Select Manga";
        public static final String SEARCH = "Search";
        public static final String REPORT_MANGA = "Report Manga";
        public static final String SHARE = "Share";
        public static final String SETTINGS = "Settings";
        public static final String CHANGING_STORAGE_PATH = "Changing Storage Path";
        public static final String CHANGING_STORAGE_PATH_DONE = "Changing Storage Path Done";
        public static final String CHANGING_STORAGE_PATH_FAILED = "Changing Storage Path Failed";
        public static final String FAV_MANGA_PROMPT = "Favorite Manga Prompt";
        public static final String FAV_MANGA_PROMPT_ACCEPTED = "Favorite Manga Prompt Accepted";
        public static final String FAV_MANGA_PROMPT_DECLINED = "Favorite Manga Prompt Declined";
        /**
         * Passed through as written. The fallback path turns it into
         * "syncing_favorites_to_firestore".
         */
        public static final String SYNCING_FAVORITES_TO_FIRESTORE = "Syncing Favorites To Firestore";
        public static final String FAV_MANGA_PROMPT_DECLINED_PERMANENTLY = "Favorite Manga Prompt Declined Permanently";
        public static final String LOCATION_PERMISSION_GRANTED = "Location Permission Granted";
        public static final String LOCATION_PERMISSION_DENIED = "Location Permission Denied";

    }
    /**
     * Keys are already lowercase with underscores, so the space replacement in
     * EventTracker.buildBundle leaves them unchanged.
     */
    public static class Properties {
        /**
         * The Comic overloads of EventTracker fill this with comic.name.
         */
        public static final String FEED_NAME = "feed_name";
        public static final String OBJECT_TYPE = "object_type";
        /**
         * The Comic overloads fill this with comic.source.
         */
        public static final String EXTRA_2 = "extra_2";
        public static final String EXTRA = "extra";
        /**
         * Carries a serialized JSON object as one string value, such as {"tags":"[x, y]"}.
         * trackExtraJson also packs all of its pairs here.
         */
        public static final String EXTRA_JSON = "extra_json";
    }
}
