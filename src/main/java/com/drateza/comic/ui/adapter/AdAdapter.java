package com.drateza.comic.ui.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.model.Ad;

import java.util.ArrayList;

/**
 * Ad cells of a grid with spanCount columns across the feed: a square cover and the ad's title.
 */
public class AdAdapter extends QuickBaseAdapter<Ad, BaseViewHolder> {
    private final int spanCount;

    public AdAdapter(int layoutResId, int spanCount) {
        super(layoutResId, new ArrayList<Ad>());
        this.spanCount = spanCount;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        // The cover is as high as one column is wide, e.g. a third of the screen for 3 ads. The
        // screen width is used because the list may not be measured yet.
        ImageView cover = viewHolder.getView(R.id.cover);
        cover.getLayoutParams().height = parent.getResources().getDisplayMetrics().widthPixels / spanCount;
        return viewHolder;
    }

    @Override
    protected void convert(BaseViewHolder helper, Ad item) {
        helper.setText(R.id.title, item.title);
        ImageView cover = helper.getView(R.id.cover);
        Glide.with(cover.getContext()).load(item.cover).centerCrop().into(cover);
    }
}
