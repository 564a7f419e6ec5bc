/*
 * Receives the start of a video search, then either its results or its error.
 */
package com.drateza.comic.ui.iview;

import com.google.api.services.youtube.model.SearchResult;

import java.util.List;

public interface IYoutubeView extends IBaseView {
    void onStartToLoad();

    void onQuerySuccess(List<SearchResult> results);

    void onQueryFailed(Throwable e);
}
