package com.drateza.comic.ui.adapter;

/**
 * The detail screen's video list; its rows are those of the feed's search results.
 */
public class YoutubeAdapter extends SearchResultAdapter {
}
