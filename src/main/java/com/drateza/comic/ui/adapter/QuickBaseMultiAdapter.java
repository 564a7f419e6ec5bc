package com.drateza.comic.ui.adapter;

import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * The project's base for lists whose rows pick their layout by item type.
 */
public abstract class QuickBaseMultiAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseMultiItemQuickAdapter<T, K> {

    public QuickBaseMultiAdapter(List<T> data) {
        super(data);
    }

    public void clear() {
        getData().clear();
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
