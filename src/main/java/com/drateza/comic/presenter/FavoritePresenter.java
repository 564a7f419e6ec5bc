/*
 * Lists saved favorites as Comic objects, newest first, and deletes a favorite by comic id.
 * favoriteManager is assigned in onViewAttach, so both public methods need an attached view first.
 * Loading sorts all rows by creation time in descending order, then copies each row's fields into
 * a new Comic, turning stored strings back into arrays.
 */
package com.drateza.comic.presenter;

import android.text.TextUtils;

import com.drateza.comic.dao.Favorite;
import com.drateza.comic.manager.FavoriteManager;
import com.drateza.comic.model.Comic;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FavoritePresenter extends BaseRecordPresenter {
    FavoriteManager favoriteManager;

    @Override
    protected void onViewAttach() {
        super.onViewAttach();
        favoriteManager = FavoriteManager.getInstance();
    }

    public void deleteFavorite(Comic comic) {
        // The delete runs synchronously on the calling thread, and success is reported without
        // checking whether any row matched.
        favoriteManager.deleteByComicId(comic.comicId);
        if (mBaseView != null) {
            mBaseView.onDeleteSuccess();
        }
    }

    public void loadData() {

        // loadAll is called on the caller's thread when the chain is built; only the sort, the
        // mapping and the emission move to io. Comparing favorite2 to favorite reverses natural
        // order, so the newest creation time comes first.
        mCompositeSubscription.add(Observable.from(favoriteManager.loadAll())
                .toSortedList((favorite, favorite2) -> favorite2.getCreateTime().compareTo(favorite.getCreateTime()))
                .map(list -> {
                    List<Comic> comicList = new ArrayList<>();
                    for (Favorite item : list) {
                        Comic comic = new Comic();
                        comic.pkId = item.getId();
                        comic.comicId = item.getComicId();
                        comic.description = item.getDesc();
                        comic.author = item.getAuthor();
                        comic.name = item.getTitle();
                        comic.cover = item.getCoverUrl();
                        comic.status = item.getStatus();
                        comic.genre = item.getGenre();
                        comic.ratings = item.getScore();
                        comic.trackUrl = item.getTrackUrl();
                        // A missing comic update time becomes 0.
                        comic.updateAt = item.getComicUpdateTime() == null ? 0 : item.getComicUpdateTime().longValue();
                        // Null or empty tags give a null array rather than an empty one, and "a,b"
                        // splits into {"a","b"}.
                        comic.tags = TextUtils.isEmpty(item.getTags()) ? null : item.getTags().split(",");
                        comicList.add(comic);
                    }
                    return comicList;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(comics -> {
                    if (mBaseView != null) {
                        mBaseView.onComicLoadSuccess(comics);
                    }
                }, e -> {
                    if (mBaseView != null) {
                        mBaseView.onComicLoadFailed(e);
                    }
                }));
    }

}
