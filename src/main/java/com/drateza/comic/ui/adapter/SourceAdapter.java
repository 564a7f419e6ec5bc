/*
 * Renders the source list from SourceItem rows of three types. Creating a holder for a source row
 * registers its link view for child clicks, and convert then fills each row by its view type,
 * casting the item's content to what that type holds. The header row needs no filling.
 */
package com.drateza.comic.ui.adapter;

import android.view.ViewGroup;
import android.widget.RatingBar;

import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.model.Source;
import com.drateza.comic.ui.adapter.entity.SourceItem;

import java.util.ArrayList;

/**
 * The source list: a header row (type 1), language headings (2) and sources (3) with name, rating
 * and a link child that reports a child click (the screen opens the site).
 */
public class SourceAdapter extends QuickBaseMultiAdapter<SourceItem, BaseViewHolder> {

    public SourceAdapter() {
        super(new ArrayList<SourceItem>());
        addItemType(1, R.layout.item_source_header);
        addItemType(2, R.layout.item_heading);
        addItemType(3, R.layout.item_source);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        // The click view is registered once per created holder rather than on every bind, and only
        // source rows carry a link.
        if (viewType == 3) {
            viewHolder.addOnClickListener(R.id.link);
        }
        return viewHolder;
    }

    @Override
    protected void convert(BaseViewHolder helper, SourceItem item) {
        switch (helper.getItemViewType()) {
            case 2:
                // Heading content is cast to String, so a type 2 item holding anything else throws
                // a ClassCastException here.
                helper.setText(R.id.title, (String) item.getContent());
                break;
            case 3:
                Source source = (Source) item.getContent();
                helper.setText(R.id.title, source.name);
                RatingBar ratingBar = helper.getView(R.id.rating);
                ratingBar.setRating(source.rating);
                break;
            // The header row is left as inflated.
            case 1:
                break;
        }
    }
}
