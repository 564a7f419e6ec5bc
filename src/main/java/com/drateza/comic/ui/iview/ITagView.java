package com.drateza.comic.ui.iview;

/**
 * Receives taps on a comic's tags in the list adapters.
 */
public interface ITagView {
    void onTagClicked(String tag);
}
