/*
 * Feeds the download task screen. It loads a comic's tasks from TaskManager off the main thread
 * and forwards DownloadService's progress, error and pause events by task id. It also rebuilds a
 * readable Comic for one source from the stored tasks. Database reads run on the io scheduler,
 * results reach ITaskView or the given action on the main thread, and every subscription ends on
 * detachView.
 */
package com.drateza.comic.presenter;

import com.drateza.comic.dao.Task;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.model.Chapter;
import com.drateza.comic.model.Comic;
import com.drateza.comic.service.DownloadService;
import com.drateza.comic.ui.iview.ITaskView;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Loads a downloaded comic's tasks and relays DownloadService's events (140 progress, 141 error,
 * 142 pause; the event content is the Task) to the task screen.
 */
public class TaskPresenter extends BasePresenter<ITaskView> {

    @Override
    protected void initSubscription() {
        super.initSubscription();
        addSubscription(DownloadService.EVENT_PROCESS, event -> {
            Task task = (Task) event.getContent();
            // Only the task id, with its progress and max, reaches the view.
            mBaseView.onTaskProcess(task.getId(), task.getProgress(), task.getMax());
        });
        addSubscription(DownloadService.EVENT_ERROR, event -> mBaseView.onTaskError(((Task) event.getContent()).getId()));
        addSubscription(DownloadService.EVENT_PAUSE, event -> mBaseView.onTaskPause(((Task) event.getContent()).getId()));
    }

    /**
     * All tasks of the comic (its origin id), grouped by source and in chapter order.
     */
    public void loadGroupedTasks(int comicId) {
        mCompositeSubscription.add(Observable.fromCallable(() -> TaskManager.getInstance().listByComicId(comicId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tasks -> {
                    if (mBaseView != null) {
                        mBaseView.onLoadSuccess(tasks);
                    }
                }, e -> {
                    if (mBaseView != null) {
                        mBaseView.onLoadFailed(e);
                    }
                }));
    }

    /**
     * Gives the action a copy of the comic as it is on the source sourceId, its chapters rebuilt
     * from that source's tasks, so a downloaded chapter opens without the network.
     */
    public void recoverComicFromTask(Comic comic, int sourceId, Action1<Comic> action) {
        mCompositeSubscription.add(Observable.fromCallable(() -> {
            Comic recovered = copyOf(comic);
            // The copy takes the source's id, not the origin id used to look up the tasks, and
            // each chapter carries that same id.
            recovered.comicId = sourceId;
            recovered.chapters = new ArrayList<>();
            // Tasks arrive sorted by source, then index, so the kept ones add chapters in
            // ascending index order: with sourceId 2, tasks (2,1), (2,4), (3,1) give chapters 1
            // and 4.
            for (Task task : TaskManager.getInstance().listByComicId(comic.comicId)) {
                if (task.getSourceId() != sourceId) {
                    continue;
                }
                Chapter chapter = new Chapter();
                chapter.comicId = sourceId;
                chapter.index = task.getIndex();
                chapter.name = task.getTitle();
                chapter.trackUrl = task.getTrackUrl();
                chapter.isDownload = true;
                // isDownload is always true here; isComplete follows the task's finish flag.
                chapter.isComplete = task.isFinish();
                recovered.chapters.add(chapter);
                // Each kept task overwrites source, so the last one's name wins; when no task
                // matches, chapters stay empty and source keeps the copied value.
                recovered.source = task.getSourceName();
            }
            return recovered;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action, Throwable::printStackTrace));
    }

    /**
     * Copies the descriptive fields only: comicId, pkId, hot, actionUrl, mirrors and chapters keep
     * their defaults, and tags shares the same array.
     */
    private static Comic copyOf(Comic comic) {
        Comic copy = new Comic();
        copy.name = comic.name;
        copy.cover = comic.cover;
        copy.author = comic.author;
        copy.description = comic.description;
        copy.status = comic.status;
        copy.genre = comic.genre;
        copy.tags = comic.tags;
        copy.ratings = comic.ratings;
        copy.updateAt = comic.updateAt;
        copy.source = comic.source;
        copy.trackUrl = comic.trackUrl;
        return copy;
    }
}
