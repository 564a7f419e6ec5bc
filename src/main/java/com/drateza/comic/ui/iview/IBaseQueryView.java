package com.drateza.comic.ui.iview;

import com.drateza.comic.model.ComicPage;

public interface IBaseQueryView extends IBaseView {
    /**
     * refresh is true when the page replaces the list, false when it is appended.
     */
    void onComicPage(ComicPage page, boolean refresh);

    void displayNoResults();

    void setRefreshing(boolean refreshing);
}
