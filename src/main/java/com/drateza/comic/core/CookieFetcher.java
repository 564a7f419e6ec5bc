package com.drateza.comic.core;

/**
 * Made by a list screen and handed to its adapters; the screen calls onDestroy when it goes away.
 * The screens use nothing more of it.
 */
public class CookieFetcher {

    public void onDestroy() {
    }
}
