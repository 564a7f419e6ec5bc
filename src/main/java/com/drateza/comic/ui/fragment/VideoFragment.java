/*
 * Lists YouTube search results and opens a tapped video in the player. The presenter calls
 * onStartToLoad to show the spinner, then onQuerySuccess or onQueryFailed, and each of these stops
 * and disables the spinner. A successful list is appended to the adapter, which is then attached.
 * Tapping a result logs an analytics event and starts YoutubePlayerActivity with the video id.
 */
package com.drateza.comic.ui.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.SearchItem;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.YoutubePresenter;
import com.drateza.comic.ui.activity.YoutubePlayerActivity;
import com.drateza.comic.ui.adapter.YoutubeAdapter;
import com.drateza.comic.ui.iview.IYoutubeView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.api.services.youtube.model.SearchResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements IYoutubeView, BaseQuickAdapter.OnItemClickListener {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;

    @BindView(R.id.swipe)
    SwipeRefreshLayout swipeRefreshLayout;

    YoutubeAdapter youtubeAdapter;

    YoutubePresenter youtubePresenter;

    /**
     * Read from the host activity intent's "Comic" extra in setupViews.
     */
    private Comic comic;

    @Override
    protected int resLayout() {
        return R.layout.fragment_base_recycler;
    }

    @Override
    protected void setupViews() {
        comic = (Comic) getActivity().getIntent().getSerializableExtra("Comic");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Created here but attached only on success, so the list stays empty until results arrive.
        youtubeAdapter = new YoutubeAdapter();
        youtubeAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected BasePresenter initPresenter() {
        youtubePresenter = new YoutubePresenter();
        // Attaching this view routes the presenter's callbacks into the IYoutubeView methods
        // below.
        youtubePresenter.attachView(this);
        return youtubePresenter;
    }

    @Override
    public void changeThemeColor(int color) {

    }

    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    @Override
    public void onStartToLoad() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onQuerySuccess(List<SearchResult> results) {
        swipeRefreshLayout.setRefreshing(false);
        // Disabled after the first result or failure, so the user cannot pull to reload.
        swipeRefreshLayout.setEnabled(false);
        List<SearchItem> searchItems = new ArrayList<>(results.size());
        for (SearchResult searchResult : results) {
            SearchItem searchItem = new SearchItem(1, searchResult);
            searchItems.add(searchItem);
        }

        // addData appends, so a second success adds its results after the earlier ones instead of
        // replacing them.
        youtubeAdapter.addData(searchItems);
        recyclerView.setAdapter(youtubeAdapter);
    }

    @Override
    public void onQueryFailed(Throwable e) {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Only a SearchResult content leads to the event and the player; other items are ignored.
        SearchItem searchItem = (SearchItem) adapter.getItem(position);

        if (searchItem.getContent() instanceof SearchResult) {
            MobclickAgent.onEvent(getContext(), "Action_TV_Click");
            SearchResult searchResult = (SearchResult) searchItem.getContent();
            Intent intent = new Intent();
            intent.setClass(getActivity(), YoutubePlayerActivity.class);
            intent.putExtra("VIDEO_ID", searchResult.getId().getVideoId());
            startActivity(intent);
        }
    }
}
