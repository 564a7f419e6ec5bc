/*
 * Shows one paged list of comics in a three-column grid, using a presenter built from the
 * fragment's "COMICS_LOAD_BY" argument. Pull-to-refresh and the first load both request page 1 as
 * a fresh load, which replaces the list. Reaching the bottom of the grid requests the next page,
 * which is appended. Results come back through onComicLoadSuccess and onComicLoadFailed, which
 * wrap each comic as an adapter row and stop the refresh spinner. The last loaded comicPage is the
 * state that drives paging, and a tap on a row opens either a detail screen or a browser.
 */
package com.drateza.comic.ui.fragment;

import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.common.Utils;
import com.drateza.comic.core.CookieFetcher;
import com.drateza.comic.log.Logger;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.ComicPage;
import com.drateza.comic.presenter.AllPresenter;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.ui.activity.DetailActivity;
import com.drateza.comic.ui.activity.MainActivity;
import com.drateza.comic.ui.adapter.ComicWithAdAdapter;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;
import com.drateza.comic.ui.iview.IAllView;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class AllFragment extends BaseFragment
        implements IAllView, BaseQuickAdapter.OnItemClickListener {
    AllPresenter allPresenter;
    private static final String TAG = "AllFragment";
    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @BindView(R.id.swipe)
    SwipeRefreshLayout mSwipeRefresh;
    ComicWithAdAdapter adapter;
    private ComicPage comicPage;
    /**
     * Read from the arguments in initPresenter: 0 sends "all_series" to the detail screen, and any
     * other value sends "latest_updates".
     */
    private int comicsLoadBy;  /* comic loading type */
    /**
     * Created in initData, handed to the adapter, and released in onDestroy.
     */
    private CookieFetcher cookieFetcher;

    @Override
    protected int resLayout() {
        return R.layout.fragment_base_recycler;
    }

    @Override
    protected void setupViews() {
        setTitle(getString(R.string.all));
        mSwipeRefresh.setColorSchemeResources(android.R.color.background_dark,
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Passing true makes onComicLoadSuccess clear the adapter before inserting page 1.
        mSwipeRefresh.setOnRefreshListener(() -> {
            allPresenter.loadComic(true, 1);
        });
        GridLayoutManager manager = new GridLayoutManager(ComicApplication.sInstance, 3);
        mRecyclerView.setLayoutManager(manager);
        this.adapter = new ComicWithAdAdapter();
        adapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically with direction 1 returns false once the list cannot move
                // further down, so this branch runs only at the bottom.
                if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                    // Stays null until the first page arrives, so scrolling before then requests
                    // nothing.
                    if (comicPage != null) {
                        int currentPage = comicPage.currentPage;
                        // For example, on page 3 of 3 this shows the toast, while on page 2 of 3
                        // it requests page 3 as a non-fresh load.
                        if (currentPage == comicPage.totalPage) {
                            Toast.makeText(ComicApplication.sInstance, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        } else {
                            allPresenter.loadComic(false, currentPage + 1);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected BasePresenter initPresenter() {
        // Bundle.getInt yields 0 when the key is absent, which selects the "all_series" label in
        // onItemClick.
        comicsLoadBy = getArguments().getInt("COMICS_LOAD_BY");
        this.allPresenter = new AllPresenter(comicsLoadBy);
        allPresenter.attachView(this);
        return allPresenter;
    }

    @Override
    protected void initData() {
        // BaseFragment runs initPresenter before initData, so allPresenter is already attached
        // here.
        allPresenter.loadComic(true, 1);
        cookieFetcher = new CookieFetcher();
        adapter.setCookieFetcher(cookieFetcher);
    }

    @Override
    public void changeThemeColor(int color) {
    }

    @Override
    public void onComicPreload() {
        mSwipeRefresh.setRefreshing(true);
    }

    @Override
    public void onComicLoadSuccess(ComicPage comicPage, boolean isFresh) {
        if (comicPage != null) {
            this.comicPage = comicPage;
            // Each comic is wrapped with item type 1 before being handed to the adapter.
            List<ComicAdItem> list = new ArrayList<>(this.comicPage.entries.size());
            for (Comic comic : this.comicPage.entries) {
                ComicAdItem item = new ComicAdItem(1, comic);
                list.add(item);
            }
            // A fresh load empties the adapter and inserts at position 0, and any later page is
            // appended after the existing rows.
            if (isFresh) {
                adapter.clear();
                adapter.addData(0, list);
            } else {
                adapter.addData(list);
            }
            Logger.d(MainActivity.class.getSimpleName(), "body = %s", this.comicPage.currentPage);
        }
        // The spinner is stopped even when comicPage is null and nothing changed.
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onComicLoadFailed(Throwable t) {
        Logger.d(MainActivity.class.getSimpleName(), "error = %s", t.getMessage());
        Toast.makeText(ComicApplication.sInstance, R.string.load_failed, Toast.LENGTH_SHORT).show();
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            ComicAdItem item = this.adapter.getItem(position);
            if (item.getContent() instanceof Comic) {
                Comic comic = (Comic) item.getContent();
                // With an empty or null actionUrl the comic opens in DetailActivity, and otherwise
                // the URL opens in a browser.
                if (TextUtils.isEmpty(comic.actionUrl)) {
                    DetailActivity.launch(view.getContext(), comic, comicsLoadBy == 0 ? "all_series" : "latest_updates");
                } else {
                    Utils.openWithBrowser(view.getContext(), comic.actionUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean loadMediaLib() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the fetcher created in initData.
        cookieFetcher.onDestroy();
    }
}
