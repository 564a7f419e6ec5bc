package com.drateza.comic.ui.adapter;

import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.Collections;
import java.util.List;

/**
 * The project's base for single-layout lists.
 */
public abstract class QuickBaseAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    public QuickBaseAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public void clear() {
        getData().clear();
        notifyDataSetChanged();
    }

    /**
     * Turns the list around, e.g. chapters 1, 2, 3 become 3, 2, 1.
     */
    public void reverse() {
        Collections.reverse(getData());
        notifyDataSetChanged();
    }

    /**
     * The decoration a list of this adapter uses; none by default.
     */
    public RecyclerView.ItemDecoration getItemDecoration() {
        return new RecyclerView.ItemDecoration() {
        };
    }
}
