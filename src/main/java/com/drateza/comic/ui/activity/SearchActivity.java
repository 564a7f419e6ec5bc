/*
 * Shows search results in a list whose adapter mixes comic items (type 1) and ad items (type 3),
 * and can switch to a three-column grid. onComicPage turns each page into items and inserts the
 * page's ads unless the user is VIP. It then refreshes or appends the list adapter and passes a
 * comics-only copy to addToShownCopy. doChangeDisplayMode swaps layout managers and adapters,
 * giving the grid a fresh ComicWithAdAdapter filled from the list adapter's comics.
 */
package com.drateza.comic.ui.activity;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.drateza.comic.R;
import com.drateza.comic.core.AdManager;
import com.drateza.comic.log.Logger;
import com.drateza.comic.model.Ad;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.ComicPage;
import com.drateza.comic.ui.adapter.ComicWithAdAdapter;
import com.drateza.comic.ui.adapter.HorizComicWithAdAdapter;
import com.drateza.comic.ui.adapter.QuickBaseMultiAdapter;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;
import com.drateza.comic.ui.adapter.entity.NavMenuItem;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SearchActivity extends BaseQueryActivity {
    private static final String TAG = "SearchActivity";

    /**
     * Both latches start at 2 and drop by one for each non-null page in onComicPage, so they reach
     * zero after two pages.
     */
    private CountDownLatch loadLatch = new CountDownLatch(2);
    private CountDownLatch displayLatch = new CountDownLatch(2);

    @Override
    protected List<NavMenuItem> onCreateNavMenus() {
        List<NavMenuItem> menus = new ArrayList<>();
        menus.add(new NavMenuItem(1, getString(R.string.action_sort)));
        menus.add(new NavMenuItem(3, 0, new NavMenuItem.SortState(0, 1, getString(R.string.sort_mode_alpha))));
        menus.add(new NavMenuItem(3, 0, new NavMenuItem.SortState(0, 2, getString(R.string.sort_mode_last_updated))));
        menus.add(new NavMenuItem(3, 0, new NavMenuItem.SortState(0, 3, getString(R.string.sort_mode_hot))));

        menus.add(new NavMenuItem(5, null));
        menus.add(new NavMenuItem(1, getString(R.string.action_display)));

        menus.add(new NavMenuItem(4, 1, new NavMenuItem.DisplayMode(1, getString(R.string.action_display_grid))));
        // Here the list entry carries the true flag, matching displayMode 0 set in initData.
        menus.add(new NavMenuItem(4, 1, new NavMenuItem.DisplayMode(0, getString(R.string.action_display_list), true)));
        return menus;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        tips.setText(getString(R.string.no_results));
        tips.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        super.initData();
        displayMode = 0;
        AdManager.isVip();
    }

    @Override
    protected QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder> adapter() {
        if (comicAdapter == null) {
            comicAdapter = new HorizComicWithAdAdapter(this);
            // The decoration is added only when the adapter is first created, so repeated
            // adapter() calls do not stack decorations.
            mRecyclerView.addItemDecoration(comicAdapter.getItemDecoration());
        }
        return comicAdapter;
    }


    @Override
    public void onComicPage(ComicPage body, boolean isRefresh) {
        if (null != body) {
            List<ComicAdItem> dataSet = new ArrayList<>();
            if (body.entries.size() > 0) {
                tips.setVisibility(View.GONE);
                // comicPage is replaced only when the page has entries; an empty page keeps the
                // previous one.
                comicPage = body;
                for (Comic comic : comicPage.entries) {
                    dataSet.add(new ComicAdItem(1, comic));
                }
            } else {
                displayNoResults();
            }
            // Copied before the ads are inserted, so this list holds comic items only.
            List<ComicAdItem> comics = new ArrayList<>(dataSet);
            if (body.ads != null && !AdManager.isVip()) {
                // ads go to the third position once there are enough items, otherwise to the end
                for (Ad ad : body.ads) {
                    ComicAdItem adItem = new ComicAdItem(3, ad);
                    // The size check counts ads already placed: with 3 comics the first ad is
                    // appended, making 4 items, and the next ad goes to index 2, pushing earlier
                    // ones down.
                    if (dataSet.size() > 3) {
                        dataSet.add(2, adItem);
                    } else {
                        dataSet.add(adItem);
                    }
                }
            }
            if (isRefresh) {
                // A refresh empties the adapter first; any other page is appended after the
                // existing items.
                comicAdapter.clear();
                comicAdapter.addData(0, dataSet);
            } else {
                comicAdapter.addData(dataSet);
            }
            // The grid shows its own adapter with the comics alone, which takes the same comics.
            addToShownCopy(comics, isRefresh);
            loadLatch.countDown();
            displayLatch.countDown();
            Logger.d(MainActivity.class.getSimpleName(), "body = %s", body.currentPage);
        } else {
            // Only non-VIP users get the adapter cleared; for VIP users the current items stay
            // while the no-results state is shown.
            if (!AdManager.isVip()) {
                addNoComicTips();
            }
            displayNoResults();
            toast(getString(R.string.no_fount));
        }
    }

    @Override
    protected void addNoComicTips() {
        comicAdapter.clear();
        comicAdapter.removeAllHeaderView();
    }

    @Override
    public void doChangeDisplayMode(int mode) {
        // Only the first decoration is removed; list mode adds the adapter's decoration back, so
        // toggling does not pile them up.
        if (mRecyclerView.getItemDecorationCount() > 0) {
            mRecyclerView.removeItemDecorationAt(0);
        }
        // 1 = grid, 0 = list
        if (mode == 1) {
            GridLayoutManager layoutManager = new GridLayoutManager(getApplication(), 3);
            ComicWithAdAdapter gridAdapter = new ComicWithAdAdapter();
            gridAdapter.setOnItemClickListener(this);
            // The cast relies on comicAdapter being the HorizComicWithAdAdapter that adapter()
            // creates; a new grid adapter is built on each switch to grid.
            gridAdapter.addData(((HorizComicWithAdAdapter)comicAdapter).getComics());
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(gridAdapter);
        } else if (mode == 0) {
            mRecyclerView.addItemDecoration(comicAdapter.getItemDecoration());
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplication()));
            mRecyclerView.setAdapter(comicAdapter);
        }
    }

    @Override
    protected int layoutRes() {
        return R.layout.activity_advanced_recycler;
    }
}
