/*
 * Shows the category list in a three-column grid backed by CategoryPresenter. Categories are
 * requested in initData and again on every pull-to-refresh, through the single loadCategories
 * path. A non-empty result replaces the whole list. An empty, null or failed result leaves the
 * current rows alone and shows a "no mangas" dialog. A tap opens either MoreActivity with the
 * category's query and name or the category's URL in a browser, and then records an analytics
 * event.
 */
package com.drateza.comic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import butterknife.BindView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.common.Utils;
import com.drateza.comic.log.Logger;
import com.drateza.comic.model.Category;
import com.drateza.comic.presenter.BasePresenter;
import com.drateza.comic.presenter.CategoryPresenter;
import com.drateza.comic.ui.activity.MainActivity;
import com.drateza.comic.ui.activity.MoreActivity;
import com.drateza.comic.ui.adapter.CategoryAdapter;
import com.drateza.comic.ui.adapter.QuickBaseAdapter;
import com.drateza.comic.ui.iview.ICategoryView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class CategoryFragment extends BaseFragment
        implements ICategoryView, BaseQuickAdapter.OnItemClickListener {
    CategoryPresenter categoryPresenter;
    private static final String TAG = "CategoryFragment";
    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @BindView(R.id.swipe)
    SwipeRefreshLayout mSwipeRefresh;
    /**
     * Declared as QuickBaseAdapter but built as a CategoryAdapter in setupViews, and onItemClick
     * reads rows from it.
     */
    QuickBaseAdapter<Category, BaseViewHolder> adapter;

    @Override
    protected int resLayout() {
        return R.layout.fragment_base_recycler;
    }

    @Override
    protected void setupViews() {
        setTitle(getString(R.string.Category));
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh uses the same request as the initial load, so each refresh replaces the
                // list rather than paging it.
                loadCategories();
            }
        });
        GridLayoutManager manager = new GridLayoutManager(ComicApplication.sInstance, 3);
        mRecyclerView.setLayoutManager(manager);
        this.adapter = new CategoryAdapter();
        adapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        loadCategories();
    }

    @Override
    public void changeThemeColor(int color) {
    }

    @Override
    protected BasePresenter initPresenter() {
        categoryPresenter = new CategoryPresenter();
        categoryPresenter.attachView(this);
        return categoryPresenter;
    }

    /**
     * The presenter reports back through onPreLoad and then onCategoryLoadSuccess or
     * onCategoryLoadFailed.
     */
    private void loadCategories() {
        categoryPresenter.loadCategory();
    }

    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, CategoryFragment.class);
        ComicApplication.launch(context, intent);
    }

    @Override
    public void onPreLoad() {
        mSwipeRefresh.setRefreshing(true);
    }

    @Override
    public void onCategoryLoadSuccess(List<Category> categories) {
        // A null or zero-length list skips the clear, so previously shown categories stay visible
        // under the dialog.
        if (categories != null && categories.size() != 0) {
            // Clearing before inserting at 0 makes each successful load a full replacement, with
            // no duplicates from earlier loads.
            adapter.clear();
            adapter.addData(0, categories);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.no_mangas)
                    .setNegativeButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
        // Runs after either branch so the spinner never stays on after a response.
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onCategoryLoadFailed(Throwable t) {
        Logger.d(MainActivity.class.getSimpleName(), "error = %s", t.getMessage());
        // A failure shows the same message as an empty result, and the error text goes only to the
        // log.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name).setMessage(R.string.no_mangas)
                .setNegativeButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public ComicApplication getAppInstance() {
        return ComicApplication.sInstance;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            Category category = this.adapter.getItem(position);
            // An empty or null actionUrl routes to the in-app list screen, which receives "query"
            // and "title" extras; otherwise the URL opens in a browser.
            if (TextUtils.isEmpty(category.actionUrl)) {
                Intent intent = new Intent();
                intent.putExtra("query", category.query);
                intent.putExtra("title", category.name);
                intent.setClass(view.getContext(), MoreActivity.class);
                ComicApplication.launch(view.getContext(), intent);
            } else {
                Utils.openWithBrowser(view.getContext(), category.actionUrl);
            }
            // Recorded after either route, but skipped if the launch throws, because the catch
            // below swallows the exception.
            EventTracker.getInstance().trackEvent("Select Category", new Pair<String, String>("Category", category.name));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean loadMediaLib() {
        return true;
    }
}
