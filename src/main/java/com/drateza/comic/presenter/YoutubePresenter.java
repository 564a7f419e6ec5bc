package com.drateza.comic.presenter;

import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.iview.IYoutubeView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Searches videos by the comic's name when the detail screen's videos tab is selected (131).
 */
public class YoutubePresenter extends BasePresenter<IYoutubeView> {

    @Override
    protected void initSubscription() {
        super.initSubscription();
        addSubscription(131, event -> query((Comic) event.getContent()));
    }

    private void query(Comic comic) {
        mBaseView.onStartToLoad();
        mCompositeSubscription.add(FeaturePresenter.searchVideos(comic.name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    if (mBaseView != null) {
                        mBaseView.onQuerySuccess(list);
                    }
                }, e -> {
                    if (mBaseView != null) {
                        mBaseView.onQueryFailed(e);
                    }
                }));
    }
}
