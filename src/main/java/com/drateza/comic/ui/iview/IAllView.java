/*
 * Receives a comic page load's start, then its page with a fresh flag, or its error.
 */
package com.drateza.comic.ui.iview;

import com.drateza.comic.model.ComicPage;

public interface IAllView extends IBaseView {
    void onComicPreload();

    void onComicLoadSuccess(ComicPage comicPage, boolean isFresh);

    void onComicLoadFailed(Throwable t);
}
