/*
 * Fetches one page of comics from the API and hands it to the attached IAllView; the loadBy mode
 * fixed at construction decides which endpoint is used. The request runs on the io scheduler and
 * its result arrives on the main thread. Its subscription joins mCompositeSubscription, so
 * detachView cancels it.
 */
package com.drateza.comic.presenter;

import com.drateza.comic.api.IApiService;
import com.drateza.comic.api.RestClient;
import com.drateza.comic.api.RetryWithDelay;
import com.drateza.comic.model.ComicPage;
import com.drateza.comic.ui.iview.IAllView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Pages through all comics (loadBy 0) or the latest updates (loadBy 1).
 */
public class AllPresenter extends BasePresenter<IAllView> {
    /**
     * Relative to the API base URL: every comic, most recently updated first.
     */
    static final String LATEST_UPDATES_QUERY = "comics/?q[s]=updated_at+desc";
    /**
     * 0 selects getComicPage; any other value selects updateList with LATEST_UPDATES_QUERY.
     */
    private final int loadBy;

    public AllPresenter(int loadBy) {
        this.loadBy = loadBy;
    }

    public void loadComic(boolean refresh, int page) {
        // Called synchronously before the request, so a view must be attached when loadComic runs.
        mBaseView.onComicPreload();
        IApiService service = new RestClient().create();
        Observable<ComicPage> request = loadBy == 0 ? service.getComicPage(page)
                : service.updateList(LATEST_UPDATES_QUERY, page);
        mCompositeSubscription.add(request
                .retryWhen(new RetryWithDelay(2, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(comicPage -> {
                    if (mBaseView != null) {
                        // refresh is passed through unchanged; mBaseView is null after detachView,
                        // hence the check.
                        mBaseView.onComicLoadSuccess(comicPage, refresh);
                    }
                }, e -> {
                    if (mBaseView != null) {
                        mBaseView.onComicLoadFailed(e);
                    }
                }));
    }
}
