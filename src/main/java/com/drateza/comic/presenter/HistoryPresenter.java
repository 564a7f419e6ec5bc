/*
 * Reads every History row through HistoryManager on the io scheduler and turns each into a Comic
 * with toComic. The list goes to IRecordView on the main thread in the manager's
 * most-recently-read order. deleteHistory removes one comic's row and then reports success.
 */
package com.drateza.comic.presenter;

import android.text.TextUtils;

import com.drateza.comic.dao.History;
import com.drateza.comic.manager.HistoryManager;
import com.drateza.comic.model.Comic;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Lists read comics, most recently read first, and deletes them on request.
 */
public class HistoryPresenter extends BaseRecordPresenter {

    /**
     * Runs on the calling thread; success is reported even when no row matched, since there is
     * then nothing to delete.
     */
    public void deleteHistory(Comic comic) {
        HistoryManager manager = HistoryManager.getInstance();
        History history = manager.queryByComicId(comic.comicId);
        if (history != null) {
            manager.delete(history);
        }
        if (mBaseView != null) {
            mBaseView.onDeleteSuccess();
        }
    }

    public void loadData() {
        mCompositeSubscription.add(Observable.fromCallable(() -> toComics(HistoryManager.getInstance().loadAll()))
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

    private static List<Comic> toComics(List<History> histories) {
        List<Comic> comics = new ArrayList<>();
        for (History item : histories) {
            comics.add(toComic(item));
        }
        return comics;
    }

    /**
     * Package-private so that MainPresenter.timeVisit can reuse it. Only fields stored in History
     * are filled; pkId, chapters and mirrors stay null.
     */
    static Comic toComic(History item) {
        Comic comic = new Comic();
        comic.comicId = item.getComicId();
        comic.name = item.getTitle();
        comic.cover = item.getCoverUrl();
        comic.description = item.getDesc();
        comic.author = item.getAuthor();
        comic.status = item.getStatus();
        comic.genre = item.getGenre();
        comic.ratings = item.getScore();
        comic.trackUrl = item.getTrackUrl();
        // A null stored update time becomes 0, the Comic value for unknown.
        comic.updateAt = item.getComicUpdateTime() == null ? 0 : item.getComicUpdateTime();
        // Tags are stored comma-joined: "Action,Drama" splits to {"Action","Drama"}, while a null
        // or empty value gives null rather than an empty array.
        comic.tags = TextUtils.isEmpty(item.getTags()) ? null : item.getTags().split(",");
        return comic;
    }
}
