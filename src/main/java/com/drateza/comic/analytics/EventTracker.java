/*
 * Sends analytics events through one shared EventTracker instance. Each event goes to one of two
 * destinations, chosen by the initialized flag. After init has run, events go to the external
 * sh.whisper tracker. Before that, they go to ComicApplication.sAnalytics as a Bundle. The Comic
 * overloads turn a comic into fixed key/value pairs (name, source and a JSON string of its tags)
 * and then pass them to sendEvent. Calling init early in startup therefore decides which
 * destination every later call uses.
 */
package com.drateza.comic.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.model.Comic;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Locale;

public class EventTracker {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns the
     * same object.
     */
    private final static EventTracker instance = new EventTracker();

    /**
     * Stays false until init completes, and sendEvent reads it on every call to pick the
     * destination.
     */
    private boolean initialized;
    private EventTracker() {}

    public static EventTracker getInstance() {
        return instance;
    }

    public void init(Context context) {
        sh.whisper.eventtracker.EventTracker.getInstance().init(context);
        // The flag is set only after the delegate's init returns, so if that call throws, events
        // keep going to the fallback path.
        initialized = true;
    }

    @SafeVarargs
    public final void trackEvent(String uiEvent, Pair<String, String>... extras) {
        sendEvent(uiEvent, extras);
    }

    @SafeVarargs
    public final void trackExtraJson(String uiEvent, Pair<String, String>... extras) {
        // If an explicit null array is passed, nothing is sent. An empty array still sends the
        // event, with extra_json set to "{}".
        if (extras == null) return;

        JsonObject extraJson = new JsonObject();
        for (Pair<String, String> extra : extras) {
            // addProperty replaces an existing key, so with duplicate keys the last pair wins.
            extraJson.addProperty(extra.first, extra.second);
        }
        // All pairs are folded into one property. For example, ("a","1") and ("b","2") become
        // extra_json = {"a":"1","b":"2"}.
        sendEvent(uiEvent, new Pair<>(Tracking.Properties.EXTRA_JSON, extraJson.toString()));
    }

    /**
     * Returns null when extras is null; otherwise keys have their spaces replaced and values are
     * copied unchanged.
     */
    private Bundle buildBundle(Pair<String, String>[] extras) {
        if (extras != null) {
            Bundle bundle = new Bundle();
            for (Pair<String, String> extra : extras) {
                // parameter names use underscores instead of spaces
                bundle.putString(extra.first.replace(" ", "_"), extra.second);
            }
            return bundle;
        }
        return null;
    }

    /**
     * Sends nothing when comic is null. Arrays.toString turns tags {"x","y"} into the text "[x,
     * y]", so the JSON holds a string, not an array; null tags become the text "null".
     */
    public void reportTracking(String uiEvent, Comic comic, String extra) {
        if (comic != null) {
            JsonObject extraJson = new JsonObject();
            extraJson.addProperty("tags", Arrays.toString(comic.tags));
            sendEvent(uiEvent,
                    new Pair<>(Tracking.Properties.EXTRA, extra),
                    new Pair<>(Tracking.Properties.FEED_NAME, comic.name),
                    new Pair<>(Tracking.Properties.EXTRA_JSON, extraJson.toString()),
                    new Pair<>(Tracking.Properties.EXTRA_2, comic.source));
        }
    }

    /**
     * Unlike the overloads that take an extra string, this one skips the tags property when tags
     * is null, leaving extra_json as "{}", and sends no EXTRA pair.
     */
    public void trackEvent(String uiEvent, Comic comic) {
        if (comic != null) {
            JsonObject extraJson = new JsonObject();
            if (comic.tags!=null) {
                extraJson.addProperty("tags", Arrays.toString(comic.tags));
            }
            sendEvent(uiEvent,
                    new Pair<>(Tracking.Properties.FEED_NAME, comic.name),
                    new Pair<>(Tracking.Properties.EXTRA_JSON, extraJson.toString()),
                    new Pair<>(Tracking.Properties.EXTRA_2, comic.source));
        }
    }

    public void trackEvent(String uiEvent, Comic comic, String extra) {
        if (comic != null) {
            JsonObject extraJson = new JsonObject();
            extraJson.addProperty("tags", Arrays.toString(comic.tags));
            sendEvent(uiEvent,
                    new Pair<>(Tracking.Properties.EXTRA, extra),
                    new Pair<>(Tracking.Properties.FEED_NAME, comic.name),
                    new Pair<>(Tracking.Properties.EXTRA_JSON, extraJson.toString()),
                    new Pair<>(Tracking.Properties.EXTRA_2, comic.source));
        }
    }

    /**
     * Sends the event to the external tracker unchanged, or to the fallback with a normalised
     * name. Locale.ROOT keeps lowercasing independent of the device locale, so "Favorite Manga"
     * always becomes "favorite_manga".
     */
    @SafeVarargs
    private final void sendEvent(String uiEvent, Pair<String, String>... extras) {
        if (initialized) {
            sh.whisper.eventtracker.EventTracker.getInstance().trackEventWeaverOnly(uiEvent, extras);
        } else {
            ComicApplication.sAnalytics.logEvent(uiEvent.toLowerCase(Locale.ROOT).replace(" ", "_"), buildBundle(extras));
        }
    }
}
