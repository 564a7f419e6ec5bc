/*
 * Parses a JSON string into a CustomAction with Gson and logs whether the result was null. Any
 * exception during parsing is printed and turned into a null return. The inner class holds the
 * three integer codes the action field can carry.
 */
package com.drateza.comic.model;

import android.util.Log;

import com.google.gson.Gson;

public class CustomAction {
    public int action;
    public String title;
    public String url;
    public String msg;
    public Comic comic;

    public static CustomAction fromString(String data) {
        CustomAction action = null;
        try {
            action = new Gson().fromJson(data, CustomAction.class);

            if (action != null) {
                Log.v("CustomAction", "Action not null");
            } else {
                Log.v("CustomAction", "Action is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get null both for input that Gson maps to null and for input that fails to
            // parse, so they cannot tell the two apart.
            return null;
        }

        return action;
    }


    public class Action {
        public static final int ACTION_URL_OPEN_WITH_BROWSER = 1;
        public static final int ACTION_URL_OPEN_WITH_APP = 2;
        public static final int ACTION_COMIC = 3;
    }
}
