/*
 * Lists the chapters of one comic in a four-column grid inside the comic's detail screen. The
 * comic comes from the host intent or from DetailActivity, and the chapter list arrives later
 * through onDetailLoadSuccess. The host drives read, reverse, download and setColor through the
 * view interface. The ascending flag and the adapter's current order must stay in step, because
 * openReader uses them to turn a tapped grid position into an index for the list it sends to the
 * reader. The last-read chapter is looked up in the SourceHistory table on resume and after each
 * load.
 */
package com.drateza.comic.ui.fragment;

import ai.brireno.medialabads.BrireNoInterstitialAd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.SourceHistory;
import com.drateza.comic.dao.SourceHistoryDao;
import com.drateza.comic.dao.Task;
import com.drateza.comic.log.Logger;
import com.drateza.comic.medialib.BrireNoInterstitials;
import com.drateza.comic.model.Chapter;
import com.drateza.comic.model.Comic;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.SectionPresenter;
import com.drateza.comic.service.DownloadService;
import com.drateza.comic.ui.activity.ChapterActivity;
import com.drateza.comic.ui.activity.DetailActivity;
import com.drateza.comic.ui.activity.ReaderActivity;
import com.drateza.comic.ui.adapter.ChapterAdapter;
import com.drateza.comic.ui.iview.ISectionlView;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChapterFragment extends BaseFragment implements ISectionlView, BaseQuickAdapter.OnItemClickListener {
    @BindView(R.id.swipe)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    SectionPresenter sectionPresenter;
    private ChapterAdapter adapter;
    private Activity activity;
    private BrireNoInterstitialAd interstitialAd;
    private Comic comic;
    /**
     * When true the adapter holds the loaded chapters reversed, because onDetailLoadSuccess
     * reverses them while this flag is set.
     */
    private boolean ascending = true;
    /**
     * Fixed in setupViews, so it keeps the first comic's id after onDetailLoadSuccess replaces
     * comic, and it is sent to the reader as "OriginComicId".
     */
    private int comicId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here and later used as the context for launching the reader.
        this.activity = getActivity();
    }

    @Override
    protected int resLayout() {
        return R.layout.fragment_base_recycler;
    }

    @Override
    protected void setupViews() {
        // The host intent must carry a Serializable "Comic" extra, or the host must be
        // DetailActivity; otherwise the cast fails or comic stays null.
        this.comic = (Comic) getActivity().getIntent().getSerializableExtra("Comic");
        if (this.comic == null) {
            comic = ((DetailActivity) getActivity()).getComic();
        }
        this.comicId = this.comic.comicId;
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(manager);
        this.adapter = new ChapterAdapter();
        adapter.setComicName(comic.name);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(this.adapter.getItemDecoration());
        // The spinner shows until a detail callback arrives, and both callbacks then disable the
        // swipe, so the user cannot pull to refresh this list.
        swipeRefreshLayout.setRefreshing(true);
    }

    /**
     * No request starts here, and chapters appear only when onDetailLoadSuccess is called.
     */
    @Override
    protected void initData() {
    }

    @Override
    public void changeThemeColor(int color) {
    }

    @Override
    public void onResume() {
        super.onResume();
        loadHistoryIndex();
    }

    @Override
    protected BasePresenter initPresenter() {
        sectionPresenter = new SectionPresenter();
        sectionPresenter.attachView(this);
        return sectionPresenter;
    }

    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    @Override
    public void onDetailLoadFailed(Throwable t) {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onDetailLoadSuccess(Comic comic) {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
        // A null result leaves the current rows and the loaded comic unchanged.
        if (comic == null) {
            return;
        }
        this.comic = comic;
        adapter.clear();
        // The history marker is set before the rows are added, so they are drawn with it.
        loadHistoryIndex();
        adapter.addData(0, this.comic.chapters);
        if (ascending) {
            adapter.reverse();
        }
        Logger.d(DetailActivity.class.getSimpleName(), "body = %s", this.comic.comicId);
    }

    private void loadHistoryIndex() {
        // Takes the newest row by UpdateTime that matches both ids, and limit(1) keeps unique() to
        // at most one result; -1 means no history.
        SourceHistory history = DatabaseMaster.instance().getSourceHistoryDao().queryBuilder().where(SourceHistoryDao.Properties.ComicId.eq(comicId), SourceHistoryDao.Properties.SourceId.eq(comic.comicId)).orderDesc(SourceHistoryDao.Properties.UpdateTime).limit(1).unique();
        int historyIndex = -1;
        if (history != null) {
            historyIndex = history.getIndex();
        }
        adapter.setHistoryIndex(historyIndex);
    }

    @Override
    public void onTaskAddSuccess(ArrayList<Task> tasks) {
        Intent intent = DownloadService.createIntent(getActivity(), tasks);
        getActivity().startService(intent);
        // The service is started first, and then the queued chapters are flagged locally.
        markDownloaded(tasks);
        toast(getString(R.string.task_add_success));
    }

    private void markDownloaded(List<Task> tasks) {
        Set<String> paths = new HashSet<>();
        for (Task task : tasks) {
            paths.add(task.getPath());
        }
        for (Chapter chapter : adapter.getData()) {
            // A chapter is flagged when its index, as a string, is among the task paths, and the
            // HashSet keeps each lookup constant-time.
            if (paths.contains(String.valueOf(chapter.index))) {
                chapter.isDownload = true;
            }
        }
        // A full refresh is needed because any number of rows may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTaskAddFailed(Throwable t) {
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        openReader(position);
    }

    private void openReader(int position) {
        Intent intent = new Intent();
        intent.setClass(ComicApplication.sInstance, ReaderActivity.readerMode());
        if (ascending) {
            intent.putExtra("ChapterIndex", position);
            comic.chapters = (ArrayList<Chapter>) adapter.getData();
        } else {
            // Mirrors the position into a reversed copy; for example, with 5 chapters shown in
            // non-ascending order, a tap on position 1 sends ChapterIndex 3, which is the same
            // chapter.
            intent.putExtra("ChapterIndex", adapter.getData().size() - 1 - position);
            ArrayList<Chapter> chapters = new ArrayList<>();
            chapters.addAll(adapter.getData());
            Collections.reverse(chapters);
            // Either branch sends the reader the list in the order the adapter holds while
            // ascending is true.
            comic.chapters = chapters;
        }
        intent.putExtra("Comic", this.comic);
        intent.putExtra("OriginComicId", comicId);
        ComicApplication.launch(this.activity, intent);
        // The interstitial is shown only after the reader launch, and only when an instance
        // exists.
        BrireNoInterstitials interstitials = BrireNoInterstitials.getInstance();
        if (interstitials != null) {
            interstitials.showInterstitial();
        }
    }

    @Override
    public void read() {
        SourceHistory history = DatabaseMaster.instance().getSourceHistoryDao().queryBuilder().where(SourceHistoryDao.Properties.ComicId.eq(comicId), SourceHistoryDao.Properties.SourceId.eq(comic.comicId)).orderDesc(SourceHistoryDao.Properties.UpdateTime).limit(1).unique();
        int index = 0;
        if (history != null) {
            // Integer.MIN_VALUE signals that the history index matches no row, and then reading
            // starts at position 0.
            int pos = adapter.indexOfHistory(history.getIndex());
            if (pos != Integer.MIN_VALUE) {
                index = pos;
            }
        }
        openReader(index);
    }

    @Override
    public void reverse() {
        // The flag and the adapter order are flipped together so openReader's position mapping
        // stays correct.
        ascending = !ascending;
        adapter.reverse();
    }

    @Override
    public void setColor(int color) {
        adapter.setBaseColor(color);
    }

    @Override
    public void download() {
        // Without a chapter list only a toast is shown; otherwise the chapters go to the download
        // picker in the adapter's current order.
        if (comic.chapters != null) {
            Intent intent = new Intent();
            intent.putExtra("COMIC_NAME", comic.name);
            intent.putParcelableArrayListExtra("CHAPTERS", (ArrayList<Chapter>) adapter.getData());
            ChapterActivity.launchForResult(getActivity(), intent, DetailActivity.REQUEST_CODE_DOWNLOAD);
        } else {
            toast(getString(R.string.load_chapter_list));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(ChapterFragment.class.getSimpleName(), "onDestroy");
    }
}
