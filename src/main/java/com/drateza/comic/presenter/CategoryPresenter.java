/*
 * Loads the category list from the API on the io scheduler. Success or failure reaches
 * ICategoryView on the main thread, after the view is told a load is starting.
 */
package com.drateza.comic.presenter;

import com.drateza.comic.api.IApiService;
import com.drateza.comic.api.RestClient;
import com.drateza.comic.api.RetryWithDelay;
import com.drateza.comic.ui.iview.ICategoryView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CategoryPresenter extends BasePresenter<ICategoryView> {

    public void loadCategory() {
        // Runs on the calling thread before the request, so the view must be attached.
        mBaseView.onPreLoad();
        IApiService service = new RestClient().create();
        mCompositeSubscription.add(service.getCategory()
                .retryWhen(new RetryWithDelay(2, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(categories -> {
                    if (mBaseView != null) {
                        // A null mBaseView, as after detachView, drops the result.
                        mBaseView.onCategoryLoadSuccess(categories);
                    }
                }, e -> {
                    if (mBaseView != null) {
                        mBaseView.onCategoryLoadFailed(e);
                    }
                }));
    }
}
