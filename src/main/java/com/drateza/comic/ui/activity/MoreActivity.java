/*
 * Lists comics in a three-column grid and builds the sort and display entries for the navigation
 * menu. Each incoming page has its entries sorted in place by the inherited sortMode and sortField
 * before the base class handles the page. The shown order therefore follows the current sort
 * choice. The adapter is a ComicWithAdAdapter that is created once and then reused.
 */
package com.drateza.comic.ui.activity;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.drateza.comic.R;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.ComicPage;
import com.drateza.comic.ui.adapter.ComicWithAdAdapter;
import com.drateza.comic.ui.adapter.QuickBaseMultiAdapter;
import com.drateza.comic.ui.adapter.entity.ComicAdItem;
import com.drateza.comic.ui.adapter.entity.NavMenuItem;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MoreActivity extends BaseQueryActivity {
    @Override
    protected void setupViews() {
        super.setupViews();
        tips.setText(getString(R.string.no_results));
        tips.setVisibility(View.GONE);
        GridLayoutManager layoutManager = new GridLayoutManager(getApplication(), 3);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected List<NavMenuItem> onCreateNavMenus() {
        List<NavMenuItem> menus = new ArrayList<>();
        menus.add(new NavMenuItem(1, getString(R.string.action_sort)));
        menus.add(new NavMenuItem(3, 0, new NavMenuItem.SortState(0, 1, getString(R.string.sort_mode_alpha))));
        menus.add(new NavMenuItem(3, 0, new NavMenuItem.SortState(0, 2, getString(R.string.sort_mode_last_updated))));
        menus.add(new NavMenuItem(3, 0, new NavMenuItem.SortState(0, 3, getString(R.string.sort_mode_hot))));

        menus.add(new NavMenuItem(5, null));
        menus.add(new NavMenuItem(1, getString(R.string.action_display)));

        // The grid entry carries the true flag, matching the grid layout that setupViews installs.
        menus.add(new NavMenuItem(4, 1, new NavMenuItem.DisplayMode(1, getString(R.string.action_display_grid), true)));
        menus.add(new NavMenuItem(4, 1, new NavMenuItem.DisplayMode(0, getString(R.string.action_display_list))));
        return menus;
    }

    public void doSortComic(List<Comic> comics, final int sortMode, final int sortField) {
        // sort mode 0 leaves the list unsorted
        if (sortMode == 0) return;
        Collections.sort(comics, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                // The comparator is raw, so elements are cast to Comic here; a non-Comic element
                // would throw ClassCastException.
                return compareComic((Comic) lhs, (Comic) rhs);
            }

            // field 1 = name, 2 = update time; mode 1 = ascending, 2 = descending
            public int compareComic(Comic lhs, Comic rhs) {
                if (sortField == 1) {
                    if (sortMode == 1) {
                        // Example for field 1: names "b" and "A" compare ignoring case, so mode 1
                        // puts "A" first, and mode 2, with the arguments swapped, puts "b" first.
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    } else if (sortMode == 2) {
                        return rhs.name.compareToIgnoreCase(lhs.name);
                    }
                } else if (sortField == 2) {
                    if (sortMode == 1) {
                        return Long.compare(lhs.updateAt, rhs.updateAt);
                    } else if (sortMode == 2) {
                        return Long.compare(rhs.updateAt, lhs.updateAt);
                    }
                }
                // Any other field, such as 3, or any mode other than 1 or 2, makes every pair
                // equal; Collections.sort is stable, so the list keeps its incoming order.
                return 0;
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected QuickBaseMultiAdapter<ComicAdItem, BaseViewHolder> adapter() {
        if (comicAdapter == null) {
            // Created on the first call and kept in the inherited comicAdapter field, so later
            // calls return the same instance.
            comicAdapter = new ComicWithAdAdapter();
        }
        return comicAdapter;
    }


    @Override
    public void onComicPage(ComicPage body, boolean isRefresh) {
        if (null != body) {
            // Sorting runs before super.onComicPage so the base class gets the entries already in
            // order; a null body or empty entries skip sorting but still reach super.
            if (body.entries.size() > 0)
                doSortComic(body.entries, sortMode, sortField);
        }
        super.onComicPage(body, isRefresh);
    }

    @Override
    protected int layoutRes() {
        return R.layout.activity_advanced_recycler;
    }
}
