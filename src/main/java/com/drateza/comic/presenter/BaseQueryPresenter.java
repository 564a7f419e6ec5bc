/*
 * Runs a query page request off the main thread and reports it to IBaseQueryView. The view's
 * refreshing indicator is set before the call and cleared when a result or a failure arrives.
 */
package com.drateza.comic.presenter;

import com.drateza.comic.api.IApiService;
import com.drateza.comic.api.RestClient;
import com.drateza.comic.api.RetryWithDelay;
import com.drateza.comic.ui.iview.IBaseQueryView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads pages of a query list. The query is a URL relative to the API base, e.g.
 * "comics?q[author_eq]=Name"; the page number is appended.
 */
public class BaseQueryPresenter extends BasePresenter<IBaseQueryView> {

    public void loadData(String query, boolean refresh, int page) {
        mBaseView.setRefreshing(true);
        IApiService service = new RestClient().create();
        // search receives the query and the page number separately; the subscription joins
        // mCompositeSubscription, so detachView cancels it.
        mCompositeSubscription.add(service.search(query, page)
                .retryWhen(new RetryWithDelay(2, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(comicPage -> {
                    if (mBaseView != null) {
                        mBaseView.setRefreshing(false);
                        mBaseView.onComicPage(comicPage, refresh);
                    }
                }, e -> {
                    e.printStackTrace();
                    if (mBaseView != null) {
                        mBaseView.setRefreshing(false);
                        // Any error left after RetryWithDelay is shown as an empty result, not as
                        // a distinct failure.
                        mBaseView.displayNoResults();
                    }
                }));
    }
}
