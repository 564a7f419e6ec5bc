/*
 * Shows one comic's download tasks, passed in as the serialized "COMIC" extra, beside its cover,
 * title, description and tags, and lets the user resume, stop, delete or read them. initData reads
 * the comic, builds the TaskAdapter and asks TaskPresenter for the grouped tasks. Those results
 * and the service's progress, error and pause reports come back through the ITaskView methods,
 * which update each Task's state in the adapter. Starting downloads waits for RxPermissions to
 * grant storage write access, and stopping them goes through the download service binder taken in
 * onCreate. When the last task is swiped away, or back is pressed with an empty list, the comic's
 * download record, its tasks and its folder are deleted as well.
 */
package com.drateza.comic.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.common.GuiUtils;
import com.drateza.comic.core.Download;
import com.drateza.comic.dao.SourceHistory;
import com.drateza.comic.dao.Task;
import com.drateza.comic.glide.GlideUrlWithComic;
import com.drateza.comic.manager.DownloadManager;
import com.drateza.comic.manager.TaskManager;
import com.drateza.comic.medialib.BrireNoInterstitials;
import com.drateza.comic.model.Comic;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.TaskPresenter;
import com.drateza.comic.service.DownloadService;
import com.drateza.comic.ui.adapter.TaskAdapter;
import com.drateza.comic.ui.customview.ISwipeToDelete;
import com.drateza.comic.ui.iview.ITaskView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * Acts as its own click, swipe-to-delete, task view and item click listener, so user input and
 * presenter events all end up in this class.
 */
public class TaskActivity extends BaseActivity implements View.OnClickListener, ISwipeToDelete, ITaskView, BaseQuickAdapter.OnItemClickListener {

    private TaskAdapter taskAdapter;
    private RecyclerView recyclerView;
    private TextView titleView;
    private ImageView coverView;
    private TextView descView;
    Comic comic;
    private LinearLayout tagsContainer;
    private TaskPresenter taskPresenter;
    /**
     * Binder taken from the application in onCreate; onSwipeToDelete and onItemClick call
     * getService on it to drop a task from the download queue, so both dereference it without a
     * null check.
     */
    private DownloadService.DownloadServiceBinder downloadBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadBinder = ComicApplication.sInstance.getDownloader();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button resumes every listed task whose state is 1 or 5 in one request, see
        // resumeTasks.
        fab.setOnClickListener(view -> resumeTasks());
    }

    @Override
    protected BasePresenter initPresenter() {
        // Kept in taskPresenter because initData calls loadGroupedTasks on it and openReader uses
        // it to recover the comic, so it must be set before either runs.
        taskPresenter = new TaskPresenter();
        taskPresenter.attachView(this);
        return taskPresenter;
    }

    @Override
    protected int layoutRes() {
        return R.layout.activity_task;
    }

    @Override
    protected void initData() {
        super.initData();
        // Without a serialized comic there is nothing to show, so the activity closes and skips
        // the rest of setup; taskAdapter and recyclerView then stay null for any later callback.
        comic = (Comic) getIntent().getSerializableExtra("COMIC");
        if (comic == null) {
            finish();
            return;
        }
        recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        taskAdapter = new TaskAdapter(comic);
        taskAdapter.setOnItemClickListener(this);
        taskAdapter.setOnSwipeToDeleteListener(this);
        recyclerView.setAdapter(taskAdapter);
        // Loading starts before the header views are bound; results arrive through onLoadSuccess,
        // which inserts them at the top of the adapter.
        taskPresenter.loadGroupedTasks(comic.comicId);
        titleView = findViewById(R.id.title);
        titleView.setOnClickListener(this);
        coverView = findViewById(R.id.cover);
        coverView.setOnClickListener(this);
        descView = findViewById(R.id.desc);
        tagsContainer = findViewById(R.id.tags_container);
        titleView.setText(comic.name);
        descView.setText(comic.description);
        // Cover loading is skipped for an empty cover; the Glide URL is built from the whole comic
        // rather than from the cover string alone.
        if (!TextUtils.isEmpty(comic.cover)) {
            GlideUrlWithComic glideUrl = new GlideUrlWithComic(comic);
            Glide.with(ComicApplication.sInstance).load(glideUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .crossFade()
                    .into(coverView);
        }

        // Existing tag views are cleared first so that running this again does not append
        // duplicate chips.
        tagsContainer.removeAllViews();
        // One LayoutParams object is shared by every tag view, and each pass sets the same 4 dp
        // side margins on it, so all chips end up with equal spacing.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int dp4 = GuiUtils.dp2px(ComicApplication.sInstance, 4);
        // Tags take precedence over genre: a non-empty tags array adds one chip per non-empty tag,
        // e.g. {"Action", "", "Drama"} gives two chips, and only a null or empty array lets a
        // non-empty genre become a single chip.
        if (comic.tags != null && comic.tags.length > 0) {
            for (String tag : comic.tags) {
                if (!TextUtils.isEmpty(tag)) {
                    View view = LayoutInflater.from(tagsContainer.getContext()).inflate(R.layout.tag, null);
                    TextView tv = view.findViewById(R.id.tag);
                    tv.setText(tag);
                    layoutParams.setMargins(dp4, 0, dp4, 0);
                    tv.setLayoutParams(layoutParams);
                    tagsContainer.addView(view);
                }

            }
        } else if (!TextUtils.isEmpty(comic.genre)) {
            View view = LayoutInflater.from(tagsContainer.getContext()).inflate(R.layout.tag, null);
            TextView tv = view.findViewById(R.id.tag);
            layoutParams.setMargins(dp4, 0, dp4, 0);
            tv.setLayoutParams(layoutParams);
            tv.setText(comic.genre);
            tagsContainer.addView(view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort reverses the adapter's current order and records a "Sort" event; returning true
        // stops further menu handling.
        if (item.getItemId() == R.id.sort) {
            taskAdapter.reverse();
            EventTracker.getInstance().trackEvent("Sort");
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE and passes the granted flag to action; both resume paths
     * wait for this answer before starting DownloadService.
     */
    public void requestPermission(Action1<Boolean> action) {
        final RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(action);
    }

    /**
     * On grant the task is set to 4 before it is handed to DownloadService; onItemClick refreshes
     * the row as soon as this call returns.
     */
    public void resumeTask(final Task task) {
        requestPermission(new Action1<Boolean>() {
            @Override
            public void call(Boolean granted) {
                onResumeTaskPermission(granted);
            }

            public void onResumeTaskPermission(Boolean granted) {
                if (granted) {
                    task.setState(4);
                    Intent intent = DownloadService.createIntent(TaskActivity.this, task);
                    startService(intent);
                } else {
                    toast("Please grant permission of WRITE_EXTERNAL_STORAGE");
                }
            }
        });
    }

    /**
     * Collects every adapter task in state 1 or 5, marks each 4, redraws the list and sends them
     * all in one intent; with none it only toasts. For states [0, 1, 5, 3] the second and third
     * tasks are sent.
     */
    public void resumeTasks() {
        requestPermission(new Action1<Boolean>() {
            @Override
            public void call(Boolean granted) {
                onResumeAllPermission(granted);
            }

            public void onResumeAllPermission(Boolean granted) {
                if (granted) {
                    ArrayList<Task> tasks = new ArrayList<Task>();
                    for (Task task : taskAdapter.getData()) {
                        int state = task.getState();
                        if (state == 1 || state == 5) {
                            task.setState(4);
                            tasks.add(task);
                        }
                    }
                    if (tasks.size() > 0) {
                        taskAdapter.notifyDataSetChanged();
                        Intent intent = DownloadService.createIntent(TaskActivity.this, tasks);
                        startService(intent);
                    } else {
                        toast("there is no task");
                    }
                } else {
                    toast("Please grant permission of WRITE_EXTERNAL_STORAGE");
                }
            }
        });
    }

    /**
     * The presenter rebuilds a comic for the task's source id; the reader gets that comic, the
     * chapter position that comic reports for the task's index, and this screen's comic id as
     * "OriginComicId".
     */
    private void openReader(final Task task) {
        taskPresenter.recoverComicFromTask(comic, task.getSourceId(), new Action1<Comic>() {
            @Override
            public void call(Comic recoveredComic) {
                onComicRecovered(recoveredComic);
            }

            public void onComicRecovered(Comic recoveredComic) {
                Intent intent = new Intent();
                intent.putExtra("ChapterIndex", recoveredComic.positionOfIndex(task.getIndex()));
                intent.putExtra("Comic", recoveredComic);
                intent.putExtra("OriginComicId", TaskActivity.this.comic.comicId);
                intent.setClass(TaskActivity.this, ReaderActivity.readerMode());
                ComicApplication.launch(TaskActivity.this, intent);
                // Shown after the reader is launched, and only when getInstance returns an
                // instance.
                BrireNoInterstitials brireno = BrireNoInterstitials.getInstance();
                if (brireno != null) {
                    brireno.showInterstitial();
                }
            }
        });
    }

    /**
     * Only sets the target class; the caller must put the "COMIC" extra, or initData finishes the
     * activity at once.
     */
    public static final void launch(Context context, Intent intent) {
        intent.setClass(context, TaskActivity.class);
        context.startActivity(intent);
    }

    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    @Override
    public void onLoadSuccess(List<Task> tasks) {
        // Loaded tasks are inserted at position 0 and do not replace rows already listed.
        taskAdapter.addData(0, tasks);
    }

    @Override
    public void onLoadFailed(Throwable e) {

    }

    @Override
    public void onTaskAdd(List<Task> tasks) {
        // New tasks likewise go to the top of the list.
        taskAdapter.addData(0, tasks);
    }

    @Override
    public void onTaskDeleteSuccess(List<Long> ids) {
        taskAdapter.removeById(ids);
    }

    @Override
    public void onTaskDeleteFail() {

    }

    /**
     * Ids not in the list are ignored. Unless the task is in state 1, progress equal to max sets 0
     * and anything less sets 3, e.g. 7 of 10 gives 3 and 10 of 10 gives 0; a task in 1 keeps its
     * state while progress and max still update.
     */
    @Override
    public void onTaskProcess(long taskId, int progress, int max) {
        int position = taskAdapter.getPositionById(taskId);
        if (position != -1) {
            Task task = taskAdapter.getItem(position);
            task.setMax(max);
            task.setProgress(progress);
            if (task.getState() != 1) {
                task.setState(progress == max ? 0 : 3);
            }
            refreshItem(position);
        }
    }

    /**
     * An error sets 5 only when the task is not in state 1, and only then is the list redrawn.
     */
    @Override
    public void onTaskError(long taskId) {
        int position = taskAdapter.getPositionById(taskId);
        if (position != -1) {
            Task task = taskAdapter.getItem(position);
            if (task.getState() != 1) {
                task.setState(5);
                refreshItem(position);
            }
        }
    }

    /**
     * A pause sets 1 on a listed task whatever its current state.
     */
    @Override
    public void onTaskPause(long taskId) {
        int position = taskAdapter.getPositionById(taskId);
        if (position != -1) {
            Task task = taskAdapter.getItem(position);
            task.setState(1);
            refreshItem(position);
        }
    }

    /**
     * The position is not used: the whole list is redrawn, and the call is skipped while
     * RecyclerView is computing layout, where notifying the adapter throws.
     */
    private void refreshItem(int position) {
        if (!recyclerView.isComputingLayout()) {
            taskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removal runs in order: database record, chapter folder if one is found, queued download in
     * the service, then the adapter row; when no rows remain the comic-level record and folder are
     * deleted too and the activity closes.
     */
    @Override
    public void onSwipeToDelete(View view, int position) {
        Task task = taskAdapter.getItem(position);
        TaskManager.getInstance().delete(task);
        DocumentFile saveDir = Download.getChapterDir(task.getComicId(), task.getSourceId(), task.getIndex());
        if (saveDir != null) {
            saveDir.delete();
        }
        downloadBinder.getService().removeDownload(task.getId());
        taskAdapter.remove(position);
        if (taskAdapter.getItemCount() == 0) {
            deleteComicDownload();
            finish();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Task task = taskAdapter.getItem(position);
        // A click toggles by state. 0 opens the reader; 1 and 5 resume; 2 and 3 stop the download
        // in the service and show 1; 4 is taken out of the service and set back to 1.
        switch (task.getState()) {
            case 0:
                openReader(task);
                break;
            case 1:
            case 5:
                resumeTask(task);
                taskAdapter.notifyItemChanged(position);
                break;
            case 2:
            case 3:
                downloadBinder.getService().removeDownload(task.getId());
                task.setState(1);
                taskAdapter.notifyItemChanged(position);
                break;
            case 4:
                task.setState(1);
                taskAdapter.notifyItemChanged(position);
                downloadBinder.getService().removeDownload(task.getId());
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on the title or cover both try to open the last read chapter.
        openLastReadChapter();
    }

    @Override
    public void onBackPressed() {
        // Leaving with an empty list removes the comic's download record and folder before normal
        // back handling.
        if (taskAdapter.getItemCount() == 0) {
            deleteComicDownload();
        }
        super.onBackPressed();
    }

    /**
     * Deletes the Download record for this comic, every task for its id (converted to int), and
     * the comic folder if one is found; when there is no record nothing is deleted.
     */
    private void deleteComicDownload() {
        com.drateza.comic.dao.Download download = DownloadManager.getInstance().queryBy(comic.comicId);
        if (download != null) {
            DownloadManager.getInstance().delete(download);
            TaskManager.getInstance().delete(download.getComicId().intValue());
            DocumentFile saveDir = Download.getComicDir(download.getComicId());
            if (saveDir != null) {
                saveDir.delete();
            }
        }
    }

    /**
     * The newest source history's chapter index selects the task; only a finished task opens the
     * reader, and a missing task, an unfinished one or no history at all shows a toast instead.
     */
    private void openLastReadChapter() {
        SourceHistory sourceHistory = DetailActivity.queryLatestSourceHistory(comic.comicId);
        if (sourceHistory != null) {
            int index = sourceHistory.getIndex();
            Task task = taskAdapter.findTaskByIndex(index);
            if (task != null && task.isFinish()) {
                openReader(task);
            } else {
                toast("Has no downloaded chapters");
            }
        } else {
            toast(R.string.has_no_history);
        }
    }
}
