/*
 * Loads one comic's details and queues chosen chapters for download, keyed on a separately
 * supplied origin comic id. Each network call retries twice, three seconds apart, runs on the io
 * scheduler and reports on the main thread. Every view callback checks mBaseView, since it may
 * detach mid-request. initOriginComicId should run before loadDetail or addTask, because the task
 * lookups, task rows and download record all use originComicId, which is 0 until set. addTask also
 * needs onViewAttach first, as the managers are assigned there.
 */
package com.drateza.comic.presenter;

import com.drateza.comic.api.IApiService;
import com.drateza.comic.api.RestClient;
import com.drateza.comic.api.RetryWithDelay;
import com.drateza.comic.common.Utils;
import com.drateza.comic.dao.Download;
import com.drateza.comic.dao.Task;
import com.drateza.comic.manager.DownloadManager;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.model.Chapter;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.iview.IDetailView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DetailPresenter extends BasePresenter<IDetailView> {
    private static final String TAG = "DetailPresenter";
    /**
     * Stored id under which tasks and the download record are kept; loadUnion pairs it with the
     * fetched comic's own comicId, so the two are treated as distinct values.
     */
    private int originComicId;
    private DownloadManager downloadManager;
    private TaskManager taskManager;

    @Override
    protected void onViewAttach() {
        super.onViewAttach();

        // These fields stay null until a view attaches, and addTask dereferences them.
        downloadManager = DownloadManager.getInstance();
        taskManager = TaskManager.getInstance();
    }


    public void initOriginComicId(int originComicId) {
        this.originComicId = originComicId;
    }

    public void loadDetail(int comicId) {
        IApiService service = new RestClient().create();
        // doOnNext sits before observeOn, so the chapter status lookups run on the io thread and
        // the view receives chapters whose flags are already set.
        service.getComic(comicId)
                .retryWhen(new RetryWithDelay(2, 3000))
                .subscribeOn(Schedulers.io())
                .doOnNext(comic -> updateChapterStatus(comic))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(comic -> {
                    if (mBaseView != null) {
                        mBaseView.onDetailLoadSuccess(comic);
                    }
                }, e -> {
                    e.printStackTrace();
                    if (mBaseView != null) {
                        mBaseView.onDetailLoadFailed(e);
                    }
                });
    }


    public void reportManga(int comicId, String reason) {
        IApiService service = new RestClient().create();
        service.reportManga(comicId, reason)
                .retryWhen(new RetryWithDelay(2, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                    if (mBaseView != null) {
                        mBaseView.onReportedMangaSuccess(body);
                    }
                }, e -> {
                    e.printStackTrace();
                    if (mBaseView != null) {
                        mBaseView.onReportedMangaFailed(e);
                    }
                });
    }

    private void updateChapterStatus(Comic comic) {
        TaskManager taskManager = TaskManager.getInstance();
        for (Chapter chapter : comic.chapters) {
            // A chapter counts as downloaded only when a task exists for this origin id, fetched
            // comic id and chapter index; with no task, both flags end up false.
            Task task = taskManager.loadUnion(originComicId, comic.comicId, chapter.index);
            chapter.isDownload = task != null;
            chapter.isComplete = task != null ? task.isFinish() : false;
        }
    }

    public void addTask(Comic comic, List<Chapter> chapters) {
        // Building, saving and emitting the tasks all happen on the io scheduler. The subscription
        // joins mCompositeSubscription, unlike loadDetail and reportManga.
        mCompositeSubscription.add(Observable.create(new Observable.OnSubscribe<ArrayList<Task>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Task>> subscriber) {
                final ArrayList<Task> tasks = buildTasks(comic, chapters);
                // The comic record insert and the batch task insert run in one transaction, so
                // both commit together; the tasks are built before it opens.
                downloadManager.runInTx(new Runnable() {
                    @Override
                    public void run() {
                        saveComicRecord(comic);
                        taskManager.insertInTx(tasks);
                    }
                });

                // Emits the same list that was just inserted, so the view sees the tasks in
                // chapter index order.
                subscriber.onNext(tasks);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<Task>>() {
                    @Override
                    public void call(ArrayList<Task> tasks) {
                        if (mBaseView != null) {
                            mBaseView.onTaskAddSuccess(tasks);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mBaseView != null) {
                            mBaseView.onTaskAddFailed(throwable);
                        }
                    }
                }));
    }

    private void saveComicRecord(Comic comic) {
        final DownloadManager downloadManager = DownloadManager.getInstance();
        // A record is created only when none exists for originComicId, so repeated addTask calls
        // for one comic add no duplicates, and an existing record's fields are not refreshed.
        if (downloadManager.queryBy(originComicId) == null) {
            Download download = new Download();
            download.setComicId(originComicId);
            download.setCover(comic.cover);
            download.setTrackUrl(comic.trackUrl);
            download.setTitle(comic.name);
            download.setDesc(comic.description);
            download.setAuthor(comic.author);
            download.setStatus(comic.status);
            download.setScore(comic.ratings);
            download.setGenre(comic.genre);
            // Tags are stored as one comma-joined string, e.g. {"action","drama"} becomes
            // "action,drama".
            download.setTags(Utils.join(",", comic.tags));
            download.setUpdateTime(new Date());
            download.setCreateTime(new Date());
            DownloadManager.getInstance().insert(download);
        }
    }

    private ArrayList<Task> buildTasks(Comic comic, List<Chapter> chapters) {
        ArrayList<Task> result = new ArrayList<>(chapters.size());

        for (Chapter chapter : chapters) {
            Task task = new Task();
            task.setComicId(originComicId);
            // The path is the chapter index as text, e.g. index 12 gives "12".
            task.setPath(String.valueOf(chapter.index));
            task.setTitle(chapter.getFullName());
            task.setProgress(0);
            // Progress and max both start at 0 for a fresh task.
            task.setMax(0);
            task.setSourceId(chapter.comicId);
            task.setSourceName(comic.source);
            task.setIndex(chapter.index);
            task.setState(4);
            task.setCreateTime(new Date());
            task.setTrackUrl(chapter.trackUrl);

            result.add(task);
        }

        // Sorts ascending by chapter index whatever the selection order, e.g. indices 5, 2, 9
        // become 2, 5, 9.
        Collections.sort(result, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                return lhs.getIndex().compareTo(rhs.getIndex());
            }
        });

        return result;
    }
}
