/*
 * Binds each Subject to the single header layout. convert sets the subject's name as the title and
 * loads its cover value with Glide, center-cropped, with no referer or cache settings like the
 * comic covers get.
 */
package com.drateza.comic.ui.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.model.Subject;

import java.util.ArrayList;

/**
 * The home feed's header strip: one wide cover per subject, with its name.
 */
public class HeaderAdapter extends QuickBaseAdapter<Subject, BaseViewHolder> {

    public HeaderAdapter() {
        // Starts with an empty list, so nothing is shown until data is set on the adapter.
        super(R.layout.item_subject_header, new ArrayList<Subject>());
    }

    @Override
    protected void convert(BaseViewHolder helper, Subject item) {
        helper.setText(R.id.title, item.name);
        ImageView cover = helper.getView(R.id.cover);
        Glide.with(cover.getContext()).load(item.cover).centerCrop().into(cover);
    }
}
