/*
 * Receives the home feed's three loads, each as success or failure: the feature page (announced by
 * onFeaturePreload), the video search results and the favourite comics.
 */
package com.drateza.comic.ui.iview;

import com.drateza.comic.model.Comic;
import com.drateza.comic.model.FeaturePage;
import com.google.api.services.youtube.model.SearchResult;

import java.util.List;

public interface IFeatureView extends IBaseView {
    void onFeaturePreload();

    void onFeatureLoadSuccess(FeaturePage featurePage);

    void onFeatureLoadFailed(Throwable e);

    void onQuerySuccess(List<SearchResult> results);

    void onQueryFailed(Throwable e);

    void onFavoriteLoadSuccess(List<Comic> comics);

    void onFavoriteLoadFailed(Throwable e);
}
