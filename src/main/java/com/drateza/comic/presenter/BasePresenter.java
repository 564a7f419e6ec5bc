package com.drateza.comic.presenter;

import com.drateza.comic.rx.RxBus;
import com.drateza.comic.rx.RxEvent;
import com.drateza.comic.ui.iview.IBaseView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Holds the view between attachView and detachView. Every subscription added to
 * mCompositeSubscription, RxBus ones included, ends on detach.
 */
public class BasePresenter<V extends IBaseView> {
    protected V mBaseView;
    protected CompositeSubscription mCompositeSubscription;

    public void attachView(V view) {
        mBaseView = view;
        mCompositeSubscription = new CompositeSubscription();
        onViewAttach();
        initSubscription();
    }

    public void detachView() {
        mCompositeSubscription.unsubscribe();
        mBaseView = null;
    }

    protected void onViewAttach() {
    }

    /**
     * 122 carries the new theme colour, 133 means ads are now blocked.
     */
    protected void initSubscription() {
        addSubscription(122, event -> mBaseView.changeThemeColor((Integer) event.getContent()));
        addSubscription(133, event -> mBaseView.blockAd());
    }

    /**
     * Events with this code that isOwn takes reach the action on the main thread until detach.
     */
    protected void addSubscription(int code, Action1<RxEvent> action) {
        mCompositeSubscription.add(RxBus.getInstance().toObservable(code).filter(this::isOwn)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action));
    }

    /**
     * Whether an event, when it is posted, is meant for this presenter's view: every one is, unless
     * a presenter says otherwise.
     */
    protected boolean isOwn(RxEvent event) {
        return true;
    }
}
