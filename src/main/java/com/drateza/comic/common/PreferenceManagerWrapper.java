/*
 * Provides one process-wide object over the app's default SharedPreferences, with typed getters
 * and setters for individual settings. Keys come from the nested Settings class, and each getter
 * supplies the value used when nothing is stored yet. Every read and write goes through a small
 * set of primitive helpers that lock on the instance. Writes commit synchronously before
 * returning. Several numeric settings (read orientation, screen orientation, screen side controls,
 * read mode) are kept as strings and parsed with Integer.parseInt on each read.
 */
package com.drateza.comic.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

public class PreferenceManagerWrapper {
    /**
     * volatile lets the double-checked creation in instance() publish a fully constructed object
     * to other threads.
     */
    private static volatile PreferenceManagerWrapper instance;
    /**
     * Codes for a screen-side touch action: 0 disables it, 1 moves forward, 2 moves backward.
     */
    public static final int DISABLE_TOUCH = 0;
    public static final int TOUCH_FORWARD = 1;
    public static final int TOUCH_BACKWARD = 2;

    public int getWallpaperSetTimes () {
        return this.getInt(Settings.WALLPAPER_SET_TIMES, 0);
    }

    /**
     * Reads and then writes in two separate locked calls. With nothing stored, the count becomes
     * 1, and a stored 3 becomes 4.
     */
    public void addWallpaperSetTimes () {
        int times = getWallpaperSetTimes() + 1;
        this.putInt(Settings.WALLPAPER_SET_TIMES, times);
    }

    public void setWallVideoPath (String path) {
        this.putString(Settings.WALL_VIDEO_PATH, path);
    }

    public String getWallVideoPath () {
        return this.getString(Settings.WALL_VIDEO_PATH, "");
    }

    public void setAuditing(boolean audit) {
        this.putBoolean(Settings.AUDITING, audit);
    }

    public boolean isAuditing() {
        // Reports true until setAuditing(false) is stored.
        return this.getBoolean(Settings.AUDITING, true);
    }

    public String getMangaStorage() {
        // Unlike most string getters here, this one returns null rather than "" when no path is
        // stored.
        return this.getString(Settings.PREF_STORAGE, null);
    }

    public void setStorage(String path) {
        this.putString(Settings.PREF_STORAGE, path);
    }

    public int launchTimes () {
        return this.getInt(Settings.LAUNCH_TIME, 0);
    }

    public void setLaunchTime (int times) {
        this.putInt(Settings.LAUNCH_TIME, times);
    }

    public boolean isLeadToComment () {
        return this.getBoolean(Settings.DEAL_LEAD_TO_COMMENT, false);
    }

    public void setLeadToComment (boolean lead) {
        this.putBoolean(Settings.DEAL_LEAD_TO_COMMENT, lead);
    }

    public boolean syncHistory() {
        return this.getBoolean(Settings.SYNC_HISTORY, true);
    }

    public void setSyncHistory(boolean sync) {
        this.putBoolean(Settings.SYNC_HISTORY, sync);
    }

    public void setSyncFavorite(boolean sync) {
        this.putBoolean(Settings.SYNC_FAVORITE, sync);
    }

    public boolean syncFavorite() {
        return this.getBoolean(Settings.SYNC_FAVORITE, true);
    }

    public void useFacebookAD(boolean use) {
        this.putBoolean(Settings.USE_FACEBOOK_AD, use);
    }

    public boolean isUseFacebookAD() {
        return this.getBoolean(Settings.USE_FACEBOOK_AD,true);
    }

    public void setSupportedLanguage(String supportLanguages) {
        this.putString(Settings.SUPPORTED_LANGUAGE, supportLanguages);
    }

    public String getSupportedLanguage() {
        return this.getString(Settings.SUPPORTED_LANGUAGE, "");
    }

    public static final String DEFAULT_PREFER_LANGUAGE = "auto";
    public String getPreferLanguage() {
        return this.getString(Settings.PREF_LANGUAGE, DEFAULT_PREFER_LANGUAGE);
    }

    public boolean isVoiceOn() {
        return this.getBoolean(Settings.KEY_OF_VOICE,true);
    }

    /**
     * Stores the inverse of its argument: keepSilence(true) writes false, so isVoiceOn() then
     * returns false. Voice is on by default.
     */
    public void keepSilence(boolean silence) {
        this.putBoolean(Settings.KEY_OF_VOICE, !silence);
    }

    public boolean enableShortCut() {
        // Reads false while nothing is stored under SHORT_CUT.
        return getBoolean(Settings.SHORT_CUT, false);
    }

    public boolean isFirstSetup () {
        // Reports true until firstSetup(false) is written.
        return this.getBoolean(Settings.IS_FIRST_SETUP, true);
    }

    public void firstSetup (boolean first) {
        this.putBoolean(Settings.IS_FIRST_SETUP, first);
    }

    /**
     * Backed by the same key that setAlreadyGuideShowcase writes, and false by default.
     */
    public boolean showcase () {
        return this.getBoolean(Settings.SHOWCASE, false);
    }

    public void setAlreadyGuideShowcase (boolean guided) {
        this.putBoolean(Settings.SHOWCASE, guided);
    }

    public void storeTags(String tags) {
        this.putString(Settings.COMIC_TAGS, tags);
    }

    public String getTags() {
        return this.getString(Settings.COMIC_TAGS,"");
    }

    public void setAgreeWithLegal (boolean agreed) {
        this.putBoolean(Settings.AGREE_WITH_LEGAL_DISCLAIMER, agreed);
    }

    public boolean agreeWithLegal () {
        return this.getBoolean(Settings.AGREE_WITH_LEGAL_DISCLAIMER, false);
    }

    public boolean sourceChoosed() {
        return this.getBoolean(Settings.SOURCE_CHOOSED, false);
    }

    public void setSourceChoosed(boolean choosed) {
        this.putBoolean(Settings.SOURCE_CHOOSED, choosed);
    }

    public void setAskAgainPrompt(boolean askAgain) {
        this.putBoolean(Settings.ASK_AGAIN_PROMPT, askAgain);
    }

    public boolean getAskAgainPrompt() {
        return this.getBoolean(Settings.ASK_AGAIN_PROMPT, true);
    }

    public void setShowLocationPrompt(boolean showLocationPrompt){
        this.putBoolean(Settings.LOCATION_PROMPT, showLocationPrompt);
    }

    public boolean shouldShowLocationPrompt(){
        return this.getBoolean(Settings.LOCATION_PROMPT,true);
    }

    public void setNeedsFavoriteSync(boolean needsFavoriteSync) {
        this.putBoolean(Settings.NEED_FAVORITES_SYNC, needsFavoriteSync);
    }

    public boolean getNeedsFavoriteSync() {
        // Defaults to true, so a sync is reported as needed until false is stored.
        return this.getBoolean(Settings.NEED_FAVORITES_SYNC,true);
    }

    /**
     * The strings are the names actually stored in SharedPreferences. Renaming a constant is
     * harmless, but changing its string makes previously saved values unreachable under the new
     * key.
     */
    public static final class Settings {
        public static String QUITE_RATE_GUIDE = "QUITE_RATE_GUIDE";

        /**
         * Stored under "LOCK_KEY", so the stored name differs from the constant's name.
         */
        public static String KEY = "LOCK_KEY";
        public static String READ_ORIENTATION = "READ_ORI";
        public static String READ_MODE ="READ_MODE";
        public static String LOAD_NEXT = "LOAD_NEXT";
        public static String LOAD_PRE = "LOAD_PRE";
        public static String LEAD_RATING ="LEAD_RATING";
        public static String SHOW_PAGE_MARGIN = "USE_MARGIN";
        public static String CROP_BIG_IMG = "CROP_BIG_IMG";
        public static String SCREEN_ORIENTATION = "SCREEN_ORI";
        public static String VOLUME_KEY = "VOlUME_KEY";
        public static String SCREEN_LEFT = "SCREEN_LEFT";
        public static String SCREEN_RIGHT = "SCREEN_RIGHT";
        public static String GUIDED = "GUIDED";
        public static String GUIDE_TO_SWITCH_SOURCE = "GUIDE_TO_SWITCH_SOURCE_V2";
        public static String AD_BLOCK_CODE = "BC_CODE";
        public static String CUSTOM_HEAD = "CUSTOM_HEAD";

        public static String WALL_VIDEO_PATH = "WALL_VIDEO_PATH";

        public static String KEY_OF_VOICE = "KEY_OF_VOICE";
        public static String PREF_HIDE_PATH = "PREF_HIDE_PATH";
        public static String SHORT_CUT = "SHORT_CUT";

        public static String IS_FIRST_SETUP = "IS_FIRST_SETUP";
        public static String SHOWCASE = "SHOWCASE";

        /**
         * Package-private, so only code in com.drateza.comic.common can refer to it directly.
         */
        static String NEED_FAVORITES_SYNC = "NEED_FAVORITES_SYNC";

        public static String COMIC_TAGS = "COMIC_TAGS";
        public static String AGREE_WITH_LEGAL_DISCLAIMER = "AGREE_WITH_LEGAL_DISCLAIMER";
        public static String SOURCE_CHOOSED = "SOURCE_CHOOSED";
        public static String ASK_AGAIN_PROMPT = "ASK_AGAIN_PROMPT";
        public static String LOCATION_PROMPT = "LOCATION_PROMPT";

        public static String WALLPAPER_SET_TIMES = "WALLPAPER_SET_TIMES";

        public static final String THEME_COLOR = "THEME_COLOR";
        /**
         * Existing values live under this exact string, so it must stay as written to read them
         * back.
         */
        public static final String PREF_STORAGE = "PREF_STORATE";
        /**
         * LAUNCH_TIME and LAUNCH_TIMES are separate keys. launchTimes() and setLaunchTime() use
         * only LAUNCH_TIME.
         */
        public static final String LAUNCH_TIME = "LAUNCH_TIME";
        public static final String DEAL_LEAD_TO_COMMENT = "DEAL_LEAD_TO_COMMENT";
        public static final String SYNC_HISTORY = "SYNC_HISTORY";
        public static final String SYNC_FAVORITE = "SYNC_FAVORITE";
        public static final String USE_FACEBOOK_AD = "USE_FACEBOOK_AD";
        public static final String SUPPORTED_LANGUAGE = "SUPPORTED_LANGUAGE";

        public static final String PREF_LANGUAGE = "PREF_LANGUAGE";
        public static final String AUDITING = "AUDITING";
        public static final String AUDIT = "AUDIT";
        public static final String STORE = "STORE";


        public static final String STATIC_TOKEN = "STATIC_TOKEN";
        public static String LAUNCH_TIMES = "LAUNCH_TIMES";
    }

    public void setToken(String token) {
        this.putString(Settings.STATIC_TOKEN, token);
    }

    public String getToken() {
        return this.getString(Settings.STATIC_TOKEN, "");
    }

    public String getKey() {
        return this.getString(Settings.KEY, "");
    }

    public void setKey(String key) {
        this.putString(Settings.KEY, key);
    }

    public boolean hidePath() {
        return this.getBoolean(Settings.PREF_HIDE_PATH, false);
    }

    public String getStoreURL() {
        return this.getString(Settings.STORE, "");
    }

    public void setStore(String store) {
        this.putString(Settings.STORE, store);
    }

    /**
     * The single SharedPreferences handle that every helper reads and writes through.
     */
    SharedPreferences preferences;
    private String lastStored;

    /**
     * Only the first Context handed to instance() is used to find the default preferences file.
     */
    private PreferenceManagerWrapper(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first null check skips the lock once the object exists. The second check, inside the
     * lock, stops two racing threads from both constructing one. Later calls ignore their context
     * argument.
     */
    public static PreferenceManagerWrapper instance(Context context) {
        if (instance == null) {
            synchronized (PreferenceManagerWrapper.class) {
                if (instance == null) {
                    instance = new PreferenceManagerWrapper(context);
                }
            }
        }
        return instance;
    }

    public void putString(String key, String value) {
        synchronized (this) {
            // commit() writes to storage before returning, so a getter called afterwards sees the
            // new value. The lock serializes writes made through this object.
            this.preferences.edit().putString(key, value).commit();
        }
    }

    public String getString(String key, String defaultValue) {
        synchronized (this) {
            // SharedPreferences throws ClassCastException if the key holds a non-string, so a key
            // must always be written with the matching put method.
            return this.preferences.getString(key, defaultValue);
        }
    }

    public void putBoolean(String key, boolean value) {
        synchronized (this) {
            this.preferences.edit().putBoolean(key, value).commit();
        }
    }

    public void putInt(String key, int value) {
        synchronized (this) {
            this.preferences.edit().putInt(key, value).commit();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (this) {
            return this.preferences.getBoolean(key, defaultValue);
        }
    }

    public int getInt(String key, int defaultValue) {
        synchronized (this){
            return this.preferences.getInt(key, defaultValue);
        }
    }

    public int getReadOrientation() {
        // Falls back to "1" (TOUCH_FORWARD) when unset. Integer.parseInt throws
        // NumberFormatException if the stored string is not an integer.
        return Integer.parseInt(this.getString(Settings.READ_ORIENTATION, String.valueOf(TOUCH_FORWARD)));
    }

    public void setReadOrientation(int readOri) {
        this.putString(Settings.READ_ORIENTATION, String.valueOf(readOri));
    }

    public boolean loadNext() {
        return this.getBoolean(Settings.LOAD_NEXT, true);
    }

    public void setLoadNext(boolean loadNext) {
        this.putBoolean(Settings.LOAD_NEXT, loadNext);
    }

    public boolean loadPre() {
        return this.getBoolean(Settings.LOAD_PRE, false);
    }

    public void setLoadPre(boolean loadPre) {
        this.putBoolean(Settings.LOAD_PRE, loadPre);
    }

    public boolean showMargin() {
        return this.getBoolean(Settings.SHOW_PAGE_MARGIN, true);
    }

    public void setShowMargin(boolean useMargin) {
        this.putBoolean(Settings.SHOW_PAGE_MARGIN, useMargin);
    }

    public boolean cropBigImg() {
        return this.getBoolean(Settings.CROP_BIG_IMG, false);
    }

    public void setCropBigImg(boolean crop) {
        this.putBoolean(Settings.CROP_BIG_IMG, crop);
    }

    /**
     * Three distinct direction codes, 0 to 2.
     */
    public static final int READER_TURN_LTR = 0;
    public static final int READER_TURN_ATB = 1;
    public static final int READER_TURN_RTL = 2;
    /**
     * Returns SCREEN_ORIENTATION_UNSPECIFIED (-1) when nothing is stored. Values are stored as strings, like the other numeric
     * settings.
     */
    public int getScreenOrientation() {
        return Integer.parseInt(this.getString(Settings.SCREEN_ORIENTATION, String.valueOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)));
    }

    public void setScreenOrientation(int screenOri) {
        // Stored as a string, so -1 is saved as "-1" and read back by getScreenOrientation.
        this.putString(Settings.SCREEN_ORIENTATION, String.valueOf(screenOri));
    }

    public boolean volumeKeyEnabled() {
        return this.getBoolean(Settings.VOLUME_KEY, true);
    }

    public int screenLeftControl() {
        // With nothing stored, the left side returns 1 (forward) and the right side returns 2
        // (backward).
        return Integer.parseInt(this.getString(Settings.SCREEN_LEFT, String.valueOf(TOUCH_FORWARD)));
    }

    public int screenRightControl() {
        return Integer.parseInt(this.getString(Settings.SCREEN_RIGHT, String.valueOf(TOUCH_BACKWARD)));
    }

    public static final int READ_MODE_WATER = 1;
    public static final int READ_MODE_PAGE = 2;

    public int readMode() {
        // Returns 1 (READ_MODE_WATER) when unset. Any stored value must be an integer string, or
        // parsing throws.
        return Integer.parseInt(this.getString(Settings.READ_MODE, String.valueOf(READ_MODE_WATER)));
    }

    public void setReadMode(int mode) {
        this.putString(Settings.READ_MODE, String.valueOf(mode));
    }

    public void guided(boolean guided) { this.putBoolean(Settings.GUIDED, guided); }

    public boolean isGuided() { return this.getBoolean(Settings.GUIDED, false); }

    public boolean hasGuideToSwitchSource() {
        return this.getBoolean(Settings.GUIDE_TO_SWITCH_SOURCE, false);
    }

    public void setSwitchSourceHasGuide(boolean hasGuide) {
        this.putBoolean(Settings.GUIDE_TO_SWITCH_SOURCE, hasGuide);
    }

    public void setAdBlockCode(String code) {
        this.putString(Settings.AD_BLOCK_CODE, code);
    }

    public String getAdBlockCode() {
        return this.getString(Settings.AD_BLOCK_CODE, "");
    }

    public void setCustomHead(String headStr) {
        this.putString(Settings.CUSTOM_HEAD, headStr);
    }

    public String getCustomHead() {
        return this.getString(Settings.CUSTOM_HEAD, "");
    }

    public int getThemeColor() {
        // Stored as an int. With nothing stored it returns Integer.MAX_VALUE, which sets an unset
        // color apart from every other stored color.
        return this.getInt(Settings.THEME_COLOR, Integer.MAX_VALUE);
    }

    public void setThemeColor(int color) {
        this.putInt(Settings.THEME_COLOR, color);
    }
}
