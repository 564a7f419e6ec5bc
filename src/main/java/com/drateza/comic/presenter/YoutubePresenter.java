/*
 * Answers the videos-tab event by running FeaturePresenter.searchVideos for the comic's name on an
 * io thread and handing the list or the error to the view on the main thread. The last name
 * searched is kept, so selecting the tab again for the same comic starts no new request.
 */
package com.drateza.comic.presenter;

import android.support.v4.app.Fragment;

import com.drateza.comic.model.Comic;
import com.drateza.comic.rx.RxEvent;
import com.drateza.comic.ui.iview.IYoutubeView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Searches videos by the comic's name when the detail screen's videos tab is selected (131), once
 * for each name: the tab keeps what it found.
 */
public class YoutubePresenter extends BasePresenter<IYoutubeView> {
    private String searched;

    @Override
    protected void initSubscription() {
        super.initSubscription();
        addSubscription(131, event -> query((Comic) event.getContent()));
    }

    @Override
    protected boolean isOwn(RxEvent event) {
        // The cast needs the view to be a Fragment; only events that SectionPresenter.ofScreen
        // accepts for it reach the subscription.
        return SectionPresenter.ofScreen((Fragment) mBaseView, event);
    }

    private void query(Comic comic) {
        if (comic.name.equals(searched)) {
            return;
        }
        searched = comic.name;
        mBaseView.onStartToLoad();
        mCompositeSubscription.add(FeaturePresenter.searchVideos(comic.name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    if (mBaseView != null) {
                        mBaseView.onQuerySuccess(list);
                    }
                }, e -> {
                    // Clearing the name lets the next selection of the tab try the same comic
                    // again.
                    searched = null;
                    if (mBaseView != null) {
                        mBaseView.onQueryFailed(e);
                    }
                }));
    }
}
