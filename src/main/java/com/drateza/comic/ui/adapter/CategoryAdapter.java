package com.drateza.comic.ui.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.model.Category;

import java.util.ArrayList;

/**
 * Category cells: cover and name.
 */
public class CategoryAdapter extends QuickBaseAdapter<Category, BaseViewHolder> {

    public CategoryAdapter() {
        super(R.layout.item_comic, new ArrayList<Category>());
    }

    @Override
    protected void convert(BaseViewHolder helper, Category item) {
        helper.setText(R.id.title, item.name);
        ImageView cover = helper.getView(R.id.cover);
        Glide.with(cover.getContext()).load(item.cover).centerCrop().into(cover);
    }
}
